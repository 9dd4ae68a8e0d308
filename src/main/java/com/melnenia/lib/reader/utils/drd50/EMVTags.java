/*
 * Integer constants for EMV BER-TLV tag numbers. Two-byte tags are stored big-endian in one int,
 * so tag bytes 0x5F 0x20 must be combined as (0x5F << 8) | 0x20 before they are compared with
 * TAG_5F20_CARDHOLDER_NAME. Each constant's name repeats its hex value, and interface fields are
 * implicitly public static final.
 */
package com.melnenia.lib.reader.utils.drd50;

/**
 * The Interface EMVTags.
 */
public interface EMVTags {

  /**
   * 0x42 is 0100 0010: the top bits 01 mean application class, the clear bit 0x20 means primitive,
   * and the low five bits 00010 are not 11111, so the tag is one byte.
   */
  public static final int TAG_42_ISSUER_IDENTIFICATION_NUMBER = 0x42;

  public static final int TAG_4F_ICC_AID = 0x4F;

  public static final int TAG_50_APP_LABEL = 0x50;

  /** Track 2 Equivalent Data. */
  public static final int TAG_57_TRACK2_EQUIVALENT_DATA = 0x57;

  /**
   * 0x5A has low five bits 11010, so it is a complete one-byte tag.
   */
  public static final int TAG_5A_PAN = 0x5A;

  /** Cardholder name. */
  public static final int TAG_5F20_CARDHOLDER_NAME = 0x5F20;

  /** Date, after which application expires. */
  public static final int TAG_5F24_EXPIRY_DATE = 0x5F24;

  /** Date, from which the application may be used. */
  public static final int TAG_5F25_EFFECTIVE_DATE = 0x5F25;

  /** ISO 3166 country code. */
  public static final int TAG_5F28_ISSUER_COUNTRY_CODE = 0x5F28;

  /**
   * The first byte 0x5F has low five bits 11111, which signals that a second tag byte follows; the
   * same holds for every 0x9F and 0xDF constant here.
   */
  public static final int TAG_5F2A_TRANSACTION_CURR_CODE = 0x5F2A;

  public static final int TAG_5F2D_LANGUAGE_PREFERENCE = 0x5F2D;

  /** Service code, as defined in ISO 7813 / ISO 4909. */
  public static final int TAG_5F30_SERVICE_CODE = 0x5F30;

  /** Application PAN sequence number. */
  public static final int TAG_5F34_PAN_SEQUENCE_NUMBER = 0x5F34;

  /**
   * Gives the decimal places for amounts in the 5F2A currency; with exponent 2, an amount of 1234
   * reads as 12.34.
   */
  public static final int TAG_5F36_TRANSACTION_CURR_EXP = 0x5F36;

  /** Indicates the type of account selected on the terminal. */
  public static final int TAG_5F37_ACCOUNT_TYPE = 0x5F37;

  public static final int TAG_5F50_ISSUER_URL = 0x5F50;

  public static final int TAG_5F53_IBAN = 0x5F53;

  public static final int TAG_5F54_BANK_IDENTIFIER_CODE = 0x5F54;

  public static final int TAG_5F55_ISSUER_COUNTRY_CODE_A2 = 0x5F55;

  public static final int TAG_5F56_ISSUER_COUNTRY_CODE_A3 = 0x5F56;

  /**
   * 0x81 starts with bits 10, so it is a one-byte context-specific tag; this is the binary
   * counterpart of 9F02.
   */
  public static final int TAG_81_AMOUNT_AUTHORISED_BINARY = 0x81;

  public static final int TAG_82_AIP = 0x82;

  public static final int TAG_84_DF_NAME = 0x84;

  public static final int TAG_87_APP_PRIORITY_INDICATOR = 0x87;

  public static final int TAG_89_AUTH_CODE = 0x89;

  public static final int TAG_8A_AUTH_RESP_CODE = 0x8A;

  /**
   * Data object lists such as 8C, 8D, 97, 9F38 and 9F49 hold tag-length pairs without values,
   * naming the data the card wants supplied.
   */
  public static final int TAG_8C_CDOL_1 = 0x8C;

  public static final int TAG_8D_CDOL_2 = 0x8D;

  public static final int TAG_8E_CVM_LIST = 0x8E;

  public static final int TAG_8F_CA_PK_INDEX = 0x8F;

  public static final int TAG_90_ISSUER_PK_CERTIFICATE = 0x90;

