/*
 * Extracts a zip archive described by an UnzipRequest on a background thread and reports the
 * outcome to the FilesUnarchiver's observers. doInBackground fetches the archive through the
 * owner, checks its MD5 when a checksum is given, and writes every entry under the destination
 * directory. On success it deletes the archive and mirrors its pdf folder into the external cache.
 * Failures are stored as string resource IDs in request.errorCode instead of being thrown, and the
 * same request object travels on to onPostExecute.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.os.AsyncTask;

import com.tellalin.retailsalesdemo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class UnzipTask extends AsyncTask<UnzipRequest, Integer, UnzipRequest>
{
	final FilesUnarchiver owner;
	
    UnzipTask(FilesUnarchiver newOwner) {

        super();
        owner = newOwner;
    }

    protected UnzipRequest doInBackground( UnzipRequest... ur )
    {
		Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::UnZipTask::doInBackground *");

    	// Only the first request is handled. errorCode is reset so that a reused request starts
    	// from success.
    	UnzipRequest	request = ur[0];
    	request.errorCode = 0;
        ZipFile zipfile = null;
        File tempFile = null;
        boolean done = true;

        File destinationDir = FilesUnarchiver.getAppDir( request.destination );
		String outputDirString = destinationDir.getAbsolutePath();

            try {
            	tempFile = owner.getZipFile( request.source, destinationDir );
            	if (null == tempFile ) {
            		
            		request.errorCode = R.string.error_unknown;
                	done = false;
            	} else {
                	// Verify the checksum if it is specified.
                	if ( null == request.checksum || owner.verifyMd5( tempFile, request.checksum ) ) {
                		
                		Logger.debug("GBO-UNARC", "Checksum matches!");
            	        // This point is reached when no checksum was given or it matched. A
            	        // mismatch sets error_checksum_incorrect and extracts nothing.
            	        zipfile = new ZipFile( tempFile );
            	        // One 10240-byte buffer is allocated on the owner and reused for every
            	        // entry.
            	        owner.buffer = new byte[10240];            	        
            	        Enumeration<? extends ZipEntry> e = zipfile.entries();
            	        
            	        while (e.hasMoreElements()) {
            	            ZipEntry entry = e.nextElement();
            	            // Any entry failure aborts the loop and ends in the general catch as
            	            // error_extracting; this includes an entry that resolves outside the
            	            // output directory. Entries already written stay on disk.
            	            extractEntry(zipfile, entry, outputDirString);
            	        }
            	    
                	} else {
                		request.errorCode = R.string.error_checksum_incorrect;
                    	done = false;
                	}
                		
            	}
            	 
            } catch (FileNotFoundException fnfe) {
            	Logger.error("GBO-UNARC", "File Not Found!" + fnfe );
            	// This catch must come before the Exception catch, because Java rejects the
            	// reverse order as unreachable.
            	request.errorCode = R.string.error_file_not_found;
            	done = false;
        	}
            catch (Exception e) {
            
            	request.errorCode = R.string.error_extracting;

            	if ( tempFile != null )
            		Logger.debug( "GBO-UNARC", "Error while extracting file: " + tempFile.toString());

            	e.printStackTrace();
            	done = false;
            }
            finally
            {
            	if (zipfile != null) {
            		try
            		{
            			// A close error is suppressed so it cannot replace the result already
            			// recorded.
            			zipfile.close();
            		} catch ( Exception closeException )
            		{
            			// suppress close exception here.
            		}
            	}
            }
		
		if (done) {
			// This cleanup runs only on success. After a failure, the buffer and the downloaded
			// archive are left in place.
			owner.buffer = null;

			// Remove the downloaded archive.
			if (tempFile != null)
				tempFile.delete();

			// Copy the extracted PDF files into the external cache directory.
			File cacheDir = AppFactory.getInstance().getMainActivity().getExternalCacheDir();			
			File pdfSourceDir = new File(outputDirString + "/pdf"); 		
			
			// The copy is skipped when external storage gives no cache directory or the archive
			// had no pdf folder.
			if (cacheDir != null && pdfSourceDir.exists() == true){ 
				File pdfCacheDir = new File(cacheDir.getAbsolutePath() + "/pdf");
				try {
					
					// Any existing cached copy is deleted first, so files missing from the new
					// archive do not remain.
					if (pdfCacheDir.exists() == true) {
						
						FilesUnarchiver.deleteRecursively(pdfCacheDir);
					}
					
					FilesUnarchiver.copyRecursively(pdfSourceDir, pdfCacheDir);	
				} 
				catch (IOException ioe) {
					
	        		// A copy failure is only logged, and the request still reports success.
	        		Logger.error( "GBO-UNARC", "Error Copying PDF" + ioe );

				}
			}
		}

    	return request;
    }
    
    private void extractEntry(ZipFile zipfile, ZipEntry entry, String outputDir) 
        	throws IOException {
    	
    	if (entry.isDirectory() ) {
    		owner.ensureDir(resolveEntryFile(outputDir, entry.getName()) );
    	} else {

        	File outputFile = resolveEntryFile(outputDir, entry.getName());
        	
        	// Parent directories are created on demand, because an archive can list a file before
        	// its directory entry, or without one.
        	if (!outputFile.getParentFile().exists()) {
        		owner.ensureDir(outputFile.getParentFile() );
        	}
        	
    		Logger.verbose("GBO-UNARC", "Extracting: " + entry);
    		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        	BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile) );

        	try {
        		
        		int count;
        		// read returns -1 at the end of the entry. Only count bytes are written, because
        		// the last read usually fills just part of the buffer.
        		while ((count = inputStream.read(owner.buffer)) != -1) 
        		{
        			outputStream.write(owner.buffer, 0, count);
        		}        		

    		} catch (Exception e) {
    			e.printStackTrace();
    			throw e;
    		} finally {

        		outputStream.close();
        		inputStream.close();
        	}
        	
    	}
    }

    // Resolves an entry name against the output directory, requiring it to stay inside that directory.
    private static File resolveEntryFile(String outputDir, String entryName) throws IOException {
    	// Canonicalizing both paths resolves .. segments and symbolic links before they are
    	// compared. For example, outputDir /data/out with entry ../x gives /data/x, which fails
    	// the check and throws.
    	File baseDir = new File(outputDir).getCanonicalFile();
    	File target = new File(outputDir, entryName);
    	String basePath = baseDir.getPath();
    	String targetPath = target.getCanonicalPath();
    	// The trailing separator stops a sibling such as /data/outside from passing as a child of
    	// /data/out.
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
    		throw new IOException("Zip entry outside of output directory: " + entryName);
    	}
    	return target;
    }

    @Override
    protected void onPostExecute(UnzipRequest request)
    {
        // This runs on the UI thread with the request that doInBackground returned.
        finishUnzip(request);
    }
				
    // Reports the result to the observers.
    protected void finishUnzip(UnzipRequest request )
    {
		Logger.info("GBO-UNARC", "* CGabboFilesUnarchiver::UnZipTask::onPostExecute *");
		// A request with no destination is reported as error_unknown, even when extraction
		// recorded no error.
		if ( request.errorCode == 0 && request.destination == null )
		{
			request.errorCode = R.string.error_unknown;
		}
		
		// The owner is marked changed before it notifies its observers. They receive the request,
		// whose errorCode is either zero or an error resource ID.
		owner.setChanged();
		owner.notifyObservers( request );
	}
}
