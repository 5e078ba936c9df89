/*
 * Carries the index URL, the unpacked directory and the files-changed flag from IndexPageLoader,
 * through WaitForReadyTask, to the final load.
 */
package com.tellalin.retailsalesdemo.android.main;

class LoadRequest
{
  String  url;
  String directory;
  boolean filesChanged;

  public LoadRequest(String url_, String directory_, boolean filesChanged_)
  {
    url = url_;
    directory = directory_;
    filesChanged = filesChanged_;
  }
  
}
