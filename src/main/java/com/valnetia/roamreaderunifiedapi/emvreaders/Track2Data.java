/*
 * Parses ISO track 2 data (";<PAN>=<YYMM><SSS>...?") from a hex string into the TrackData fields.
 * Track 2 carries no name, so both name fields are always empty.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Track2Data extends TrackData {


    // section
    //             1        2           3            4                  5
    private static final Pattern track2Pattern = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9]{1,19})=([0-9]{4})([0-9]{3})(.*)\\?).*");


    static Track2Data parse(final String track2Value) {
        if (TextUtils.isEmpty(track2Value))
            return null;

        // Replace all 00 byte with 30
        String paddedHex = replaceZeroBytes(track2Value, "30");

        // Convert to ascii
        final String track = hexToAscii(paddedHex);

        final Matcher m = track2Pattern.matcher(track);
        final boolean matches = m.matches();

        String trackType = "";
        if (matches)
            trackType = getGroup(m, 1);

        // Non-empty input that does not match still yields an object with an empty format code and
        // empty fields, whereas Track1Data.parse returns null.
        return new Track2Data(trackType, m);

    }

    private Track2Data(final String formatCode, final Matcher m) {
        super(formatCode);

        if (m.matches()) {

            lastName = "";
            accountNumber = getGroup(m, 2);
            firstName = "";
            expirationDate = getGroup(m, 3);
            serviceCode = getGroup(m, 4);

        } else {

            lastName = "";
            accountNumber = "";
            firstName = "";
            expirationDate = "";
            serviceCode = "";
        }
    }
}