  public static final int TAG_91_ISSUER_AUTH_DAT = 0x91;

  public static final int TAG_92_ISSUER_PK_REMAINDER = 0x92;

  public static final int TAG_93_SIGNED_STA_APP_DAT = 0x93;

  public static final int TAG_94_AFL = 0x94;

  public static final int TAG_95_TVR = 0x95;

  public static final int TAG_97_TDOL = 0x97;

  public static final int TAG_98_TC_HASH_VALUE = 0x98;

  /**
   * Encoded as YYMMDD in BCD, in three bytes.
   */
  public static final int TAG_9A_TRANSACTION_DATE = 0x9A;

  public static final int TAG_9B_TSI = 0x9B;

  /** Indicates the type of financial transaction. */
  public static final int TAG_9C_TRANSACTION_TYPE = 0x9C;

  /**
   * The first byte 0x9F starts with bits 10, so this and the other 9F constants are two-byte
   * context-specific tags.
   */
  public static final int TAG_9F01_ACQUIRER_IDENTIFIER = 0x9F01;

  /**
   * A numeric amount of 12 BCD digits in six bytes, with no decimal point; 12.34 in a two-decimal
   * currency is sent as 000000001234.
   */
  public static final int TAG_9F02_AMOUNT_AUTHORISED_NUM = 0x9F02;

  public static final int TAG_9F03_AMOUNT_OTHER_NUM = 0x9F03;

  public static final int TAG_9F04_AMOUNT_OTHER_BINARY = 0x9F04;

  public static final int TAG_9F05_APP_DISCRETION_DAT = 0x9F05;

  public static final int TAG_9F06_TERM_AID = 0x9F06;

  public static final int TAG_9F07_APP_USAGE_CONTROL = 0x9F07;

  public static final int TAG_9F08_ICC_APP_VERSION_NUMBER = 0x9F08;

  public static final int TAG_9F09_APP_VERSION_NUMBER = 0x9F09;

  public static final int TAG_9F0B_CARDHOLDER_NAME_EXTEN = 0x9F0B;

  public static final int TAG_9F0D_ISSUER_ACTION_DEFAULT = 0x9F0D;

  public static final int TAG_9F0E_ISSUER_ACTION_DENIAL = 0x9F0E;

  public static final int TAG_9F0F_ISSUER_ACTION_ONLINE = 0x9F0F;

  public static final int TAG_9F10_ISSUER_APP_DAT = 0x9F10;

  public static final int TAG_9F11_ISSUER_CODE_TABLE_INDEX = 0x9F11;

  public static final int TAG_9F12_APP_PREFERRED_NAME = 0x9F12;

  public static final int TAG_9F13_LATC = 0x9F13;

  public static final int TAG_9F14_LOW_CONSEC_OFFLINE_LIMIT = 0x9F14;

  public static final int TAG_9F15_MERCHANT_CATEGORY_CODE = 0x9F15;

  public static final int TAG_9F16_MERCHANT_IDENTIFIER = 0x9F16;

  public static final int TAG_9F17_PIN_TRY_COUNTER = 0x9F17;

  public static final int TAG_9F1A_TERMINAL_COUNTRY_CODE = 0x9F1A;

  public static final int TAG_9F1B_TERMINAL_FLOOR_LIMIT = 0x9F1B;

  public static final int TAG_9F1C_TERMINAL_ID = 0x9F1C;

  public static final int TAG_9F1D_TERMINAL_RISK_DAT = 0x9F1D;

  public static final int TAG_9F1E_SERIAL_NUMBER = 0x9F1E;

  public static final int TAG_9F1F_TRACK1_DISCRETION_DAT = 0x9F1F;

  public static final int TAG_9F20_TRACK2_DISCRETION_DAT = 0x9F20;

  /**
   * Encoded as HHMMSS in BCD, in three bytes.
   */
  public static final int TAG_9F21_TRANSACTION_TIME = 0x9F21;

  public static final int TAG_9F22_CA_PUBLIC_KEY_INDEX = 0x9F22;

  public static final int TAG_9F23_UPP_CONSEC_OFFLINE_LIMIT = 0x9F23;

  /**
   * The cryptogram is produced by the card; 9F27 describes its type.
   */
  public static final int TAG_9F26_APP_CRYPTOGRAM = 0x9F26;

  public static final int TAG_9F27_CRYPT_INFO_DATA = 0x9F27;

