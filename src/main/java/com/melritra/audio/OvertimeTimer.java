package com.melritra.audio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 用于测试超时的简单定时器。
 */
public final class OvertimeTimer {

	/**
	 * Used whenever the delay passed to the constructor is zero or negative.
	 */
	private int timeout = 15; //default timeout in seconds.

	private final ScheduledExecutorService executor 
			= Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    
	private ScheduledFuture<?> future = null;
    
	/**
	 * Start overtime counting; a non-positive delay keeps the default of 15 seconds.
	 * @param runnable Once overtime, to do what on.
	 * @param delay Delay in seconds.
	 */
	public OvertimeTimer(final Runnable runnable, int delay) {
		if (delay > 0) {
			timeout = delay;
		}
        // future is still null during construction, so this never cancels anything here.
        cancelPending();
		this.future = executor.schedule(new Runnable() {
        	@Override
			public void run() {
				runnable.run();
			}
        }, this.timeout, TimeUnit.SECONDS);
    }

	private void cancelPending() {
        if (future != null) {
            // Passing true interrupts the task if it is already running.
            future.cancel(true);
            future = null;
        }
    }

    /**
     * Shuts the executor down after cancelling; the timer cannot be scheduled again afterwards.
     */
    final void release() {
    	cancelPending();
    	executor.shutdown();
    }
    
    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable);
            // Daemon threads keep a pending timeout from stopping the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    }
}
