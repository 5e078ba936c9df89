/*
 * Obtains a zip archive, either the bundled html.zip asset or a download from a URL, as a
 * temporary file, checks it against an MD5 string, and copies asset folders and directory trees
 * into the app's private directories. For the observed path, runWithObserver builds an instance
 * whose constructor registers the observer and posts an UnzipStarter to the main activity's UI
 * thread. The calling thread then polls until the volatile worker field is set and executes the
 * request on that worker. extractAssets instead builds an instance without an observer and copies
 * the files synchronously on the calling thread.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;

// TODO: extract the the zip extraction into a separate utility class

/**
 * Extracts HTML files from a zip file. The zip is taken either from the
 * bundled html.zip asset or downloaded from a URL. Also copies asset
 * folders into app directories.
 *
 */
public class FilesUnarchiver extends Observable {

    /**
     * Used for asset access in getZipFile and extractAssetFolder; held for the lifetime of the
     * instance.
     */
    private Context context = null;
    byte[] buffer = null;

    /**
     * Only a non-null observer causes registration and the UnzipStarter post; with null, as from
     * extractAssets, no worker is ever started and the worker field stays null.
     */
    private FilesUnarchiver(Context context, Observer observer) {
        super();

        Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::CGabboFilesUnarchiver *");

        this.context = context;

        if(observer != null) {
            this.addObserver(observer);

            AppFactory.getInstance().getMainActivity().runOnUiThread(new UnzipStarter(this));
        }
    }

