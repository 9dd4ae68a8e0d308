// Stand-in for the Datecs audio-jack reader SDK (a device): opens the reader on the headset jack.
// Called members only.
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;

public class AudioReaderManager {
	public static AudioReader getReader(Context context) throws IOException {
		return new AudioReader(context);
	}
}
