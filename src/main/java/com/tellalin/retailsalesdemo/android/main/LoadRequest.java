package com.tellalin.retailsalesdemo.android.main;

class LoadRequest
{
  String  url;
  String directory;
  boolean showAfterLoad;

  public LoadRequest(String url_, String directory_, boolean showAfterLoad_)
  {
    url = url_;
    directory = directory_;
    showAfterLoad = showAfterLoad_;
  }
  
}
