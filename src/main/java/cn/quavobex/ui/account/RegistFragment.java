/*
 * Runs a phone-number registration screen that signs up either a tourist or a local user,
 * depending on the inherited isTourist flag. The user picks a country, which fills in the area
 * code, then requests an SMS code, types the password twice and accepts the service agreement
 * before submitting. Network calls go through the service's execute with AsyncRunnable callbacks,
 * and each UI change from those callbacks is posted back with runOnUiThread. After a code request
 * succeeds, the handler at the bottom runs a once-per-second countdown on the code button. After a
 * successful registration, the phone and password are handed back in a result Intent and the
 * screen closes itself with a simulated back press.
 */
package cn.quavobex.ui.account;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavobex.BackFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.QuavobexService;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Country;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.ui.WebFragment;
import cn.quavobex.ui.locatorinfo.CountrySelectFragment;

import com.dorladex.base.thread.AsyncRunnable;

import java.util.List;

/**
 * 用户注册
 */
public class RegistFragment extends BackFragment implements View.OnClickListener {

    protected static final String TAG = RegistFragment.class.getSimpleName();
    private TextView areaCodeEditText;
    private EditText phoneEditText;
    private EditText phoneCodeEditText;
    private EditText passEditText;
    private EditText passConferEditText;
    private Button btn_regist_toregist;
    private TextView regist_layout_select_country_nameZh;
    private Button regist_check_phone_code;
    /**
     * Registration payload. Its concrete type is fixed in initView, and its fields are filled only
     * just before registUser is called.
     */
    private User user;
    /**
     * Seconds left in the resend countdown. It is reset to 120 each time a code request succeeds
     * and decremented by the handler, so the button shows 120 down to 1 before it is re-enabled.
     */
    int count = 120;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException,
            NullActivityException, UnLoginException, BussinessException {

        super.initView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.regist_layout, null);
        // The user type is chosen once per view creation, so the same fragment can register either
        // role, and the title shows which one.
        if (isTourist) {
            initTitle(fragmentView, "【游客】注册");
            user = new Tourist();
        } else {
            initTitle(fragmentView, "【当地人】注册");
            user = new Locator();
        }
        // 绑定点击事件
        fragmentView.findViewById(R.id.regist_layout_select_country).setOnClickListener(this);

        // Shows the chosen country's name and is filled only in onFragmentResult.
        regist_layout_select_country_nameZh = (TextView) fragmentView.findViewById(R.id.regist_layout_select_country_nameZh);

        // The area code is a TextView rather than an EditText, so only the country picker result
        // sets it.
        areaCodeEditText = (TextView) fragmentView.findViewById(R.id.regist_area_edittext);
        phoneEditText = (EditText) fragmentView.findViewById(R.id.regist_phone_edittext);
        phoneCodeEditText = (EditText) fragmentView.findViewById(R.id.regist_phone_code);
        passEditText = (EditText) fragmentView.findViewById(R.id.regist_pass);
        passConferEditText = (EditText) fragmentView.findViewById(R.id.regist_pass_confer);
        regist_check_phone_code = (Button) fragmentView.findViewById(R.id.regist_check_phone_code);
        CheckBox regist_agree_confer = (CheckBox) fragmentView.findViewById(R.id.regist_agree_confer);

        TextView about_layout_service_info = (TextView) fragmentView.findViewById(R.id.about_layout_service_info);
        about_layout_service_info.setOnClickListener(this);
        about_layout_service_info.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线

