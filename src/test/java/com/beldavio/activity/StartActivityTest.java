/*
 * Robolectric tests for StartActivity's update check against a local UpdateServer on port 18080,
 * built with a version and an APK link. The answer arrives asynchronously, so tests wait with
 * MainLooper.idleUntil until the activity finishes or shows a dialog. The images expected in
 * verLly spell 1.0.2, and a server reporting 1.0.2 leads straight to MainActivity.
 */
package com.beldavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zero.school.MainLooper;
import com.zero.school.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private static final int PORT = 18080;
	private UpdateServer server;

	/**
	 * Stops the server after each test, so the next one can bind port 18080 again.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Waits for either outcome: finishing means the activity moved on, and a dialog means an
	 * update was offered.
	 */
	private StartActivity startWithServerVersion(String version) throws Exception {
		server = new UpdateServer(PORT, version, "http://localhost:18080/school.apk");
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		MainLooper.idleUntil(() -> activity.isFinishing()
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	@Test
	public void showsVersionOfflineThenChecksAgainOnFlush() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the version images are still built, but start_rel must be hidden.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

		LinearLayout ver = activity.findViewById(R.id.verLly);
		int[] expected = { R.drawable.txt_one, R.drawable.txt_point, R.drawable.txt_zero,
				R.drawable.txt_point, R.drawable.txt_two };
		assertEquals(expected.length, ver.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			ImageView image = (ImageView) ver.getChildAt(i);
			assertEquals(expected[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		View rel = activity.findViewById(R.id.start_rel);
		assertEquals(View.GONE, rel.getVisibility());

		// The server and the network come back before flush_btn is clicked. The click must show
		// start_rel again and repeat the check, and an equal version then opens MainActivity.
		server = new UpdateServer(PORT, "1.0.2", "http://localhost:18080/school.apk");
		shadowOf(cm).setActiveNetworkInfo(online);
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(View.VISIBLE, rel.getVisibility());
		MainLooper.idleUntil(activity::isFinishing);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionConfirmedOpensDownload() throws Exception {
		StartActivity activity = startWithServerVersion("1.0.3");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the offer for 1.0.3 must open the APK link with ACTION_VIEW and finish.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://localhost:18080/school.apk", next.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionCancelledOpensMain() throws Exception {
		StartActivity activity = startWithServerVersion("1.1.0");
		// Cancelling the offer for 1.1.0 must still continue to MainActivity and finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void olderVersionWithMoreNumbersOpensMain() throws Exception {
		StartActivity activity = startWithServerVersion("1.0.1.9");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void noAnswerHidesStartLayout() throws Exception {
		// No server runs in this test, so the check gets no answer and start_rel must end up
		// hidden.
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		View rel = activity.findViewById(R.id.start_rel);
		assertEquals(View.VISIBLE, rel.getVisibility());
		MainLooper.idleUntil(() -> rel.getVisibility() == View.GONE);
	}
}
