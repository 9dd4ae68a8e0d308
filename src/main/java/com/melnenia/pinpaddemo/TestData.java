package com.melnenia.pinpaddemo;

import com.melnenia.lib.TransactionInfo;
import com.melnenia.lib.beans.TerminalType;

/**
 * Demo account, payment values and the state the screens share within one process.
 */
public class TestData {

    public static String LOGIN = "demo@melnenia.test";
    public static String PASSWORD = "demo";

    public static String DESCRIPTION = "Тестовая оплата";
    public static String REFUND_REASON = "Тестовый возврат";

    /**
     * Only INGENICO_RP750X and GARDAZO_QPOS are accepted by the pinpad API. A run chooses it with
     * the system property melnenia.terminal (default INGENICO_RP750X).
     */
    public static TerminalType TERMINAL_TYPE = TerminalType.valueOf(System.getProperty("melnenia.terminal", "INGENICO_RP750X"));

    /**
     * Amount of the next test payment; a payment screen reads it once when it is created.
     */
    public static double amount = 10.00;

    public static double AMOUNT() {
        return amount;
    }

    /**
     * Amount of the last successful payment, refunded in full by the refund screen.
     */
    public static double LAST_TRANSACTION_AMOUNT;

    /**
     * Last successful payment; null until a payment succeeds and again after it is refunded.
     */
    public static TransactionInfo TRANSACTION_INFO;

    /**
     * Last successful refund.
     */
    public static TransactionInfo REFUND_INFO;
}
