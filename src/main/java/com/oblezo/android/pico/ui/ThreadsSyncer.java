/*
 * Wraps a fair counting semaphore with a per-thread depth counter, so nested lock calls by one
 * thread count as a single permit.
 */
package com.oblezo.android.pico.ui;

import java.util.concurrent.Semaphore;

/**
 * Lets at most the given number of threads into a section at once; lock() waits for a free place
 * and release() gives it back. A thread already inside may lock again (the tables' reads call
 * each other) without taking a second place; its place is given back with its last release().
 */
public class ThreadsSyncer {

	private final Semaphore semaphore;

	private final ThreadLocal<int[]> held = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	public ThreadsSyncer(int threads) {
		semaphore = new Semaphore(threads, true);
	}

	public void lock() {
		int[] depth = held.get();
		if (depth[0] == 0) {
			semaphore.acquireUninterruptibly();
		}
		depth[0]++;
	}

	public void release() {
		int[] depth = held.get();
		// A release without a matching lock leaves the depth at 0 and returns no permit. After
		// lock, lock, release, release, the place is freed on the second release.
		if (depth[0] > 0 && --depth[0] == 0) {
			semaphore.release();
		}
	}
}
