/*
 * Tracks whether a headset is plugged in by listening for the headset plug broadcast between
 * onCreate and onDestroy, then hands control to a subclass through _OnCreate and _onDestroy. The
 * receiver stores the state that getPluggedInState reports.
 */
package com.melritra.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public abstract class AudioActivity extends Activity {

	private boolean pluggedIn = false;

	private HeadsetPlugReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.HEADSET_PLUG");
		// The receiver is registered before _OnCreate runs, so subclass setup can already see plug
		// changes; until the first broadcast arrives, pluggedIn stays false.
		registerReceiver(receiver, intentFilter);

		_OnCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs with the registration in onCreate, and it happens before the
		// subclass's _onDestroy.
		unregisterReceiver(receiver);

		_onDestroy();
	}

	protected abstract void _OnCreate(Bundle savedInstanceState);

	protected abstract void _onDestroy();

	/**
	 * 获取是否已经插入音频头的状态。
	 * @return true为已经插入，false为没有插入。
	 */
	public boolean getPluggedInState() {
		return pluggedIn;
	}

	/**
	 * 检测到耳机没有插入时，需要处理的事情。
	 */
	public abstract void onNoDevicePluggedIn();

	public class HeadsetPlugReceiver extends BroadcastReceiver {

		private AudioActivity activity = AudioActivity.this;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a state extra leaves pluggedIn unchanged. A state of 1 means
			// plugged in. Any other value, such as 0, clears the flag and calls
			// onNoDevicePluggedIn.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 1) {
					activity.pluggedIn = true;
					Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0));
				} else {
					activity.pluggedIn = false;
					activity.onNoDevicePluggedIn();
					Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0));
				}
			}
		}
	}
}
