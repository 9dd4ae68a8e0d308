/*
 * Base for parsed magnetic track data. Subclasses decode a hex track to ASCII with
 * replaceZeroBytes and hexToAscii, match it with a regex, and fill the protected fields from
 * groups read by getGroup. The format code is fixed at construction; the other fields are set by
 * the subclass constructors.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.regex.Matcher;

abstract class TrackData implements Serializable {

    protected String lastName;
    protected String accountNumber;
    protected String firstName;
    protected String expirationDate;
    protected String serviceCode;

    private final String formatCode;

    /**
     * Returns null for a group number above groupCount. A group that exists but took no part in
     * the match also gives null from Matcher.group.
     */
    protected static String getGroup(Matcher m, int group) {
        return m.groupCount() > group - 1 ? m.group(group) : null;
    }

    protected TrackData(final String formatCode) {
        this.formatCode = formatCode;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Returns "" for null or for four characters or fewer; "12345678" gives "5678".
     */
    public String getLastFourDigits() {
        return accountNumber != null && accountNumber.length() > 4 ? accountNumber.substring(accountNumber.length() - 4) : "";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFormatCode() {
        return formatCode;
    }

    @Override
    public String toString() {
        return "Track1Data" +
                ":" + getFormatCode() +
                ":" + getLastName() +
                ":" + getFirstName() +
                ":" + getAccountNumber() +
                ":" + getExpirationDate();
    }

    /**
     * Walks the hex two characters at a time, so an odd last character is dropped: "3B00" with
     * "30" gives "3B30", and "3B0" gives "3B". Null or empty input gives null.
     */
    protected static String replaceZeroBytes(final String hex, String with) {
        if(TextUtils.isEmpty(hex))
            return null;

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() -1; i+=2) {
            final String output = hex.substring(i, (i + 2));
            if (output.equals("00"))  {
                sb.append(with);
            }
            else
            {
                sb.append(output);
            }
        }
        return sb.toString();
    }

    /**
     * Each pair is read as a base-16 number and appended as that char, so "3B31" gives ";1". A
     * pair that is not hex throws NumberFormatException, and null or empty input returns null.
     */
    protected static String hexToAscii(final String hex) {
        if(TextUtils.isEmpty(hex))
            return null;

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hex.length() - 1; i += 2) {
            final String output = hex.substring(i, (i + 2));
            final int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }

        return sb.toString();
    }


}
