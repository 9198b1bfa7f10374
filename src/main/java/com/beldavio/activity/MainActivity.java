/*
 * Hosts a full-screen WebView that loads the app's start page and keeps it hidden while a load is
 * failing. WebView callbacks post LOAD_ING, LOAD_COMPLETE and LOAD_ERROR messages to a main-thread
 * Handler, which flips the shared error flag and the web layout's visibility. Every page start
 * restarts a 30-second LoadTimeoutTask that flags the page as failed if progress has not reached
 * 100. The back key first walks WebView history, then asks for a second press within two seconds
 * before exiting.
 */
package com.beldavio.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zero.school.R;
import com.beldavio.utils.Log;

public class MainActivity extends BaseActivity {
	/**
	 * Request code used to start the file chooser; onActivityResult answers only results carrying
	 * this code.
	 */
	public static final int FILECHOOSER_RESULTCODE = 5173;
	
	private long exitTime = 0;

	private Button flushButton;
	private WebView webView;
	private RelativeLayout webLayout;
	private Handler handler;
	static final int LOAD_ING=99;
	static final int LOAD_COMPLETE=100;
	static final int LOAD_ERROR=101;
	static final int LOAD_REWORK=102;
	/**
	 * Set by load errors and timeouts and cleared by any normal page title; it gates showing the
	 * layout and how the back key behaves.
	 */
	private boolean error=false;
	/**
	 * Regular expressions read from resources; a finished URL matching any of them wipes the back
	 * history.
	 */
	private String[] clearHisUrls;
	/**
	 * Only the newest timeout task is kept, so a new page start can cancel the previous watchdog.
	 */
	private LoadTimeoutTask currentTask;
	

