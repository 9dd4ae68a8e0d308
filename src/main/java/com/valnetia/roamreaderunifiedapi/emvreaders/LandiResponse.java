/*
 * Splits a raw reader reply into its payload and the two-byte status at its end, keeping both as
 * bytes and as hex.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

class LandiResponse {

    private byte[] data = null;

    private String status = null;

    private String dataHex = null;

    /**
     * For example, 01 02 90 00 gives data 01 02, dataHex "0102" and status "9000". A two-byte
     * reply leaves data and dataHex null, and null or shorter input throws ResponseException.
     */
    public LandiResponse(byte[] response) throws ResponseException {
        if (response != null && response.length >= 2) {
            byte[] st = new byte[2];
            if (response.length > 2) {
                data = new byte[response.length - 2];
                System.arraycopy(response, 0, data, 0, response.length - 2);
                dataHex = ByteUtil.bytesToHex(data);
            }
            st[0] = response[response.length - 2];
            st[1] = response[response.length - 1];
            status = ByteUtil.bytesToHex(st);
        } else {
            LogUtils.write("LandiResponse", "");
            throw new ResponseException("Invalid data");
        }
    }

    public String getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public String getDataHex() {
        return dataHex;
    }


    /**
     * Only "9000" counts as success; any other status is mapped to an ErrorCode by getErrorCode.
     */
    public boolean isSuccess() {
        return "9000".equals(getStatus());
    }

    public ErrorCode getErrorCode() {
        return ErrorCode.getEnum(getStatus());
    }


}
