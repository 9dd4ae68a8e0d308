/*
 * Collects static conversion helpers used around the library: joining integer lists, turning
 * values and booleans into request strings, reading an input stream into a string, masking card
 * numbers, converting between bitmaps and byte arrays, MD5 hex hashing, formatting epoch-second
 * timestamps and checking phone numbers with libphonenumber. The methods keep no state and do not
 * call each other.
 */
package com.melnenia.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.melnenia.lib.exception.ReaderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Scanner;

public class ConvertUtils {

    /**
     * Null gives "", an empty list gives "", and [1, 2, 3] gives "1,2,3", with a comma only
     * between elements.
     */
    public static String arrIntToString(ArrayList<Integer> arr) {
        String result = "";
        StringBuilder str = new StringBuilder();
        if (arr != null) {
            if (arr.size() > 0) {
                str.append(arr.get(0));
                for (int i = 1; i < arr.size(); i++) {
                    str.append(",");
                    str.append(arr.get(i));
                }
            }
            result = str.toString();
        }
        return result;
    }

    public static String objToString(Object value) {
        // equals autoboxes Invalid to Integer, so Integer -1 maps to "" but Long -1L does not.
        if (value == null || value.equals(Consts.Invalid))
            return "";
        else
            return String.valueOf(value);
    }

    public static String boolToString(boolean value) {
        if (value)
            return "1";
        else
            return "0";
    }

    public static boolean intToBoolean(int value) {
        return value != 0;
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static String convertStreamToString(InputStream is) throws ReaderException {
        String retVal = "";
        try {
            // The "\\A" delimiter matches only the start of input, so the whole stream comes back
            // as one token; an empty stream leaves retVal as "".
            Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
            if (s.hasNext()) {
                retVal = s.next();
                Log.d("JSON", retVal);
            }
            // The stream is closed here; only an IOException from close becomes a ReaderException.
            is.close();
        } catch (IOException e) {
            throw new ReaderException();
        }
        return retVal;
    }

    /**
     * "4276123456789012" becomes "4276 12** **** 9012"; a non-empty card needs at least six
     * characters or substring throws.
     */
    public static String maskCard(String card) {
        String maskedCard = "";
        if (!TextUtils.isEmpty(card)) {
            String start = card.substring(0, 4);
            String middle = card.substring(4, 6);
            String end = card.substring(card.length() - 4);
            maskedCard = String.format("%s %s** **** %s", start, middle, end);
        }
        return maskedCard;
    }

    public static byte[] bitmapToArray(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static byte[] bitmapJPEGToArray(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 70 gives smaller, lossy output than bitmapToArray.
        bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        return baos.toByteArray();
    }

    public static Bitmap arrayToBitmap(byte[] arr){
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(arr, 0, arr.length);
    }

    public final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across devices.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
                // "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads to two digits, so byte 0x0A gives "0a" and the result is always 32
                // characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a null input, yields "" instead of a hash.
        return "";
    }

    public static String createDatestring(String dt) {
        String retVal = "";
        if (!TextUtils.isEmpty(dt)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            // dt holds seconds since the epoch, so "60" becomes 60000 ms and formats as 01.01.1970
            // 00:01 in UTC, shifted by the device time zone; non-numeric text throws
            // NumberFormatException.
            Date d = new Date(Long.valueOf(dt) * 1000);
            retVal = sdf.format(d);
        }
        return retVal;
    }

    public static String isValidCountryPhone(String phone){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        String num = "";
        try {
            // The number is expected without a leading plus; one is added so parsing reads the
            // country code from the digits.
            phoneNumber = phoneUtil.parse("+" + phone, "RUS");
            boolean isValid = phoneUtil.isValidNumber(phoneNumber);
            String internationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // Returns the international form only for a valid number; invalid or unparsable input
            // gives "".
            num = (isValid) ? internationalFormat : "";
        } catch (NumberParseException ignore) {
        }

        return num;
    }

    public static boolean isForeightCountryPhone(String phone){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // With default region RU, a number without a country code is read as Russian.
            phoneNumber = phoneUtil.parse(phone, "RU");
            String internationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // The international form starts with "+", so charAt(1) is the first digit of the
            // country code; codes starting with 7 count as not foreign, and unparsable input
            // returns false.
            return internationalFormat.charAt(1) != '7';
        } catch (NumberParseException ignore) {
            return false;
        }
    }
}
