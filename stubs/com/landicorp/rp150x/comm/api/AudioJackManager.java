// Stand-in for the Landi RP150x communication SDK (a device): the audio jack link of the RP100x
// swipe reader. It is the EMV-SDK audio jack link (see there) with an RP100x at its end, so
// LandiReader can release it as one.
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
        instance.context = context;
        return instance;
    }

    @Override
    protected String reader() {
        return "RP100x";
    }
}
