/*
 * A titled screen that shows one web page in a LoadingWebView. setTitle and setUrl only store
 * their values, so both must be called before initView, which sets the title and starts loading
 * the URL.
 */
package cn.quavobex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.view.LoadingWebView;

public class WebFragment extends BackFragment {

	private String mTitle;
	private String mUrl;
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.web_layout, null);
		initTitle(fragmentView, mTitle);
		LoadingWebView web_layout_webview = (LoadingWebView)fragmentView.findViewById(R.id.web_layout_webview);
		// Loading starts every time the view is built, so a URL set afterwards has no effect until
		// the view is built again.
		web_layout_webview.loadUrl(mUrl);
		return fragmentView;
	}
	
	public void setTitle(String title){
		this.mTitle = title;
	}
	
	public void setUrl(String url){
		this.mUrl = url;
	}

}