    /**
     * Copies the stream in 10 KB chunks into a uniquely named temp file in tempDir and closes the
     * input stream. It returns the file, or null after an IOException. The output is flushed and
     * closed in finally, and errors from those two calls are ignored.
     */
    private File writeStreamToFile(InputStream inputStream, File tempDir) {
        Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::writeInputStreamToFile *");
        File file = null;
        OutputStream outputStream = null;
        try {
            // createTempFile picks a fresh name for each call, so repeated fetches into the same
            // tempDir do not overwrite each other.
            file = File.createTempFile("tempZipFile", ".tmp", tempDir);
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[10240];
            int length = -1;

            while((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
        } catch (IOException e) {

            Logger.error("GBO-UNARC", "closing of inputStream failed!");
            // A broken download leaves no file, so the caller reports the failure.
            if (file != null) {
                file.delete();
            }
            file = null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                } finally {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return file;
    }
    
    /**
     * Context.getDir creates the directory if it is absent and makes it private to the app, so
     * callers get a usable directory without checking for it first.
     */
    public static File getAppDir(String dirname) {
        return AppFactory.getInstance().getMainActivity().getDir(dirname, Context.MODE_PRIVATE);
    }
    
    /**
     * A null zipURL selects the bundled html.zip asset; otherwise the URL is opened with a 5 s
     * connect and 10 s read timeout. Failures while opening propagate as IOException, while a
     * failed copy yields null. The input stream is closed in finally on both paths.
     */
    File getZipFile(String zipURL, File tempDir) throws IOException {
        Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::getZipFile *");
        InputStream inputStream;
        if(null == zipURL){
            inputStream = context.getAssets().open("html.zip");
        } else {
            URL url = new URL(zipURL);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            inputStream = connection.getInputStream();
        }
        try {
            return writeStreamToFile(inputStream, tempDir);
        } catch(Exception e) {
            Logger.error("GBO-UNARC", "writeInputStreamToFile failed!");
        }
        finally{
            if(inputStream != null){
                inputStream.close();
            }
        }
        return null;
    }
    
    /**
     * Copies the asset folder folderName into the private app directory of the same name, blocking
     * until every file has been tried.
     */
    public static void extractAssets(Context context, String folderName) {
        File zipFile = FilesUnarchiver.getAppDir(folderName);
        new FilesUnarchiver(context, null).extractAssetFolder(zipFile, folderName);
    }
    
    /**
     * Must run off a thread that can sleep, because it waits in 50 ms steps until the UI thread
     * has set worker; with a null impl the constructor posts nothing, so the loop would never end.
     */
    public static void runWithObserver(UnzipRequest request, Context context, Observer impl) {
        Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::updateUI *");
        FilesUnarchiver unarchiver = new FilesUnarchiver(context, impl);

        // HACK wait for a little to get the worker init at UI thread............
        // UGLY......
        while(null == unarchiver.worker){
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        unarchiver.worker.execute(request);
    }

    /**
     * A file is copied byte for byte in 1 KB chunks, overwriting any existing destination. A
     * directory gets its destination created with mkdir, which makes one level only, so the
     * destination's parent must already exist; each child name is then copied by recursion.
     */
    public static void copyRecursively(File source, File destination) throws IOException {
        if(!source.isDirectory()) {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(destination)) {

                byte[] buf = new byte[1024];

                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            System.out.println("File copied from " + source + " to " + destination);

        } else {
            if(!destination.exists()) {
                destination.mkdir();
                System.out.println("Directory copied from "
                        + source + "  to " + destination);
            }

            String files[] = source.list();

            for (String file : files) {
                File srcFile = new File(source, file);
                File destFile = new File(destination, file);

                copyRecursively(srcFile, destFile);
            }
        }
    }

    /**
     * Volatile so that the write made on the UI thread becomes visible to the polling loop in
     * runWithObserver.
     */
    volatile UnzipTask worker = null;

    // Open to UnzipTask, which reports the result to the observers.
    @Override
    protected synchronized void setChanged() {
        super.setChanged();
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
    /**
     * Deletes children depth first and then the directory itself, returning whether that last
     * delete succeeded. For a path that does not exist, the result is that of delete, which is
     * false.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            else{
                return directory.delete();
            }
        }
        return (directory.delete());
    }
    
    /**
     * Reads the whole file into an array sized by its length, hashes it with MD5, and compares the
     * lowercase hex result with md5 case-sensitively, so an uppercase checksum never matches. Read
     * errors are only printed, and the hash is still taken over the array.
     */
    boolean verifyMd5(File file, String md5) throws NoSuchAlgorithmException {
        Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::checkMD5EncryptedString *");
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        FileInputStream fileInputStream = null;
        byte[] dataBytes = new byte[(int) file.length()];

        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(dataBytes);
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    
                }
            }
        }
        messageDigest.update(dataBytes, 0, dataBytes.length);
        
        // Signum 1 makes the digest an unsigned value, so a first byte of 0x80 or more does not
        // produce a negative number.
        BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
        // %032x pads with leading zeros, so a digest whose first byte is 0x0a still prints as 32
        // characters beginning with "0a".
        String checkSum = String.format("%032x", bigInteger);
        Logger.info("GBO-UNARC", "Calculated Checksum is " + checkSum);
        return checkSum.equals(md5);
    }
    
    /**
     * Does nothing if the path already exists. Otherwise mkdirs creates any missing parents, and a
     * failure throws RuntimeException instead of returning false.
     */
    final void ensureDir(File dir) {
        if (!dir.exists()) {
            Logger.verbose("GBO-UNARC", "Creating dir " + dir.getName());
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }
    }
    /**
     * Lists the asset folder and copies each entry into targetDir under the same name. A failure
     * on one entry is logged and skipped, so the remaining entries are still copied, and both
     * streams are closed in finally.
     */
    private void extractAssetFolder(File targetDir, String rootFolder) {
        
        AssetManager assetManager = context.getAssets();
        String[] files = null;

        try {
            files = assetManager.list(rootFolder);
        } catch (IOException e) {
            Logger.errorWithException("GBO-UNARC", "Failed to get asset file list.", e);
        }
        
        // files stays null when listing failed, and then nothing is copied.
        if(files != null) {
            for(String filename : files) {
                OutputStream out = null;
                InputStream in = null;
                try {
                    String file = rootFolder + "/" + filename;
                    in = assetManager.open(file);
                    File outFile = new File(targetDir, filename);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                    Logger.verbose("GBO-UNARC", "Extracted: " + file);
                } catch(IOException e) {
                    Logger.errorWithException("GBO-UNARC", "Failed to copy asset file: " + filename, e);
                }       
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (Exception e) {
                        } finally {
                            try {
                                out.close();
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }
}
