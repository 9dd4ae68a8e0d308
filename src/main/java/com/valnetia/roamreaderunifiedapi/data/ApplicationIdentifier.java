package com.valnetia.roamreaderunifiedapi.data;

import java.util.Objects;

/**
 * An EMV application: either an entry of the terminal's AID list (RID, PIX and its settings), or
 * an application offered by the card (AID, priority, label). Values are hex, the label is text.
 */
public class ApplicationIdentifier {

    private final String aid;
    private final String priority;
    private final String applicationLabel;
    private final String terminalApplicationVersion;
    private final String lowestApplicationVersion;
    private final String priorityIndex;
    private final String applicationSelectionFlag;

    /**
     * An application the card offers.
     */
    public ApplicationIdentifier(String aid, String priority, String applicationLabel) {
        this.aid = aid;
        this.priority = priority;
        this.applicationLabel = applicationLabel;
        // Empty rather than null, so getFormattedString adds nothing after the AID.
        this.terminalApplicationVersion = "";
        this.lowestApplicationVersion = "";
        this.priorityIndex = "";
        this.applicationSelectionFlag = "";
    }

    /**
     * An entry of the terminal's AID list; the four settings are sent as given, after the AID.
     */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlag) {
        // The RID (5 bytes under ISO 7816-5) followed by the PIX gives the full AID.
        this.aid = rid + pix;
        this.priority = "";
        this.applicationLabel = "";
        this.terminalApplicationVersion = terminalApplicationVersion;
        this.lowestApplicationVersion = lowestApplicationVersion;
        this.priorityIndex = priorityIndex;
        this.applicationSelectionFlag = applicationSelectionFlag;
    }

    public String getAID() {
        return aid;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    /**
     * One-byte AID length, AID, then the four settings, as one hex string.
     */
    public String getFormattedString() {
        // "A0000000031010" is 14 hex characters, so the length byte is "07" and the result starts
        // "07A0000000031010". An odd character count rounds the length down.
        return String.format("%02X%s%s%s%s%s", aid.length() / 2, aid, terminalApplicationVersion,
                lowestApplicationVersion, priorityIndex, applicationSelectionFlag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ApplicationIdentifier other = (ApplicationIdentifier) o;
        // All seven fields are compared, so a card application and an AID-list entry with the same
        // AID differ unless their other fields match too.
        return Objects.equals(aid, other.aid) && Objects.equals(priority, other.priority)
                && Objects.equals(applicationLabel, other.applicationLabel)
                && Objects.equals(terminalApplicationVersion, other.terminalApplicationVersion)
                && Objects.equals(lowestApplicationVersion, other.lowestApplicationVersion)
                && Objects.equals(priorityIndex, other.priorityIndex)
                && Objects.equals(applicationSelectionFlag, other.applicationSelectionFlag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aid, priority, applicationLabel, terminalApplicationVersion,
                lowestApplicationVersion, priorityIndex, applicationSelectionFlag);
    }

    @Override
    public String toString() {
        // Priority and settings are left out, so two unequal instances can print the same.
        return "ApplicationIdentifier:" + aid + ":" + applicationLabel;
    }
}
