/*
 * Converts between hex text and bytes for reader traffic. hexToBytes turns a hex command string
 * into the byte list sent to the device, and bytesToHex renders received bytes as uppercase hex
 * for logs, status checks and progress parsing.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

class ByteUtil {


    /**
     * Returns null for null input, an odd length or any non-hex character, spaces included. "1F"
     * gives 1*16+15 = 31, and "FF" gives 255, which the byte cast stores as -1.
     */
    static List<Byte> hexToBytes(String hex) {

        if (hex == null) {
            return null;
        }

        if (hex.length() % 2 != 0) {
            return null;
        }

        List<Byte> out = new ArrayList<Byte>();

        for (int i=0; i<hex.length()/2; i++) {
            char high = hex.charAt(i*2);
            char low = hex.charAt(i*2+1);
            byte b1 = hexCharToNibble(high);
            byte b0 = hexCharToNibble(low);
            if (b1 < 0 || b0 < 0) {
                return null;
            }

            byte b = (byte)(b1*16+b0);
            out.add(b);

        }

        return out;
    }


    private static byte hexCharToNibble(char x) {
        if(x>='0' && x<='9') {
            return (byte)(x-'0');
        }else if(x>='a' && x<='f') {
            return (byte)(x-'a'+10);
        } else if(x>='A' && x<='F') {
            return (byte)(x-'A'+10);
        }
        return -1;
    }


    /**
     * Masking with 0xFF keeps negative bytes positive, so -1 prints as "ff", and single digits are
     * zero-padded, so 0x05 gives "05". A null array makes the loop throw, which is logged and
     * turned into "".
     */
    static String bytesToHex(byte[] data){
        StringBuilder sb=new StringBuilder();
        String buf;
        try {
            for (byte _data : data) {
                buf=Integer.toHexString(0xFF & _data);
                if(buf.length()<2){
                    buf="0"+buf;
                }
                sb.append(buf);
            }
        }catch (Exception e){
            LogUtils.write("ByteUtil",e);
            return "";
        }
        return sb.toString().toUpperCase();
    }


}
