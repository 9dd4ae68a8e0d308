package com.melnenia.lib.reader.utils.drd50;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;

/**
 * Values of the terminal tags of the DRD50 init message, as hex strings.
 */
public final class EMVProcessorHelper {

  /** Tag 9F41 Transaction Sequence Counter: 4 bytes BCD, for example 12 gives "00000012". */
  public static String encodeTransactionSequence(int sequence) {
    // The decimal digits are later read as hex, which is what makes the result BCD.
    return String.format(Locale.US, "%08d", sequence);
  }

  /**
   * Tag 81 Amount Authorised (binary): minor units as 4 bytes, for example "150.00" gives
   * "00003A98".
   */
  public static String encodeAmount(String amount) {
    // HALF_UP is applied after shifting, so "1.005" becomes 100.5 and then 101. longValueExact
    // throws ArithmeticException when the result does not fit in a long.
    long minor = new BigDecimal(amount.replace(",", ".").trim()).movePointRight(2)
        .setScale(0, RoundingMode.HALF_UP).longValueExact();
    // The mask keeps the low 32 bits, giving exactly 8 hex digits. For example, 15000 is 0x3A98.
    return String.format(Locale.US, "%08X", minor & 0xFFFFFFFFL);
  }

  /** Tag 9A Transaction Date: YYMMDD in BCD. */
  public static String encodeTransactionDate(Calendar calendar) {
    // Calendar.MONTH counts from 0, hence the +1. The year keeps only its last two digits.
    return String.format(Locale.US, "%02d%02d%02d", calendar.get(Calendar.YEAR) % 100,
        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
  }

  /** Tag 9F21 Transaction Time: HHMMSS in BCD. */
  public static String encodeTransactionTime(Calendar calendar) {
    return String.format(Locale.US, "%02d%02d%02d", calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
  }
}
