package com.melnenia.lib.exception;

import java.io.IOException;

/**
 * Exception for handling connection errors with the terminal.
 *
 */
public class ConnectException  extends IOException{

	/**
	 * Fixed value so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 4845993474132509471L;

}
