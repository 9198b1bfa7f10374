/*
 * Runs the real launch path once under Robolectric and prints what each screen shows instead of
 * asserting. It covers StartActivity's version images and update outcome, then MainActivity if the
 * check sends the user on. WXEntryActivity follows only when both of its properties are set. The
 * update server is stopped in finally before the WeChat part, which does not use it.
 */
package com.zero.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.beldavio.activity.MainActivity;
import com.beldavio.activity.StartActivity;
import com.zero.school.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

/**
 * Starts the app as Android would, with Robolectric as the host: not a test (the test command
 * leaves it out), run by the README's start command. The update server's version is
 * -Dupdate.version (the app's own by default); the WeChat screen needs -Dvalvavo.2 and -Dvalvavo.3.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Defaults to 1.0.2, so the check finds the app current and goes on; a higher value such
		// as 1.0.3 ends in the update dialog instead.
		UpdateServer server = new UpdateServer(18080, System.getProperty("update.version", "1.0.2"),
				"http://localhost:18080/school.apk");
		try {
			// A launcher intent like the one the home screen sends, so StartActivity sees an
			// ordinary launch.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
			StringBuilder images = new StringBuilder();
			ViewGroup ver = start.findViewById(R.id.verLly);
			for (int i = 0; i < ver.getChildCount(); i++) {
				int res = shadowOf(((ImageView) ver.getChildAt(i)).getDrawable()).getCreatedFromResId();
				images.append(start.getResources().getResourceEntryName(res)).append(' ');
			}
			System.out.println("StartActivity shows version images: " + images);
			View rel = start.findViewById(R.id.start_rel);
			// The same three outcomes the tests wait for. The branches below check them in this
			// order: a dialog, then an intent to start, then neither.
			MainLooper.idleUntil(() -> start.isFinishing() || rel.getVisibility() == View.GONE
					|| ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			Intent next = shadowOf(start).getNextStartedActivity();
			if (dialog != null) {
				System.out.println("update check: dialog \""
						+ shadowOf(dialog).getMessage() + "\" (确定 / 取消)");
			} else if (next != null) {
				System.out.println("update check: up to date, opens " + next.getComponent().getClassName());
				// MainActivity is built from the very intent StartActivity started, so any extras
				// reach it as they would in the app.
				MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
				ViewGroup web = main.findViewById(R.id.web_layout);
				// MainActivity adds its own WebView last.
				show(main, (WebView) web.getChildAt(web.getChildCount() - 1));
			} else {
				System.out.println("update check: no answer, start_rel hidden, flush_btn shown");
			}
		} finally {
			server.stop();
		}
		// Without the page URL and key properties, the WeChat screen is skipped with a hint
		// instead of failing.
		if (System.getProperty("valvavo.2") == null || System.getProperty("valvavo.3") == null) {
			System.out.println("WXEntryActivity: not started (give -Dvalvavo.2=URL -Dvalvavo.3=KEY)");
			return;
		}
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		show(wx, wx.findViewById(R.id.webView1));
	}

	/**
	 * Prints the loaded URL, the full user agent and whether the valvavo bridge is installed.
	 */
	private static void show(Activity activity, WebView view) {
		System.out.println(activity.getClass().getSimpleName() + " loads "
				+ shadowOf(view).getLastLoadedUrl() + " as \"" + view.getSettings().getUserAgentString()
				+ "\", bridge valvavo: " + (shadowOf(view).getJavascriptInterface("valvavo") != null));
	}
}
