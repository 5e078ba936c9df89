package com.tellalin.retailsalesdemo.android.main;

/**
 * Input and result of one UnzipTask run. doInBackground resets errorCode to 0 before starting.
 */
public class UnzipRequest {
	String   	source;
	String   	destination;
	String  	checksum;
	boolean 	overwrite;
	
	
	/**
	 *  A return value of zero indicates success, otherwise this will 
	 *  be a string resource ID which identifies the error to the user.
	 */
	int			errorCode = 0;
	
}
