/*
 * Integer codes used as Message.what values. Instruction codes go from AudioMessager to the
 * controller thread, and Result codes come back to AudioHandler.
 */
package com.melritra.audio;

public class Messages {
	
	private Messages(){}
	
	public class Instruction {
		
    	public static final int CANCEL = 0;
    	public static final int START = 1;
    	public static final int STOP = 2;
    	public static final int CONFIG = 3;
    	public static final int GET_NAME = 4;
    	public static final int GET_VERSION = 5;
    	public static final int SET_VOLUME = 6;
    	public static final int GET_KSN = 7;
    	public static final int SET_KEY_KSN = 8;
    	/**
    	 * GET_CARD_DATA, GET_VERSION, GET_KSN and SET_KEY_KSN share their numbers with the
    	 * matching Result codes. SET_VOLUME (6) instead gets a reply as RESULT_POWER_ON (3).
    	 */
    	public static final int GET_CARD_DATA = 12;
    	public static final int SET_FREQUENCY = 11;
    	
    }
    
    public class Result {
    	
    	/**
    	 * AudioHandler treats this code as the device not responding and calls handleOvertime.
    	 */
    	public static final int RESULT_FAILURE = 0x00;
    	public static final int RESULT_START = 0x01;
    	public static final int RESULT_STOP = 0x02;
    	public static final int RESULT_POWER_ON = 0x03;
    	public static final int RESULT_GET_NAME = 0x04;
    	public static final int RESULT_GET_VERSION = 0x05;
    	public static final int RESULT_GET_KSN = 0x07;
    	public static final int RESULT_SET_KEY_KSN = 0x08;
    	public static final int RESULT_GET_CARD_DATA = 0x0C;
    	public static final int RESULT_SET_FREQUENCY = 11;
    	
    }
	
}
