/*
 * Builds a password-change form for a signed-in user and submits it off the UI thread. The
 * inherited initView checks the login state first and throws before any field is wired if the user
 * is signed out. A click checks that all three fields are filled and that the new password matches
 * its confirmation, then queues modifyPwd on the service executor. A true result returns to the UI
 * thread to toast and close the screen, and errors go to alertErrorOrGoLogin.
 */
package cn.quavobex.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;

import com.dorladex.base.thread.AsyncRunnable;

public class ChangePassFragment extends LoginNeedFragment {

	private Button changepass_change;
	private EditText changepass_pass_confer;
	private EditText changepass_pass;
	private EditText changepass_old_pass;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		// This must run first: when the user is not logged in it throws UnLoginException, so
		// nothing below executes.
		super.initView(inflater, container, savedInstanceState);
		final View fragmentView = inflater.inflate(R.layout.changepass_layout,
				null);
		changepass_old_pass = (EditText) fragmentView
				.findViewById(R.id.changepass_old_pass);
		changepass_pass = (EditText) fragmentView
				.findViewById(R.id.changepass_pass);
		changepass_pass_confer = (EditText) fragmentView
				.findViewById(R.id.changepass_pass_confer);
		changepass_change = (Button) fragmentView
				.findViewById(R.id.changepass_change);
		changepass_change.setOnClickListener(this);

		initTitle(fragmentView, "修改密码");

		return fragmentView;
	}

	@Override
	public void onClick(View v) {
		if (R.id.changepass_change == v.getId()) {
			// The else that shows the empty-password toast pairs with this unbraced if, so any one
			// empty field, such as a blank confirmation, gives that toast and the match check is
			// skipped.
			if (!(TextUtils.isEmpty(changepass_pass.getText())
					|| TextUtils.isEmpty(changepass_old_pass.getText()) || TextUtils
						.isEmpty(changepass_pass_confer.getText())))
				if (changepass_pass.getText().toString()
						.equals(changepass_pass_confer.getText().toString())) {
					try {
						getQuavobexService().execute(new AsyncRunnable() {

							@Override
							public void run() {
								boolean result;
								try {
									// This runs on the executor's thread, and the texts are read
									// at this point, not at the moment the button was clicked.
									result = getQuavobexService().modifyPwd(
											changepass_old_pass.getText()
													.toString(),
											changepass_pass.getText()
													.toString());
									// A false result shows nothing and leaves the screen open.
									if (result) {
										getMyActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														showToast("修改成功！");
														backPressed();
													}
												});
									}
								} catch (NullServiceException e) {
									e.printStackTrace();
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(Exception e) {
								ChangePassFragment.this.alertErrorOrGoLogin(e);
							}
						});
					} catch (NullServiceException e) {
						e.printStackTrace();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				} else {
					showToast("两次密码输入不一致！");
				}
			else {
				showToast("密码为空!");
			}
		}
	}
}
