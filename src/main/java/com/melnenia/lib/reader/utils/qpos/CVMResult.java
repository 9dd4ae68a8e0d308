package com.melnenia.lib.reader.utils.qpos;

/**
 * Cardholder verification outcome taken from tag 9F34 (CVM Results).
 */
public class CVMResult {
	/** A signature on the receipt is required. */
	public boolean sign;
	/** A PIN was verified offline or entered for online verification. */
	public boolean pin;
}
