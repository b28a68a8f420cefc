// Stand-in for the Parse SDK's ParseException (the hosted Parse backend can't be had).
package com.parse;

public class ParseException extends Exception {
	public static final int OBJECT_NOT_FOUND = 101;

	public ParseException(int code, String message) {
		// Parse's exception keeps the code for getCode(); here the code is only in the message.
		super(code + ": " + message);
	}
}
