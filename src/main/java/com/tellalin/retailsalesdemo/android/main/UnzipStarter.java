/*
 * Builds a fresh UnzipTask bound to the owner and stores it in owner.worker without executing it.
 */
package com.tellalin.retailsalesdemo.android.main;

class UnzipStarter implements Runnable{

	final FilesUnarchiver owner;
	
	UnzipStarter( FilesUnarchiver newOwner )
	{
		owner = newOwner;
	}
	
    @Override
    public void run() {

        owner.worker = new UnzipTask(owner);
    }
}
