// Stand-in for the Landi RP150x communication SDK (a device): the audio jack link of the RP100x.
// It is an EMV-SDK audio jack manager, so LandiReader can release it as one. No reader is attached.
package com.landicorp.rp150x.comm.api;

import android.content.Context;

public class AudioJackManager extends com.landicorp.emv.comm.api.AudioJackManager {

    private static AudioJackManager instance = null;

    protected AudioJackManager() {
    }

    public static AudioJackManager getInstance_2(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        return instance;
    }
}
