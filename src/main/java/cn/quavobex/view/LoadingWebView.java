/*
 * A WebView set up to run page scripts without keeping cookies, cache, passwords or form data,
 * with a transparent background and no scroll bars. Page scripts can read the screen size through
 * an object named injectedObject. A script alert whose message is the text true sets jsRunFinish,
 * and a script timeout clears it.
 */
package cn.quavobex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class LoadingWebView extends WebView {
	private static final String TAG = LoadingWebView.class.getName();

	private boolean jsRunFinish;

	public LoadingWebView(Context context) {
		super(context);
		init(context);
	}

	public LoadingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// All cookies held by the app's web views are cleared each time one of these views is
		// built, so pages start without a session.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeAllCookie();

		requestFocus();
		setSaveEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);

		ws.setSavePassword(false);
		ws.setSaveFormData(false);
		ws.setAppCacheEnabled(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setLoadWithOverviewMode(true);
		ws.setAllowFileAccess(true);
		ws.setDefaultTextEncodingName("UTF-8");
		this.setBackgroundColor(Color.TRANSPARENT);

		// Applies the current configuration at once, as if it had just changed.
		onConfigurationChanged(this.getResources().getConfiguration());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Every alert is confirmed at once and reported as handled, so no dialog shows;
				// only the message true changes the flag.
				if ("true".equals(message)) {
					jsRunFinish = true;
				}
				result.confirm();
				return true;
			}


			@Override
			public boolean onJsTimeout() {

				jsRunFinish = false;
				return super.onJsTimeout();
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}

		});
		addJavascriptInterface(new JsObject(), "injectedObject");
		this.setBackgroundColor(Color.TRANSPARENT);// 设置背景色
	}

	class JsObject {
		public boolean isLandscape() {
			// Landscape means wider than tall, so a square screen counts as portrait.
			int[] size = getDisplaySize(getContext());
			return (size[0] > size[1]);
		}
		
		public int getWidth(){
			int[] size = getDisplaySize(getContext());
			if(size!=null && size.length >= 2){
				return size[0];
			}else{
				return 0;
			}
		}
		
		public int getHeight(){
			int[] size = getDisplaySize(getContext());
			if(size!=null && size.length >= 2){
				return size[1];
			}else{
				return 0;
			}
		}
	}

	/**
	 * Width and height in pixels of the default display, in that order.
	 */
	public static int[] getDisplaySize(Context context) {
		int[] size = new int[2];
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		size[0] = display.getWidth();
		size[1] = display.getHeight();
		return size;
	}

	public interface OnConfigurationChange {
		void onConfigurationChanged(Configuration newConfig);
	}
}
