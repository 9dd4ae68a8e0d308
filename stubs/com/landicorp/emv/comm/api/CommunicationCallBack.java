// Stand-in for the Landi EMV communication SDK (a device): events of one open device or exchange.
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {

    /**
     * A reply: data followed by a two-byte status word (9000 = success).
     */
    void onReceive(byte[] data);

    void onSendOK();

    /**
     * A two-byte progress code, C000 to C010.
     */
    void onProgress(byte[] code);

    /**
     * code as mapped by ErrorCode.getEnum(int); -1 = no device or channel lost.
     */
    void onError(int code, String message);

    void onTimeout();
}
