package com.melritra.audio;

/**
 * Byte array helpers for building and cutting reader frames.
 */
public class ByteUtils {

	/**
	 * A new array: a followed by b.
	 */
	public static byte[] append(byte[] a, byte b) {
		// A null a throws. An empty a gives a one-byte array holding b.
		byte[] result = new byte[a.length + 1];
		System.arraycopy(a, 0, result, 0, a.length);
		result[a.length] = b;
		return result;
	}

	/**
	 * A new array: a followed by b.
	 */
	public static byte[] append(byte[] a, byte[] b) {
		// For a of 3 bytes and b of 2 the result has 5 bytes, with b starting at index 3.
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * A copy of length bytes of src from offset; throws if the range is outside src.
	 */
	public static byte[] slice(byte[] src, int offset, int length) {
		// A negative length throws before any copy. A length of 0 gives an empty array.
		byte[] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}

	/**
	 * Same as slice.
	 */
	public static byte[] subBytes(byte[] src, int offset, int length) {
		return slice(src, offset, length);
	}
}
