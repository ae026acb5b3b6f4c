/*
 * Checked exception whose message is passed on to the JSON error or log output.
 */
package com.renvovia.build.android;

public class AndroidException extends Exception {

	private static final long serialVersionUID = -2300130881315406669L;

	public AndroidException() {	}

	public AndroidException(String string) {
		super(string);
		
	}

	
}
