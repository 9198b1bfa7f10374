/*
 * Base activity that hides the title bar and, when the app's resources define an apikey string,
 * starts Baidu Frontia statistics in onCreate. It then records one page view per concrete class
 * between onResume and onPause. initBaidu is the only writer of the shared stat field and the
 * lifecycle methods only read it. A failed setup therefore leaves statistics off without touching
 * the screen.
 */
package com.beldavio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaStatistics;
import com.baidu.mobstat.SendStrategyEnum;
import com.beldavio.utils.Log;

public class BaseActivity extends Activity {
	
	/**
	 * Assigned only once Frontia.init and getStatistics are reached in initBaidu, and read by
	 * onResume and onPause on the main thread.
	 */
	protected FrontiaStatistics stat;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, and subclasses call setContentView only after
		// super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initBaidu();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// stat stays null when no apikey resource exists, and page tracking is then skipped.
		if (stat!=null) {
			Log.d("start class Name:"+getClass().getCanonicalName());
			// The runtime subclass's canonical name is the page name, so every subclass counts as
			// its own page, and onPause ends a view under that same name.
			stat.pageviewStart(BaseActivity.this,
						getClass().getCanonicalName());
			
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (stat!=null){
			Log.d("end class Name:"+getClass().getCanonicalName());
			stat.pageviewEnd(BaseActivity.this, getClass()
					.getCanonicalName());
		}
	}
	private void initBaidu(){
		int appKeyId=this.getResources().getIdentifier("apikey", "string",
				this.getPackageName());
	    // getIdentifier returns 0 when no such resource exists, so statistics start only if an
	    // apikey string is defined.
	    if (appKeyId>0){
			int appChannelId=this.getResources().getIdentifier("app_channel", "string",
					this.getPackageName());
			Log.d("appChannelId "+appChannelId);
			int appReport=this.getResources().getIdentifier("reportId", "string",
					this.getPackageName());
			Log.d("reportId "+appReport);
			// A missing app_channel or reportId resource gives id 0, so getString throws
			// Resources.NotFoundException before Frontia.init runs; the catch only logs, and stat
			// stays null.
			try {
				String appChannel=this.getResources().getString(appChannelId);
				Log.d("appChannel "+appChannel);
				String appKey=this.getResources().getString(appKeyId);
				String report=this.getResources().getString(appReport);
				Log.d("report "+report);
				Frontia.init(this.getApplicationContext(), appKey);
				stat = Frontia.getStatistics();
				stat.setAppDistributionChannel(appChannel);
				stat.setSessionTimeout(1);
				stat.setReportId(report);
				// 开启错误 log上报
				stat.enableExceptionLog();
				stat.start(SendStrategyEnum.SET_TIME_INTERVAL,10,10,false);
			} catch (Exception e) {
				Log.d(e.getMessage());
			}
	    }

	}
	
	
	
}
