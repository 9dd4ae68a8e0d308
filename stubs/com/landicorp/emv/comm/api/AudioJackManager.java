// Stand-in for the Landi EMV communication SDK (a device): the audio jack link. No reader is
// attached (see CommunicationManagerBase), and no audio resource is held.
package com.landicorp.emv.comm.api;

import android.content.Context;

public class AudioJackManager extends CommunicationManagerBase {

    private static AudioJackManager instance = null;

    protected AudioJackManager() {
    }

    public static AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        return instance;
    }

    public void closeAudioResource() {
        callback = null;
    }
}
