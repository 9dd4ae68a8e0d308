package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Kind of data a transaction reply carries, chosen by the reply's first byte.
 */
public enum ResponseType {
    /**
     * Stands for a first byte that matches none of the other kinds.
     */
    UNKNOWN,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    CONTACT_AMOUNT_DOL,
    CONTACT_ONLINE_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACTLESS_RESPONSE_DOL
}
