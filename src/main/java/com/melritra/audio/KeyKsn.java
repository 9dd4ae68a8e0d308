/*
 * Holds the old key, the new key and the KSN as byte arrays for AudioMessager.setKsn. The setters
 * store the given references without checking them.
 */
package com.melritra.audio;

/**
 * 用于上送Key和Ksn的具体信息。
 *
 */
public class KeyKsn {
	
	/**
	 * 原Key。
	 */
	private byte[] oldKey;
	
	/**
	 * 新Key。
	 */
	private byte[] newKey;
	
	/**
	 * Ksn。
	 */
	private byte[] ksn;
	
	public byte[] getOldKey() {
		return oldKey;
	}
	public void setOldKey(byte[] oldKey) {
		this.oldKey = oldKey;
	}
	public byte[] getNewKey() {
		return newKey;
	}
	public void setNewKey(byte[] newKey) {
		this.newKey = newKey;
	}
	public byte[] getKsn() {
		return ksn;
	}
	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}
}