	/**
	 * Callback of the pending file-chooser request; it is handed the picked Uri and then cleared.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		clearHisUrls=getResources().getStringArray(
				R.array.clear_history);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		setWebView();
		registerHandler();
		// The instance has to exist before onPageFinished calls
		// CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(MainActivity.this);
	}
		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    if (requestCode == FILECHOOSER_RESULTCODE) {
	        // A result arriving with no pending chooser callback is ignored.
	        if (null == mUploadMessage) return;
	            // A cancelled pick or an empty intent gives the page null, meaning no file was
	            // chosen.
	            Uri result = intent == null || resultCode != RESULT_OK ? null
	                    : intent.getData();
	        mUploadMessage.onReceiveValue(result);
	        // Cleared so that a later chooser request starts with its own callback.
	        mUploadMessage = null;
	    } 
	}
	
	
	
	private void registerHandler(){
		handler=new Handler(new Handler.Callback() {
			
			@SuppressWarnings("static-access")
			public boolean handleMessage(Message msg) {
				if (msg.what==LOAD_ING){
					// restart the load timeout watchdog
					if (currentTask!=null){
						currentTask.cancel(true);
					}
					currentTask=new LoadTimeoutTask();
					currentTask.execute();
				}else if (msg.what==LOAD_COMPLETE){
					// A finish after an error leaves the layout hidden; it reappears only after a
					// later normal title has reset the flag.
					if (!error){
						webLayout.setVisibility(View.VISIBLE);
					}
				}else if (msg.what==LOAD_ERROR){
					Log.d("load error in handler ");
					error=true;
					webLayout.setVisibility(View.GONE);
				}
				
				// Returning false also passes the message on to the Handler's own handleMessage.
				return false;
			}
		});
	}
	private void initView() {
		setContentView(R.layout.activity_main);
		webLayout = (RelativeLayout) findViewById(R.id.web_layout);
		webView = new WebView(this);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		webLayout.addView(webView);
		flushButton = (Button) findViewById(R.id.flush_btn);
		flushButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView() {
	
		webView.setFadingEdgeLength(0);
		WebSettings wbs = webView.getSettings();
		// Scripts may run and open windows on their own, and DOM storage, the app cache and file
		// access are enabled.
		wbs.setJavaScriptEnabled(true);
		wbs.setJavaScriptCanOpenWindowsAutomatically(true);
		wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wbs.setAppCacheEnabled(true);
		wbs.setAllowFileAccess(true);
		wbs.setDomStorageEnabled(true);
		wbs.setGeolocationEnabled(true);
		// Appends a fixed token to the default user agent, so every request from this WebView
		// carries it.
		String ua = wbs.getUserAgentString() + " 0xiaoApp";
		wbs.setUserAgentString(ua);
		webView.setVerticalFadingEdgeEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		// 支持本地存储
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		// 对长按进行拦截，返回true，表示消费拦截
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl((String) getResources().getText(R.string.url_index));
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.d("title "+title);
				// Any title other than this fixed error-page text counts as a good load and clears
				// the error flag.
				if (!title.equals("找不到网页")){
					error=false;
				}
				
				super.onReceivedTitle(view, title);
			}
			
			@Override
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)  {
	            mUploadMessage = uploadMsg;
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	            i.addCategory(Intent.CATEGORY_OPENABLE);
	            i.setType(acceptType == null?"*/*":acceptType);
	            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
	        }
	        
	        // Exposes the pending upload callback, or null when no chooser is open.
	        public ValueCallback<Uri> getValueCallback() {
	        	return mUploadMessage;
	        }
	        
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {		        	
	            openFileChooser(uploadMsg, acceptType, null);
	        }       
	        
	        public void openFileChooser(ValueCallback<Uri> uploadMsg) {   
	        	openFileChooser(uploadMsg, null, null);	        	
	        }
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("pagestarted url:" + url);
				super.onPageStarted(view, url, favicon);
				// Each page start, redirects included, restarts the timeout watchdog through the
				// handler.
				Message msg=new Message();
				msg.what=LOAD_ING;
				handler.sendMessage(msg);
			}
			

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("override  url:" + url);
				// These schemes and .apk links leave the WebView as an intent carrying the URL,
				// ACTION_DIAL for tel: and ACTION_VIEW for the rest, and without a handler the click
				// is only logged. Every other URL loads in this WebView, and returning true stops
				// the default handling.
				if (url.startsWith("tel:") || url.startsWith("geo:")
						|| url.startsWith("mailto:")
						|| url.startsWith("market:") || url.endsWith(".apk")) {
					try {
						Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL
								: Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("Error dialing " + url + ": " + e.toString());
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {

				// Writes the WebView's cookies to persistent storage after each finished page.
				CookieSyncManager.getInstance().sync();
				Log.d("page finish url:" + url);
				super.onPageFinished(view, url);
				Message msg=new Message();
				msg.what=LOAD_COMPLETE;
				handler.sendMessage(msg);
				
				// clear the history when the page matches one of the configured patterns
				if (clearHisUrls!=null){
					for (String str:clearHisUrls) {
						// String.matches needs the whole lower-cased URL to match, so a pattern
						// with upper-case letters never matches.
						Log.d("url match "+str+" result:"+url.toLowerCase().matches(str));
						if ( url.toLowerCase().matches(str)) {
							webView.clearHistory();
								break;
							}
						}
				}
				
			}
			
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("receive error url:"+failingUrl);
				// The flag is set here at once and again in the handler, so a title arriving
				// before the message is handled already sees it.
				error=true;
				Message msg=new Message();
				msg.what=LOAD_ERROR;
				handler.sendMessage(msg);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While there is no error and history exists, back moves one page back; otherwise it goes
		// to the double-press exit check.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			
			if (!error){
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				} else {
					// With exitTime 0, a press at 10000 ms shows the toast and stores 10000; a
					// second press at 11500 ms is only 1500 ms later, so the app finishes and
					// exits.
					if (System.currentTimeMillis() - exitTime > 2000) {
						Toast.makeText(getApplicationContext(), "再按一次退出程序",
								Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
							finish();
							System.exit(0);
					}
					return true;
				}
				
			}else{
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
					return true;
				} else {
					finish();
					System.exit(0);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is detached from its parent before destroy() releases it.
		webLayout.removeView(webView);
		webView.removeAllViews();
        webView.destroy();
	}


	/** Marks the page as failed if it is still loading after 30 seconds. */
	private class LoadTimeoutTask extends AsyncTask<String, String, String>{
		/**
		 * The task's creation time in milliseconds, used only to tell tasks apart in the log.
		 */
		private long taskId=System.currentTimeMillis();

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.d("taskId: "+taskId+" is running ");
				// cancel(true) interrupts this sleep, and a cancelled task reaches onCancelled
				// instead of onPostExecute.
				Thread.sleep(30*1000);
			} catch (InterruptedException e) {
				Log.d("taskId: "+taskId+" is interrupte");
			}
			return "success";
		}
		
		protected void onCancelled(String result) {
			Log.d("cancel async taskId : "+taskId);
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d("enter on post execute taskId "+taskId);
			// Progress still below 100 after the full 30 seconds marks the load as failed and
			// hides the page.
			if(webView.getProgress()<100){
				Log.d("timeout taskId "+taskId);
				error=true;
				webLayout.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}
		
	}
}
