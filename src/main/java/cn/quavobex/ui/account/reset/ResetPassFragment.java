/*
 * Collects a new password twice and submits it with the phone number and code passed in from the
 * previous step. When the pair is non-empty and matching, sumit runs resetPwd through the
 * service's execute. Success shows a toast and goes back; errors go to alertErrorOrGoLogin.
 */
package cn.quavobex.ui.account.reset;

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

/**修改密码
 * 输入新密码和确认密码
 *
 */
public class ResetPassFragment extends BackFragment {
	private EditText reset_pass_layout_pass;
	private EditText reset_pass_layout_pass_confer;
	/**
	 * Both are filled in by the previous step through setPhoneNo and setCode, and stay null if
	 * those are never called.
	 */
	private String mPhoneNo;
	private String mCode;
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.reset_pass_layout, null);
		initTitle(fragmentView, "设置新密码");
		reset_pass_layout_pass = (EditText)fragmentView.findViewById(R.id.reset_pass_layout_pass);
		reset_pass_layout_pass_confer = (EditText)fragmentView.findViewById(R.id.reset_pass_layout_pass_confer);
		fragmentView.findViewById(R.id.reset_pass_layout_pass_change).setOnClickListener(this);
		return fragmentView;
	}
	@Override
	public void onClick(View v) {
		// An empty or mismatched pair is ignored without any message, so "abc" against "abd"
		// submits nothing.
		if (R.id.reset_pass_layout_pass_change == v.getId()) {
			try {
				if (!TextUtils.isEmpty(reset_pass_layout_pass.getText())
						&& reset_pass_layout_pass.getText().toString().equals(reset_pass_layout_pass_confer.getText().toString())) {
					sumit();
				}
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}
	private void sumit() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			
			@Override
			public void run() {
				try {
					// The password is read from the field when the task runs. The last argument is
					// "custom" when isTourist is set, otherwise "guide".
					getQuavobexService().resetPwd(mCode, mPhoneNo, reset_pass_layout_pass.getText().toString(), isTourist?"custom":"guide");
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onPostExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showToast("密码设置成功！");
							simulateBackPressed();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				// Failures are handed to alertErrorOrGoLogin with true instead of being shown
				// here.
				alertErrorOrGoLogin(e, true);
			}
		});
	}
	public void setPhoneNo(String phoneNo) {
		mPhoneNo = phoneNo;
	}
	public void setCode(String code) {
		mCode = code;
	}
}
