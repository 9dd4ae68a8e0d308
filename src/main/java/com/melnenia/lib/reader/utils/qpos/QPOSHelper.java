package com.melnenia.lib.reader.utils.qpos;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class QPOSHelper {
	private static final String TAG_CVM_RESULTS = "9F34";

	/**
	 * Converts a decimal amount string into a count of minor units with no padding, for example
	 * "150.00" becomes "15000". A comma is accepted as the decimal separator.
	 */
	public static String convertAmount(String amount) {
		return new BigDecimal(amount.replace(",", ".").trim()).movePointRight(2)
				.setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Finds tag 9F34 in a TLV hex string (nested constructed tags are searched too) and reads the
	 * CVM performed (byte 1, low 6 bits) and its result (byte 3: 1 = failed). Without the tag
	 * neither a signature nor a PIN is reported.
	 */
	public static CVMResult parseCVMResult(String tlv) {
		CVMResult result = new CVMResult();
		// The input is upper-cased so that lowercase hex still matches TAG_CVM_RESULTS and the
		// tags compared in findTag.
		String value = tlv == null ? null : findTag(tlv.toUpperCase(), TAG_CVM_RESULTS);
		if (value != null && value.length() >= 6) {
			// Masking to the low 6 bits drops the top two flag bits of the CVM code. For example,
			// 0x42 reads as 02, a PIN method.
			int cvm = Integer.parseInt(value.substring(0, 2), 16) & 0x3F;
			// For example, value "1E0300" gives cvm 1E and a result that is not failed, so only
			// sign is set.
			boolean failed = Integer.parseInt(value.substring(4, 6), 16) == 0x01;
			if (!failed) {
				// 01..05: PIN (offline plaintext/enciphered or online); 03 and 05 also ask for a signature
				result.pin = cvm >= 0x01 && cvm <= 0x05;
				// 1E asks for a signature only, without a PIN.
				result.sign = cvm == 0x03 || cvm == 0x05 || cvm == 0x1E;
			}
		}
		return result;
	}

	/**
	 * Returns the value hex of the first occurrence of the tag, or null. Parsing stops at the
	 * first malformed element.
	 */
	private static String findTag(String hex, String tag) {
		int pos = 0;
		try {
			// At least one tag byte and one length byte (4 hex characters) must remain.
			while (pos + 4 <= hex.length()) {
				int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
				int tagEnd = pos + 2;
				// When the low 5 bits of the first byte are all set, the tag has more bytes.
				if ((first & 0x1F) == 0x1F) {
					// subsequent tag bytes follow while bit 8 is set
					int b;
					do {
						b = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
						tagEnd += 2;
					} while ((b & 0x80) != 0);
				}
				String currentTag = hex.substring(pos, tagEnd);
				int len = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
				int valueStart = tagEnd + 2;
				// In the long form, the low 7 bits give the number of length bytes. For example,
				// "82012C" means 300.
				if ((len & 0x80) != 0) {
					int count = len & 0x7F;
					len = Integer.parseInt(hex.substring(valueStart, valueStart + count * 2), 16);
					valueStart += count * 2;
				}
				int valueEnd = valueStart + len * 2;
				// A value that runs past the end ends the search with null rather than returning
				// partial data.
				if (valueEnd > hex.length()) {
					return null;
				}
				String value = hex.substring(valueStart, valueEnd);
				if (currentTag.equals(tag)) {
					return value;
				}
				// Bit 6 marks a constructed element, whose value is itself searched as TLV.
				if ((first & 0x20) != 0) {
					String nested = findTag(value, tag);
					if (nested != null) {
						return nested;
					}
				}
				// Only the children of constructed elements are searched. Their values are
				// otherwise skipped whole.
				pos = valueEnd;
			}
		} catch (RuntimeException e) {
			// malformed TLV: nothing more can be read
		}
		return null;
	}
}
