/*
 * Runs the first step of a password reset. The user enters a phone number or email, asks for a
 * verification code, then moves on with the code typed in. Each code request disables its label
 * and calls sendValidCode through the service's execute. On success it starts that channel's
 * NotifyHandler countdown, and on error it re-enables the label at once. The phone next button
 * hands the number and code to a new ResetPassFragment.
 */
package cn.quavobex.ui.account.reset;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.ui.frame.MainFragment;

import com.dorladex.base.thread.AsyncRunnable;

public class ResetPassCodeFragment extends BackFragment {

	private EditText find_pass_email_code;
	private TextView find_pass_email_number;
	private EditText find_pass_phone_code;
	private TextView find_pass_phone_number;
	private TextView find_pass_email_code_get;
	private TextView find_pass_phone_code_get;
	private Button find_pass_email_next;
	private Button find_pass_phone_next;	
	/**
	 * Each channel has its own countdown, so the phone and email timers run independently. The
	 * no-argument Handler constructor ties both to the looper of the thread that creates the
	 * fragment.
	 */
	NotifyHandler phoneNotifyHandler = new NotifyHandler();
	NotifyHandler emailNotifyHandler = new NotifyHandler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.reset_pass, null);
		initTitle(fragmentView, "重置密码");
		find_pass_phone_number = (TextView)fragmentView.findViewById(R.id.find_pass_phone_number);
		find_pass_phone_code_get = (TextView)fragmentView.findViewById(R.id.find_pass_phone_code_get);
		find_pass_phone_code = (EditText)fragmentView.findViewById(R.id.find_pass_phone_code);
		find_pass_phone_next = (Button)fragmentView.findViewById(R.id.find_pass_phone_next);
		find_pass_email_number = (TextView)fragmentView.findViewById(R.id.find_pass_email_number);
		find_pass_email_code_get = (TextView)fragmentView.findViewById(R.id.find_pass_email_code_get);
		find_pass_email_code = (EditText)fragmentView.findViewById(R.id.find_pass_email_code);
		find_pass_email_next = (Button)fragmentView.findViewById(R.id.find_pass_email_next);
		find_pass_phone_code_get.setOnClickListener(this);
		find_pass_email_code_get.setOnClickListener(this);
		find_pass_phone_next.setOnClickListener(this);
		find_pass_email_next.setOnClickListener(this);
		// setup() has to run before addTab because this TabHost is found by id rather than hosted
		// by a TabActivity. One tab is added, the phone one, with content tab1.
		TabHost mTabHost = (TabHost)fragmentView.findViewById(R.id.find_pass_tabs);
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(getMenuItem(0,"手机号码重置"))
				.setContent(R.id.tab1));
		return fragmentView;
	}
	/**
	 * Builds a tab indicator from the tab_item layout and sets its name text to textID.
	 */
	public View getMenuItem(int imgID, String textID) {
		LinearLayout ll = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.tab_item, null);
		TextView textView =   (TextView)ll.findViewById(R.id.name);
		textView.setText(textID);
		return ll;
	}
	@Override
	public void onClick(View v) {
		if (R.id.find_pass_phone_code_get == v.getId()) {
			try {
				// The phone number is only checked for being non-empty, unlike the email branch,
				// which also checks a pattern.
				if (TextUtils.isEmpty(find_pass_phone_number.getText())) {
					Toast.makeText(getActivity(), "请输入手机号码！", 500).show();
				} else {
					// Disabling before the request keeps repeated taps from sending several codes.
					// The label is enabled again in onError or when the countdown's message 2
					// arrives.
					find_pass_phone_code_get.setEnabled(false);
					getQuavobexService().execute(new AsyncRunnable() {
						
						@Override
						public void run() {
							try {
								String codeType = "2";
								// Both paths pass codeType "2". contactWay is "2" here and "1" in
								// the email branch.
								String contactWay = "2";
								String receiver = find_pass_phone_number.getText().toString();
								getQuavobexService().sendValidCode(codeType, contactWay, receiver, null);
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
									public void run() {
										// Resetting count lets a later request start again from
										// 120 after an earlier countdown has ended. The label is
										// attached here because the handler holds none until its
										// first use.
										phoneNotifyHandler.count = 120;
										phoneNotifyHandler.find_pass_code_get = find_pass_phone_code_get;
										// Message 1 shows 120 at once and then reschedules itself
										// each second.
										phoneNotifyHandler.sendMessage(phoneNotifyHandler.obtainMessage(1));
									}
								});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onError(final Exception e) {
							try {
								getMyActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// On failure the error text is shown and the label is
										// re-enabled at once, with no countdown.
										showToast(e.getMessage());
										find_pass_phone_code_get.setEnabled(true);
									}
								});
							} catch (NullActivityException e1) {
								e1.printStackTrace();
							}
						}
						
						@Override
						public void onFinally() {
							try {
								getMyActivity().runOnUiThread(new Runnable() {
									public void run() {
									}
								});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (NullServiceException e1) {
				e1.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		} else if (R.id.find_pass_email_code_get == v.getId()) {
			try {
				if ((TextUtils.isEmpty(find_pass_email_number.getText())) || 
						(!find_pass_email_number.getText().toString().matches("[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)"))) {
					Toast.makeText(getActivity(), "请输入有效的email！", 500).show();
				} else {
					find_pass_email_code_get.setEnabled(false);
					getQuavobexService().execute(new AsyncRunnable() {
						
						@Override
						public void run() {
							try {
								String codeType = "2";
								String contactWay = "1";
								String receiver = find_pass_email_number.getText().toString();
								getQuavobexService().sendValidCode(codeType, contactWay, receiver, null);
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
									public void run() {
										// Same restart as the phone branch, driving the email
										// label with its own handler.
										emailNotifyHandler.count = 120;
										emailNotifyHandler.find_pass_code_get = find_pass_email_code_get;
										emailNotifyHandler.sendMessage(emailNotifyHandler.obtainMessage(1));
									}
								});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onError(final Exception e) {
							try {
								getMyActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showToast(e.getMessage());
										find_pass_email_code_get.setEnabled(true);
									}
								});
							} catch (NullActivityException e1) {
								e1.printStackTrace();
							}
						}
						
						@Override
						public void onFinally() {
							try {
								getMyActivity().runOnUiThread(new Runnable() {
									public void run() {
									}
								});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (NullServiceException e1) {
				e1.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		} else if (R.id.find_pass_phone_next == v.getId()) {
			// Both fields only need to be non-empty here. The code is carried forward unchecked
			// and is sent with the new password by ResetPassFragment.
			if ((TextUtils.isEmpty(find_pass_phone_number.getText())) || 
				(TextUtils.isEmpty(find_pass_phone_code.getText()))) {
				showToast("手机或验证码不能为空！");
			} else {
				// The fragment tagged with MainFragment's simple name is looked up before
				// backPressed() runs. It is then passed to addFragment along with the new
				// ResetPassFragment.
				FragmentManager manager = getActivity().getSupportFragmentManager();
				Fragment fragment = manager.findFragmentByTag(MainFragment.class
						.getSimpleName());
				backPressed();
				ResetPassFragment resetPassFragment = new ResetPassFragment();
				resetPassFragment.setPhoneNo(find_pass_phone_number.getText().toString());
				resetPassFragment.setCode(find_pass_phone_code.getText().toString());
				addFragment(resetPassFragment, fragment);					
			}

		} else if (R.id.find_pass_email_next == v.getId()) {

		}
	}

}
