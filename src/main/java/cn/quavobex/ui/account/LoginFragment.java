/*
 * Shows the login form and signs the user in as either a Tourist or a Locator, chosen from the
 * inherited isTourist flag when the view is built. login() copies the typed code and password into
 * that user object and calls the service on its executor, with the button disabled until onFinally
 * enables it again. A tourist login reports back through the inherited data Intent with RESULT
 * true and PHONE, broadcasts AUTO_REFRESH and leaves. A locator login instead asks MainActivity to
 * rebind its UI. A successful registration result fills in the fields and logs in at once.
 */
package cn.quavobex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.quavobex.BackFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.ui.account.reset.ResetPassCodeFragment;

import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.utils.SharedPreferencesManager;

public class LoginFragment extends BackFragment implements View.OnClickListener {

	protected static final String TAG = "LoginFragment";
	private EditText userCodeEditText;
	private EditText passEditText;
	private View fragmentView;
	private Button btn_login;
	/**
	 * Created in initView; its class decides the result path in onPostExecute and the back
	 * behaviour in onBackPressed.
	 */
	private User user;
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		fragmentView = inflater.inflate(R.layout.login_layout, null);
		initTitle(fragmentView, "登录");

		if (isTourist) {
			user = new Tourist();
		} else {
			// A locator gets no back button here, which matches onBackPressed, where a locator
			// never reaches the parent's handling.
			fragmentView.findViewById(R.id.btn_title_layout_back).setVisibility(
					View.GONE);
			user = new Locator();
		}
		fragmentView.findViewById(R.id.btn_find_pass).setVisibility(
				View.VISIBLE);
		btn_login = (Button) fragmentView.findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		fragmentView.findViewById(R.id.btn_find_pass)
				.setOnClickListener(this);
		fragmentView.findViewById(R.id.btn_regist)
				.setOnClickListener(this);

		userCodeEditText = (EditText) this.fragmentView
				.findViewById(R.id.login_user_code);
		passEditText = (EditText) this.fragmentView
				.findViewById(R.id.login_pass);
		boolean autoLogin = SharedPreferencesManager
				.getInstance().getBoolean("AUTOLOGIN");
		// The fields are prefilled from the saved values only when the AUTOLOGIN flag reads false.
		if (!autoLogin) {
			String autoLoginUserCode = SharedPreferencesManager
					.getInstance().getString("AUTOLOGINUSERCODE");
			String autoLoginpass = SharedPreferencesManager
					.getInstance().getString("AUTOLOGINPASS");
			userCodeEditText.setText(autoLoginUserCode);
			passEditText.setText(autoLoginpass);
		}
		// This is the default result for whoever opened this screen: it is tagged with this
		// fragment's tag and carries RESULT false, which the tourist path later sets to true.
		data = new Intent();
		data.putExtra("REQUESTCODE", getTag());
		data.putExtra("RESULT", false);
		return fragmentView;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_login) {
			if (checkEditView()) {
				try {
					login();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		} else if (v.getId() == R.id.btn_find_pass) {
			addFragment(new ResetPassCodeFragment());
		} else if (v.getId() == R.id.btn_regist) {
			addFragment(new RegistFragment());
		}

	}

	private void login() throws NullServiceException, NullActivityException {
		// The button is disabled before the task is queued so that repeated taps cannot start a
		// second login, and onFinally turns it back on.
		btn_login.setEnabled(false);
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					// The inputs are copied into the user chosen in initView, and that object is
					// what getQuavobexService().login receives.
					user.setUsername(userCodeEditText.getText()
							.toString());
					user.setPassword(passEditText.getText()
							.toString());
					boolean autoLogin = SharedPreferencesManager
							.getInstance().getBoolean("AUTOLOGIN");
					if (!autoLogin) {
						SharedPreferencesManager
								.getInstance()
								.put("AUTOLOGINUSERCODE",
										user.getUsername());
						// Only the phone is kept; a password stored before is wiped.
						SharedPreferencesManager
								.getInstance().put(
										"AUTOLOGINPASS", "");
					}
					getQuavobexService().login(user);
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
							// A tourist fills in the result and goes back, so the opener gets
							// RESULT true and PHONE. Otherwise the cast assumes the host activity
							// is MainActivity.
							if (LoginFragment.this.user instanceof Tourist) {
								data.putExtra("RESULT", true);
								data.putExtra("PHONE",
										user.getUsername());
								try {
									getMyActivity().sendBroadcast(
											new Intent("AUTO_REFRESH"));
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
								simulateBackPressed();
							} else {
								Toast.makeText(getActivity(), "登录成功", 500)
										.show();
								
								MainActivity mainActivity = (MainActivity) getActivity();
								mainActivity.bindUI();
							}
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
					getMyActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// This is posted to the UI thread because Android views must only be
							// touched there.
							btn_login.setEnabled(true);

						}

					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private boolean checkEditView() {
		// The phone field is checked first, so when both are empty only the phone prompt shows and
		// false is returned.
		if (TextUtils.isEmpty(userCodeEditText.getText())) {
			Toast.makeText(getActivity(), "请输入手机号码！", 500).show();
		} else if (TextUtils.isEmpty(passEditText.getText())) {
			Toast.makeText(getActivity(), "请输入密码！", 500).show();
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onFragmentResult(Intent data) {
		super.onFragmentResult(data);
		// This acts only on a successful result from RegistFragment, where REQUESTCODE must equal
		// getTarget(getTag(), RegistFragment.class). The parameter data shadows the field of the
		// same name.
		if (data != null
				&& getTarget(getTag(), RegistFragment.class).equals(
						data.getStringExtra("REQUESTCODE"))
				&& data.getBooleanExtra("RESULT", false)) {
			EditText editText = (EditText) fragmentView.findViewById(R.id.login_user_code);
			editText.setText(data.getStringExtra("PHONE"));
			EditText passeditText = (EditText) fragmentView.findViewById(R.id.login_pass);
			passeditText.setText(data.getStringExtra("PASS"));
			try {
				// Login starts straight from the registered PHONE and PASS and does not go through
				// checkEditView.
				login();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onBackPressed() {
		// A tourist falls back to the parent's handling, while a locator gets false without it.
		return user instanceof Tourist?super.onBackPressed():false;
	}
}
