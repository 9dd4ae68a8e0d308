/*
 * Holds constants shared across the library: fixed strings, timeouts, sentinel and
 * enumeration-like integer codes grouped into nested classes, and the server's names for payment
 * methods. Other code reads them directly, for example ConvertUtils compares values against
 * Invalid.
 */
package com.melnenia.lib.utils;

public class Consts {

	public final static String CODE_CONTRY = "7";
	public final static String PRIVAT_KEY = "pk001";
    /**
     * The payment timeout is longer than the general one.
     */
    public final static int TIME_OUT = 35000;
    public final static int TIME_OUT_PAY = 130000;
    public static final String SENDER_ID = "927093590499";
    /**
     * Sentinel for "no value"; ConvertUtils.objToString turns an Integer equal to -1 into an empty
     * string.
     */
    public final static int Invalid = -1;

    /**
     * These inner classes serve only as namespaces; their compile-time constants are read as
     * Consts.X.Y without an instance.
     */
    public class CurrencyString {

        public static final String RUB = "руб.";

    }

    public class TypeLogMessage {
        public static final int DEBUG = 0;
        public static final int WARNING = 1;
        public static final int ERROR = 2;
    }

	public class Currency {
        public static final int RUB = 643;
    }

    public class TypeOperation {
        public static final int ALL     = 0;
        public static final int PAYMENT = 1;
        public static final int REFUND  = 2;
    }

    public class OperationType {
        public final static int GET  = 0;
        public final static int POST = 1;
    }

    /**
     * Strings in the form the server expects for each payment method.
     */
    public class ServerPaymentMethodNames {
        public static final String CASH  = "cash";
        public static final String MC    = "mobileCommerce";
        public static final String IA_MOBILE = "mobileInternetAcquiring";
        public static final String CARD  = "card";
    }

}
