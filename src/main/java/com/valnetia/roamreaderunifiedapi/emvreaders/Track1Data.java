package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ISO track 1 data ("%B<PAN>^<SURNAME>/<FIRST NAME>^<YYMM><SSS>...?") from a hex string.
 */
class Track1Data extends TrackData {

    // groups: 1 format code, 2 PAN, 3 name, 4 expiry YYMM, 5 service code, 6 discretionary data
    private static final Pattern track1Pattern = Pattern.compile(".*%([A-Z])([0-9]{1,19})\\^([^\\^]{2,26})\\^([0-9]{4}|\\^)([0-9]{3}|\\^)(.*)\\?.*");

    /**
     * Zero bytes become "20" (ASCII space, the zero character of track 1) before decoding. Null,
     * empty or non-matching input returns null, so a track 2 can be used instead.
     */
    static Track1Data parse(final String track1Value) {
        if (TextUtils.isEmpty(track1Value))
            return null;

        final String track = hexToAscii(replaceZeroBytes(track1Value, "20"));
        if (track == null)
            return null;

        final Matcher m = track1Pattern.matcher(track);
        if (!m.matches())
            return null;

        return new Track1Data(m);
    }

    /**
     * The name field is "SURNAME/FIRST NAME"; without a slash the whole name is the first name.
     * An expiry or service code given as the "^" field separator stays "".
     */
    private Track1Data(final Matcher m) {
        super(getGroup(m, 1));

        accountNumber = getGroup(m, 2);
        final String name = getGroup(m, 3).trim();
        final int slash = name.indexOf('/');
        if (slash >= 0) {
            lastName = name.substring(0, slash).trim();
            firstName = name.substring(slash + 1).trim();
        } else {
            lastName = "";
            firstName = name;
        }
        expirationDate = "^".equals(getGroup(m, 4)) ? "" : getGroup(m, 4);
        serviceCode = "^".equals(getGroup(m, 5)) ? "" : getGroup(m, 5);
    }
}
