/*
 * Builds the about screen and routes taps on its five rows through one onClick, chosen by view id.
 * Two rows open a WebFragment on a server page, and one hands an update check to
 * ApkDownloadManager. One pushes FeedbackFragment, and one asks the application to show sharing.
 */
package cn.quavobex.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexApplication;
import cn.quavobex.QuavobexNao;
import cn.quavobex.ui.FeedbackFragment;
import cn.quavobex.ui.WebFragment;
import cn.quavobex.ui.loading.CheckUpdateDownloadRunnable;
import cn.quavobex.utils.ApkDownloadManager;
import cn.quavobex.utils.DownloadRunnable;

public class AboutFragment extends BackFragment {

	private static final String CALL_CENTER = "/quavobex/index/call_center.do";
	public static final String SERVICE_INFO = "/quavobex/index/service_info.do";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params from the XML are not applied
		// against container; initTitle then sets the header text on this view.
		View view = inflater.inflate(R.layout.about_layout, null);
		initTitle(view,"关于");
		// 本页面的内容
		view.findViewById(R.id.about_layout_call_center).setOnClickListener(this);
		view.findViewById(R.id.about_layout_service_info).setOnClickListener(this);
		view.findViewById(R.id.about_layout_check_update).setOnClickListener(this);
		view.findViewById(R.id.about_layout_feedback).setOnClickListener(this);
		view.findViewById(R.id.about_layout_share).setOnClickListener(this);
		return view;
	}


	@Override
	public void onClick(View v) {
		// Each branch compares the clicked id with one row; an id that matches none of them does
		// nothing.
		if (R.id.about_layout_call_center == v.getId()) {
			WebFragment webFragment = new WebFragment();
			webFragment.setTitle("客服中心");
			// Server pages are the shared prefix plus a relative path, so both entries follow
			// whatever host QuavobexNao.PREFIXURL names.
			webFragment.setUrl(QuavobexNao.PREFIXURL + CALL_CENTER);
			addFragment(webFragment);
		} else if (R.id.about_layout_service_info == v.getId()) {
			WebFragment webFragment = new WebFragment();
			webFragment.setTitle("服务协议");
			webFragment.setUrl(QuavobexNao.PREFIXURL + SERVICE_INFO);
			addFragment(webFragment);

		} else if (R.id.about_layout_check_update == v.getId()) {
			// 检测更新，引导更新
			ApkDownloadManager.getInstance().start(new ApkDownloadManager.DownloadRunnableCreater() {
				// Only the runnable creator is passed to start; the other four arguments are null.
				@Override
				public DownloadRunnable createDownloadRunnable() {
					// Built by the download manager when it needs it. The activity is passed, as
					// the update dialog shows on its window.
					return new CheckUpdateDownloadRunnable(getActivity());
				}
			}, null, null, null,null);

		} else if (R.id.about_layout_feedback == v.getId()) {
			FeedbackFragment feedbackFragment = new FeedbackFragment();
			addFragment(feedbackFragment);
		} else if (R.id.about_layout_share == v.getId()) {
			// Sharing is handed to the application singleton, so this row pushes no fragment,
			// unlike the other four.
			QuavobexApplication application = QuavobexApplication.getInstance();
			application.showShare();
		}
	}

}
