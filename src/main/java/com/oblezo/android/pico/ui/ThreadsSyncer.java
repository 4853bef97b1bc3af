package com.oblezo.android.pico.ui;

import java.util.concurrent.Semaphore;

/**
 * Lets at most the given number of threads into a section at once; lock() waits for a free place
 * and release() gives it back.
 */
public class ThreadsSyncer {

	private final Semaphore semaphore;

	public ThreadsSyncer(int threads) {
		semaphore = new Semaphore(threads, true);
	}

	public void lock() {
		semaphore.acquireUninterruptibly();
	}

	public void release() {
		semaphore.release();
	}
}