        // Submitting is allowed only while the agreement box is checked, and unchecking it also
        // warns the user. btn_regist_toregist is assigned further down, but this listener can fire
        // only after initView returns, so the field is set by then.
        regist_agree_confer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_regist_toregist.setEnabled(true);
                } else {
                    showToast("未勾选协议！");
                    btn_regist_toregist.setEnabled(false);
                }
            }
        });

        regist_check_phone_code.setOnClickListener(this);

        btn_regist_toregist = (Button) fragmentView.findViewById(R.id.btn_regist_toregist);
        btn_regist_toregist.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // Four clickable views share this listener and are told apart by view id.
        if (R.id.regist_layout_select_country == v.getId()) {

            try {
                selectCountry();
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }

        } else if (R.id.btn_regist_toregist == v.getId()) {// 提交注册信息
            // Validation runs on the UI thread before any background work, so nothing is sent when
            // a field is empty or the passwords differ.
            if (checkEditView()) {
                ((MainActivity) getActivity()).getQuavobexService().execute(new AsyncRunnable() {

                    @Override
                    public void run() {
                        try {
                            // The form is read inside the background run, just before the call.
                            // The password comes from the confirmation field, which checkEditView
                            // has already required to equal the first entry.
                            user.setAreaCode(areaCodeEditText.getText().toString());
                            user.setUsername(phoneEditText.getText().toString());
                            user.setCheckPhoneCode(phoneCodeEditText.getText().toString());
                            user.setPassword(passConferEditText.getText().toString());
                            getQuavobexService().registUser(user);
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
                                    // data is a field not declared in this class. REQUESTCODE is
                                    // set to this fragment's tag so the receiver can tell whose
                                    // result it is, followed by RESULT true and the phone and
                                    // password just registered.
                                    data = new Intent();
                                    data.putExtra("REQUESTCODE", getTag());
                                    // 触发回调事件
                                    data.putExtra("RESULT", true);
                                    data.putExtra("PHONE", user.getUsername());
                                    data.putExtra("PASS", user.getPassword());
                                    simulateBackPressed();
                                }
                            });
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Failures of registUser are passed to the inherited alertErrorOrGoLogin.
                        alertErrorOrGoLogin(e);
                    }
                });
            }
        } else if (R.id.regist_check_phone_code == v.getId()) {

            try {
                // The button is disabled before the request starts so repeated taps cannot send
                // several codes. It is enabled again either in onError or when the countdown
                // reaches zero.
                regist_check_phone_code.setEnabled(false);
                getQuavobexService().execute(new AsyncRunnable() {

                    @Override
                    public void run() {
                        try {
                            // The phone and area code are passed as they stand, since this branch
                            // does not check them for emptiness first.
                            getQuavobexService().sendValidCode("3", "2", phoneEditText.getText().toString(), areaCodeEditText.getText().toString());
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
                                    // Resetting count before the first tick makes every successful
                                    // request restart the full countdown.
                                    count = 120;
                                    handler.sendMessage(handler.obtainMessage(1));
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
                                    // On failure the exception message is shown and the button is
                                    // released at once, because no countdown was started.
                                    showToast(e.getMessage());
                                    regist_check_phone_code.setEnabled(true);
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

                                @Override
                                public void run() {
                                }
                            });
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (NullServiceException e1) {
                e1.printStackTrace();
            } catch (NullActivityException e1) {
                e1.printStackTrace();
            }

        } else if (R.id.about_layout_service_info == v.getId()) {

            WebFragment webFragment = new WebFragment();
            webFragment.setTitle("服务协议");
            // The agreement page URL is the service prefix followed by a fixed path.
            webFragment.setUrl(new StringBuilder().append(QuavobexNao.PREFIXURL).append("/quavobex/index/service_info.do").toString());
            addFragment(webFragment);
        }
    }

    /**
     * Opens the country picker. When the service's cached list has entries it is used directly;
     * when it is empty, findCountrise runs in the background and the picker opens with whatever
     * list onPostExecute receives.
     */
    private void selectCountry() throws NullServiceException, NullActivityException {
        List<Country> countries = getQuavobexService().getCountries();
        if (countries.size() == 0) {
            try {
                getQuavobexService().execute(new AsyncRunnable() {

                    @Override
                    public void run() {
                        try {
                            getQuavobexService().findCountrise();
                        } catch (NullServiceException e) {
                            e.printStackTrace();
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostExecute(final Object result) {
                        try {
                            // 此处如果更新UI，必须在此线程中执行
                            getMyActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CountrySelectFragment countrySelectFragment = new CountrySelectFragment();
                                    // result is cast unchecked to List<Country> before being
                                    // handed to the picker.
                                    countrySelectFragment.setCountries((List<Country>) result);
                                    addFragment(countrySelectFragment);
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
        } else {
            // With a non-empty cached list the picker opens synchronously on the click, with no
            // network call.
            CountrySelectFragment countrySelectFragment = new CountrySelectFragment();
            countrySelectFragment.setCountries(countries);
            addFragment(countrySelectFragment);
        }
    }

    @Override
    public void onFragmentResult(Intent data) {
        // A null Intent is ignored, for example when a screen closes without setting a result.
        if (data == null) {
            return;
        }
        // Only results from the country picker are acted on. The request code must match what
        // getTarget builds from this fragment's tag and the picker class, and RESULT must be true,
        // so any other result is ignored.
        if (getTarget(getTag(), CountrySelectFragment.class).equals(data.getStringExtra("REQUESTCODE"))) {
            if (data.getBooleanExtra("RESULT", false)) {// 国家选择成功
                // Fills both the area code and the displayed Chinese country name from the
                // picker's extras.
                areaCodeEditText.setText(data.getStringExtra("COUNTRY_CODE"));
                regist_layout_select_country_nameZh.setText(data.getStringExtra("COUNTRY_NAMEZH"));
            }
        }
    }

    /**
     * 判断输入信息是否为空 密码一致性输入
     */
    private boolean checkEditView() {
        // The fields are checked in a fixed order, and the first failure shows a toast and stops.
        // For example, with an empty phone and mismatched passwords, only "请输入手机号码！" is shown.
        if (TextUtils.isEmpty(phoneEditText.getText())) {
            Toast.makeText(getActivity(), "请输入手机号码！", 500).show();
            return false;
        } else if (TextUtils.isEmpty(phoneCodeEditText.getText())) {
            Toast.makeText(getActivity(), "请输入手机验证码！", 500).show();
            return false;
        } else if (TextUtils.isEmpty(passEditText.getText())) {
            Toast.makeText(getActivity(), "请输入密码！", 500).show();
            return false;
        } else if (TextUtils.isEmpty(passConferEditText.getText())) {
            Toast.makeText(getActivity(), "请输入确认密码！", 500).show();
            return false;
        } else if (!passEditText.getText().toString().equals(passConferEditText.getText().toString())) {
            Toast.makeText(getActivity(), "两次输入的密码不一致！", 500).show();
            return false;
        } else {
            // Passing all checks also re-enables the submit button.
            btn_regist_toregist.setEnabled(true);
        }
        return true;
    }

    /**
     * Runs the resend countdown on the looper of the thread that constructs this fragment. Message
     * 1 is a tick and message 2 ends the countdown.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 重发倒计时
                if (count > 0) {
                    // Each tick schedules the next one a second later, shows the current count,
                    // then decrements it. Starting from 120, the button shows 120, 119, down to 1;
                    // on the tick where count is 0, message 2 is sent instead, so the button
                    // unlocks about 120 seconds after the first tick.
                    handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
                    regist_check_phone_code.setText(count + "");
                    count--;
                } else {
                    handler.sendMessage(handler.obtainMessage(2));
                }
            } else if (msg.what == 2) {
                // Ending the countdown restores the button's label and lets the user request a new
                // code.
                regist_check_phone_code.setEnabled(true);
                regist_check_phone_code.setText("获取验证码");
            }
        }
    };
}