  public static final int TAG_9F2D_ICC_PIN_PK_CERTIFICATE = 0x9F2D;

  public static final int TAG_9F2E_ICC_PIN_PK_EXP = 0x9F2E;

  public static final int TAG_9F2F_ICC_PIN_PK_REMAINDER = 0x9F2F;

  public static final int TAG_9F32_ISSUER_PK_EXP = 0x9F32;

  public static final int TAG_9F33_TERMINAL_CAPABILITIES = 0x9F33;

  public static final int TAG_9F34_CH_VERIF_METHOD_RESULT = 0x9F34;

  public static final int TAG_9F35_TERMINAL_TYPE = 0x9F35;

  /**
   * Counts transactions on the card; 9F13 holds the count at the last online contact.
   */
  public static final int TAG_9F36_ATC = 0x9F36;

  /** Unique number provided by the terminal. */
  public static final int TAG_9F37_UNPREDICTABLE_NUMBER = 0x9F37;

  public static final int TAG_9F38_PDOL = 0x9F38;

  public static final int TAG_9F39_POS_ENTRY_MODE = 0x9F39;

  public static final int TAG_9F3A_AMOUNT_REF_CURR = 0x9F3A;

  public static final int TAG_9F3B_APPL_REF_CURRENCY = 0x9F3B;

  public static final int TAG_9F3C_TRANSACTION_REF_CURR_CODE = 0x9F3C;

  public static final int TAG_9F3D_TRANSACTION_REF_CURR_EXP = 0x9F3D;

  public static final int TAG_9F40_ADD_TERM_CAPABILITIES = 0x9F40;

  public static final int TAG_9F41_TRANSACTION_SEQ_COUNTER = 0x9F41;

  public static final int TAG_9F42_APPL_CURRENCY_CODE = 0x9F42;

  public static final int TAG_9F43_APPL_REF_CURRENCY_EXP = 0x9F43;

  public static final int TAG_9F44_APPL_CURRENCY_EXP = 0x9F44;

  public static final int TAG_9F45_DAT_AUTH_CODE = 0x9F45;

  public static final int TAG_9F46_ICC_PK_CERTIFICATE = 0x9F46;

  public static final int TAG_9F47_ICC_PK_EXP = 0x9F47;

  public static final int TAG_9F48_ICC_PK_REMAINDER = 0x9F48;

  public static final int TAG_9F49_DDOL = 0x9F49;

  public static final int TAG_9F4A_STA_DAT_AUTH_TAG_LIST = 0x9F4A;

  public static final int TAG_9F4B_SIGNED_DYN_APP_DAT = 0x9F4B;

  public static final int TAG_9F4C_ICC_DYN_NUMBER = 0x9F4C;

  public static final int TAG_9F4D_LOG_ENTRY = 0x9F4D;

  public static final int TAG_9F53_TRANSACTION_CATEGORY_CODE = 0x9F53;

  /**
   * The first byte 0xDF starts with bits 11, so this and the remaining DF constants are two-byte
   * private-class tags.
   */
  public static final int TAG_DF02_RISK_AMOUNT = 0xDF02;

  public static final int TAG_DF03_TERM_ACTION_DEFAULT = 0xDF03;

  public static final int TAG_DF04_TERM_ACTION_DENIAL = 0xDF04;

  public static final int TAG_DF05_TERM_ACTION_ONLINE = 0xDF05;

  public static final int TAG_DF07_THRESHOLD_VALUE = 0xDF07;

  public static final int TAG_DF08_TARGET_PERCENTAGE = 0xDF08;

  public static final int TAG_DF09_MAX_TARGET_PERCENTAGE = 0xDF09;

  public static final int TAG_DF15_DEFAULT_DDOL = 0xDF15;

  public static final int TAG_DF18_DEFAULT_TDOL = 0xDF18;

  public static final int TAG_DF19_FLOOR_LIMIT_CURRENCY = 0xDF19;

  public static final int TAG_DF23_OFF_AUTH_DAT = 0xDF23;

  public static final int TAG_DF24_ISSUER_SCRIPTS = 0xDF24;

  public static final int TAG_DF25_ISSUER_SCRIPTS_RESULT = 0xDF25;

  /**
   * Also a private-class tag, so its meaning comes from the software that uses it and not from the
   * EMV-defined set.
   */
  public static final int TAG_DF27_COMMON_APP_NUMBER = 0xDF27;

}
