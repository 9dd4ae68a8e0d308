// Stand-in for the Landi EMV communication SDK (a device): firmware download events.
package com.landicorp.emv.comm.api;

public interface DownloadCallback {

    void onDownloadProgress(int currentBlock, int totalBlock);

    /**
     * code -1 to -15, e.g. -6 = device not open.
     */
    void onDownloadError(int code);

    void onDownloadComplete();
}
