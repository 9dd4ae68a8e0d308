package com.valnetia.roamreaderunifiedapi.data;

/**
 * A certification authority public key, all values hex.
 */
public class PublicKey {

    private final String rid;
    private final String keyIndex;
    private final String modulus;
    private final String exponent;
    private final String checksum;

    public PublicKey(String rid, String keyIndex, String modulus, String exponent, String checksum) {
        this.rid = rid;
        this.keyIndex = keyIndex;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    /**
     * RID, key index, one-byte modulus length, modulus, one-byte exponent length, exponent and
     * checksum, as one hex string.
     */
    public String getFormattedString() {
        // A 248-character modulus gives length byte "7C" and exponent "03" gives "01". One length
        // byte limits each value to 255 bytes. The checksum follows with no length byte.
        return String.format("%s%s%02X%s%02X%s%s", rid, keyIndex, modulus.length() / 2, modulus,
                exponent.length() / 2, exponent, checksum);
    }
}
