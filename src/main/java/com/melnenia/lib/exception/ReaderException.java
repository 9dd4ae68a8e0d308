package com.melnenia.lib.exception;

import java.io.IOException;

/**
 * Произошла ошибка на устройстве чтения карт
 *
 */
public class ReaderException  extends IOException{

	/**
	 * Fixed value so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = -8711825837706062627L;

	/**
	 * Ignores any detail message, so logs and string concatenation always show the same fixed
	 * text.
	 */
	@Override
	public String toString() {
		return "Error read";
	}

}
