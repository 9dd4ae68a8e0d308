/*
 * Gathers the fields of a reader version reply through the nested Builder and holds them in an
 * object whose only output is toString. The Builder takes the header in its constructor and every
 * other field through a chained setter that returns the builder itself, and build can be called at
 * any point. String fields never set stay null, while the two lists start empty. The constructor
 * copies the builder's list references, not the lists, so the built object, the builder and any
 * list a caller passed in share the same lists.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Version details parsed from the reader's version reply. Fields the reply lacks stay null.
 */
public class ReaderVersionInfo {

    private final String header;
    private final String bootFileVersion;
    private final String controlFileVersion;
    private final String keyVersion;
    private final String pedVersion;
    private final String fontFileVersion;
    private final String productSerialNumber;
    private final String bluetoothMacAddress;
    /**
     * Empty rather than null unless a setter was given null.
     */
    private final List<String> userFileVersions;
    private final List<String> parameterFileVersions;

    private ReaderVersionInfo(Builder builder) {
        header = builder.header;
        bootFileVersion = builder.bootFileVersion;
        controlFileVersion = builder.controlFileVersion;
        keyVersion = builder.keyVersion;
        pedVersion = builder.pedVersion;
        fontFileVersion = builder.fontFileVersion;
        productSerialNumber = builder.productSerialNumber;
        bluetoothMacAddress = builder.bluetoothMacAddress;
        userFileVersions = builder.userFileVersions;
        parameterFileVersions = builder.parameterFileVersions;
    }

    @Override
    public String toString() {
        // Unset strings print as null and the lists print through their own toString, so an unset
        // list prints as [].
        return "ReaderVersionInfo:" + header + ":boot=" + bootFileVersion + ":control=" + controlFileVersion
                + ":key=" + keyVersion + ":ped=" + pedVersion + ":font=" + fontFileVersion
                + ":serial=" + productSerialNumber + ":bt=" + bluetoothMacAddress
                + ":user=" + userFileVersions + ":parameter=" + parameterFileVersions;
    }

    public static class Builder {
        private final String header;
        private String bootFileVersion;
        private String controlFileVersion;
        private String keyVersion;
        private String pedVersion;
        private String fontFileVersion;
        private String productSerialNumber;
        private String bluetoothMacAddress;
        /**
         * New empty lists, used only until a list setter replaces them.
         */
        private List<String> userFileVersions = new ArrayList<String>();
        private List<String> parameterFileVersions = new ArrayList<String>();

        /**
         * header is the first field of the version reply.
         */
        public Builder(String header) {
            // The header is the only value set at construction and cannot be changed afterward.
            this.header = header;
        }

        public Builder bootFileVersion(String version) {
            bootFileVersion = version;
            return this;
        }

        public Builder controlFileVersion(String version) {
            controlFileVersion = version;
            return this;
        }

        public Builder keyVersion(String version) {
            keyVersion = version;
            return this;
        }

        public Builder pedVersion(String version) {
            pedVersion = version;
            return this;
        }

        public Builder fontFileVersion(String version) {
            fontFileVersion = version;
            return this;
        }

        public Builder productSerialNumber(String serialNumber) {
            productSerialNumber = serialNumber;
            return this;
        }

        public Builder bluetoothMacAddress(String macAddress) {
            bluetoothMacAddress = macAddress;
            return this;
        }

        /**
         * Keeps the caller's list itself rather than copying it; a second call replaces the first
         * list.
         */
        public Builder userFileVersions(List<String> versions) {
            userFileVersions = versions;
            return this;
        }

        public Builder parameterFileVersions(List<String> versions) {
            parameterFileVersions = versions;
            return this;
        }

        /**
         * Several calls give several objects that share the builder's list references.
         */
        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }
}
