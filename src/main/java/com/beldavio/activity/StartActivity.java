/*
 * Runs a splash screen that draws the installed version name as digit images and then decides
 * whether to continue into MainActivity. While the device is online, a Timer waits two seconds and
 * then starts a thread that fetches update data and parses it into the bean field. The thread then
 * posts a message to a main-thread Handler, which compares the installed version with the
 * server's. It either opens MainActivity or offers the download through a dialog. bean and message
 * are written by that worker thread and read by the handler.
 */
package com.beldavio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zero.school.R;
import com.beldavio.bean.UpdataBean;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class StartActivity extends BaseActivity {

	private RelativeLayout relativeLayout;

	/**
	 * The index is the digit, so versionTxtRes[7] is the image for '7'.
	 */
	private int[] versionTxtRes = new int[] { R.drawable.txt_zero,
			R.drawable.txt_one, R.drawable.txt_two, R.drawable.txt_three,
			R.drawable.txt_four, R.drawable.txt_five, R.drawable.txt_six,
			R.drawable.txt_seven, R.drawable.txt_eight, R.drawable.txt_nine };

	private LinearLayout verLly;
	private Button btn;

	private Handler updateHandler;
	private Runnable updateRunnable;
	private UpdataBean bean;
	private Message message;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		showVersion();
		registerRunable();
		checkNetWork();
	}

	private void initView() {
		setContentView(R.layout.activity_start);
		relativeLayout = (RelativeLayout) findViewById(R.id.start_rel);
		verLly = (LinearLayout) findViewById(R.id.verLly);
		btn = (Button) findViewById(R.id.flush_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkNetWork();
			}
		});
	}

	/**
	 * Adds one image per character of the version name; a null name adds nothing, and a failed
	 * lookup is only logged.
	 */
	private void showVersion() {
		try {
			String version = getVersionName();
			if (version != null) {
				for (int i = 0; i < version.length(); i++) {
					addVerImage(version.substring(i, i + 1));
				}
			}
		} catch (Exception e) {
			Log.e("获取版本名称失败");
		}
	}

	private void addVerImage(String character) {
		ImageView imageView = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 2;
		// "1.2" gives txt_one, txt_point and txt_two; any other character still adds an ImageView
		// without an image.
		if (character.matches("[0-9]+")) {
			imageView.setImageResource(versionTxtRes[Integer
					.parseInt(character)]);
		} else if (character.equals(".")) {
			imageView.setImageResource(R.drawable.txt_point);
		}
		verLly.addView(imageView, params);
	}

	private void checkNetWork() {
		if (!HttpGetUtils.isOpenNetwork(this)) {
			Log.d("no network");
			relativeLayout.setVisibility(View.GONE);
		} else {
			Log.d("has network");
			relativeLayout.setVisibility(View.VISIBLE);
			// Every call while online schedules another update check on the screen's Timer.
			softUpdate();
		}
	}

	private void registerRunable() {
		updateRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs on a plain thread started by the Timer task, so the network call stays off
				// the main thread.
				String value = HttpGetUtils
						.getRequest(getResources().getString(R.string.url_updata));
				Log.d("update url: "+getResources().getString(R.string.url_updata)
						+" result:"+value);
				try {
					JSONObject object = new JSONObject(value);
					ObjectMapper ob = new ObjectMapper();
					bean = ob.readValue(object.getString("data"),
							UpdataBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				message = new Message();
				// 1 means a response arrived, whether or not it parsed; 2 means the response was
				// empty.
				if (value.equals("")) {
					message.what = 2;
				} else {
					message.what = 1;
				}
				updateHandler.sendMessage(message);
			}
		};

		// The Handler is created in onCreate, so it is bound to the main looper and its messages
		// run on the UI thread.
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(" handler receiver message:" + msg);
				if (msg.what == 1) {
					try {
						if (bean != null) {
							// 获得当前版本号和服务器版本号比较
							if (compareVersion(getVersionName(),
									bean.getVersionName()) >= 0) {
								Intent intent = new Intent(StartActivity.this,
										MainActivity.class);
								startActivity(intent);
								StartActivity.this.finish();
							} else {
								new AlertDialog.Builder(StartActivity.this)
										.setTitle("提示信息")
										.setMessage("检测到新版本,是否立即更新？")
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Opens the download URL in whatever app handles it
														// and closes the splash without starting
														// MainActivity.
														Uri uri = Uri
																.parse(bean
																		.getDownUrl());
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																uri);
														startActivity(intent);
														StartActivity.this
																.finish();
													}
												})
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														// Declining the update continues into MainActivity
														// as if no update existed.
														Intent intent = new Intent(
																StartActivity.this,
																MainActivity.class);
														startActivity(intent);
														StartActivity.this
																.finish();
													}
												}).show();
							}
						} else {
							// No parsed update info, so startup goes on without a version check.
							Log.d("get bean empty");
							Intent intent = new Intent(StartActivity.this,
									MainActivity.class);
							startActivity(intent);
							StartActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (msg.what == 2) {
					// An empty response hides the layout, as the no-network case does.
					relativeLayout.setVisibility(View.GONE);
				}
			}
		};
	}

	private void softUpdate() {
		TimerTask task = new TimerTask() {
			public void run() {
				Thread thread = new Thread(updateRunnable);
				thread.start();
			}
		};
		// One Timer is created lazily and reused, so repeated checks schedule more tasks on the
		// same background thread.
		if (timer == null) {
			timer = new Timer();
		}
		// The update check starts two seconds after scheduling.
		timer.schedule(task, 2000);
	}

	/**
	 * Compares dotted versions number by number, a missing number counting as 0: below 0 when
	 * current is older than server, 0 when equal, above 0 when newer.
	 */
	private int compareVersion(String current, String server) {
		String[] a = current.split("\\."), b = server.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops tasks that have not run yet; a fetch thread that has already started
		// keeps running.
		if (timer != null) {
			timer.cancel();
		}
	}

	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// The versionName from the installed package info, which can be null.
		return packInfo.versionName;
	}

}
