package com.melritra.audio;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a Looper that hosts the CardReaderHandler, so device commands run on this thread.
 */
class ControllerThread extends Thread {
	
	private static final String tag = ControllerThread.class.getSimpleName(); 
	
	private AudioHandler handler;
	private CardReaderHandler controller;
	private final CountDownLatch ready;

	public ControllerThread(AudioHandler handler) {
		this.handler = handler;
		this.ready = new CountDownLatch(1);
	}

	/**
	 * Get the active controller. Required CountDownLatch to fix thread timing.
	 */
	public final CardReaderHandler getController() {
		try {
			// Waits until run() has created the controller; an interrupt may return null.
			ready.await();
		} catch (InterruptedException e) {
			// Do nothing but return the controller as it is.
		}
		return controller;
	}

	@Override
	public void run() {
		Log.d(tag, "Thread Enter");
		Looper.prepare();
		controller = new CardReaderHandler(handler);
		// Released only after the controller exists, which unblocks getController.
		ready.countDown();
		Looper.loop();
		Log.d(tag, "Thread Exit");
		super.run();
	}

	
}
