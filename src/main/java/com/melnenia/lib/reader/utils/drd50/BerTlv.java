package com.melnenia.lib.reader.utils.drd50;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * One BER-TLV element. A tag of several bytes is given as one int, for example 0x9F41.
 */
public class BerTlv {
  private final int tag;
  private final byte[] value;

  public BerTlv(int tag, byte[] value) {
    this.tag = tag;
    // A null value is stored as an empty array, so it serializes as the tag followed by length 00.
    this.value = value != null ? value : new byte[0];
  }

  /**
   * Serializes the elements in list order: tag bytes, BER length, value.
   */
  public static byte[] listToByteArray(List<BerTlv> list) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (BerTlv tlv : list) {
      tlv.writeTo(out);
    }
    return out.toByteArray();
  }

  private void writeTo(ByteArrayOutputStream out) {
    // tag bytes big-endian, without the leading zero bytes of the int
    boolean started = false;
    for (int shift = 24; shift >= 0; shift -= 8) {
      int b = (tag >> shift) & 0xFF;
      // The shift == 0 check still writes one byte when the tag is 0. A tag such as 0x9F41 writes
      // 9F 41.
      if (started || b != 0 || shift == 0) {
        out.write(b);
        started = true;
      }
    }
    // short form below 128, otherwise 0x81 or 0x82 followed by the length bytes
    int length = value.length;
    if (length > 0xFF) {
      out.write(0x82);
      out.write(length >> 8);
    } else if (length > 0x7F) {
      out.write(0x81);
    }
    // write(int) keeps only the low 8 bits, so this is the last length byte in every form. For
    // example, 300 gives 82 01 2C.
    out.write(length);
    out.write(value, 0, length);
  }
}
