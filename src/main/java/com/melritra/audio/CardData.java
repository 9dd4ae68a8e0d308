package com.melritra.audio;

/**
 * Data of one swiped card: the encrypted track data plus the plain fields the reader sends with
 * it.
 */
public class CardData {

	/**
	 * The setters keep the passed arrays themselves and the getters return them, so later edits by
	 * a caller show through. All fields are null until set.
	 */
	private byte[] encryptData;

	/**
	 * First 6 digits of the card number.
	 */
	private String fCardnumber;

	/**
	 * Last 4 digits of the card number.
	 */
	private String l4pan;

	private String name;

	private String expiryDate;

	private String serviceCode;

	private byte[] ksn;

	private byte[] checkSum;

	public byte[] getEncryptData() {
		return encryptData;
	}
	public void setEncryptData(byte[] encryptData) {
		this.encryptData = encryptData;
	}
	public String getfCardnumber() {
		return fCardnumber;
	}
	public void setfCardnumber(String fCardnumber) {
		this.fCardnumber = fCardnumber;
	}
	public String getL4pan() {
		return l4pan;
	}
	public void setL4pan(String l4pan) {
		this.l4pan = l4pan;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public String getServiceCode() {
		return serviceCode;
	}
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	public byte[] getKsn() {
		return ksn;
	}
	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}
	public byte[] getCheckSum() {
		return checkSum;
	}
	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}
}
