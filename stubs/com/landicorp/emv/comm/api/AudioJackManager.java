// Stand-in for the Landi EMV communication SDK (a device): the audio jack link and the reader
// plugged into it, played by the pad of BluetoothPinPad as that reader (its version, capabilities,
// serial 0<model number>0001, contactless only on the RP170c). The link opens while a headset with
// a microphone is plugged in (the sticky Intent.ACTION_HEADSET_PLUG with state 1 and microphone 1;
// headphones without one are no reader), and is lost when it is unplugged. An open link holds the
// audio until closeAudioResource releases it (holdsAudio tells).
// Setting (system property, read when the link opens):
//   landi.jack = RP350x (default) | RP170c
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AudioJackManager extends BluetoothPinPad {

    private static AudioJackManager instance = null;

    protected Context context;
    private boolean audio;

    protected AudioJackManager() {
    }

    public static AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        instance.context = context;
        return instance;
    }

    /** The reader at the jack. */
    protected String reader() {
        return System.getProperty("landi.jack", "RP350x");
    }

    boolean plugged() {
        Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return plug != null && plug.getIntExtra("state", 0) == 1 && plug.getIntExtra("microphone", 0) == 1;
    }

    @Override
    public synchronized boolean isConnected() {
        return super.isConnected() && plugged();
    }

    @Override
    public synchronized int openDevice(String identifier, CommunicationCallBack callback) {
        if (!plugged()) {
            return ERROR_NO_DEVICE;
        }
        model = reader();
        address = "Audio Jack";
        counts[0]++;
        counts[3]++;
        audio = true;
        return 0;
    }

    @Override
    String serial() {
        return "0" + model.substring(2, 5) + "0001";
    }

    public void closeAudioResource() {
        audio = false;
    }

    public boolean holdsAudio() {
        return audio;
    }
}
