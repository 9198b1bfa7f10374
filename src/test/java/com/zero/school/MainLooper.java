/*
 * Test helper for the paused main looper. It drains the looper, checks done, and sleeps 50 ms,
 * repeating for up to 20 s. On timeout it throws AssertionError, so the test fails instead of
 * hanging.
 */
package com.zero.school;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The main looper is paused: runs what background threads post to it until done holds. */
public class MainLooper {

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting for the main looper");
	}
}
