/*
 * The four BER tag classes, in the order of the values 00, 01, 10 and 11 in the top two bits of a
 * tag's first byte.
 */
package com.melnenia.lib.reader.utils.drd50;

public enum TagClass {
  UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE;
}
