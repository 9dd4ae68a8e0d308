/*
 * Whether a BER tag is primitive or constructed: bit 0x20 of the tag's first byte is clear for
 * primitive and set for constructed.
 */
package com.melnenia.lib.reader.utils.drd50;

public enum TagType {
  PRIMITIVE, CONSTRUCTED;
}
