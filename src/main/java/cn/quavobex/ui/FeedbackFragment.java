/*
 * Collects feedback text and submits it through the service as a background task. initView shows
 * the title-bar submit button and routes its taps to onClick, which rejects empty text, disables
 * the button, and queues feedbackAdd. After success the user is thanked and the fragment goes
 * back; onFinally re-enables the button whether the call worked or failed.
 */
package cn.quavobex.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;

import com.dorladex.base.thread.AsyncRunnable;

/**
 * 意见反馈
 */
public class FeedbackFragment extends BackFragment {
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container,savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.feedback_layout, null);
		initTitle(fragmentView,"意见反馈");
		title_layout_submit = fragmentView.findViewById(R.id.title_layout_submit);
		title_layout_submit.setOnClickListener(this);
		title_layout_submit.setVisibility(View.VISIBLE);
		feedback_layout_description=(EditText) fragmentView.findViewById(R.id.feedback_layout_description);
		return fragmentView;
	}
	private View title_layout_submit;
	
	private EditText feedback_layout_description;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_layout_submit) {
			// TextUtils.isEmpty is true only for null or zero-length text, so whitespace-only
			// feedback is still sent.
			if(TextUtils.isEmpty(feedback_layout_description.getText())){
				showToast("请输入意见或建议！");
			}else{
				// Disabled before the task is queued, so repeated taps cannot send the same text
				// twice while it runs.
				title_layout_submit.setEnabled(false);
				try {
					getQuavobexService().execute(new AsyncRunnable(){

						@Override
						public void run() {
							try {
								// The text is read when run executes, not when the button was
								// tapped.
								getQuavobexService().feedbackAdd(feedback_layout_description.getText().toString());
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onPostExecute() {
							try {
								// The thank-you toast and backPressed touch the UI, so they are
								// posted with runOnUiThread.
								getMyActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										showToast("感谢您的宝贵意见和建议！");
										backPressed();
									}
								});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onError(Exception e) {
							alertErrorOrGoLogin(e);
						}

						@Override
						public void onFinally() {
							try {
								getMyActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										title_layout_submit.setEnabled(true);
									}
								});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
