/*
 * Shows and edits the current user's profile: nickname, avatar, sex, birthday, languages,
 * education, occupation and city, plus identity, service range and service tags for a Locator.
 * initView wires the views, fills labels from cached dictionary codes, fills the inputs from the
 * user, then calls loadBaseInfo. loadBaseInfo queues background tasks that reload the profile and
 * fetch dictionaries; when the area-list task ends, the labels are refreshed, the selection popups
 * are built and submit is enabled. Each popup writes its chosen code into the shared `user` field
 * when it is dismissed. Submitting copies the nickname and service range onto the service's
 * current user, saves it, broadcasts "AUTO_REFRESH" and moves the parent MyInfoFragment to its
 * next page.
 */
package cn.quavobex.ui.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Dictionary;
import cn.quavobex.model.Locator;
import cn.quavobex.model.User;
import cn.quavobex.ui.pop.DictionaryCheckPopupWindow;
import cn.quavobex.ui.pop.DictionaryPopupWindow;
import cn.quavobex.ui.pop.DictionaryRecursionPopupWindow;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.thread.AsyncRunnable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资料
 *
 */
public class BaseInfoFragment extends BackRadioFragment {
    /**
     * Submit button. It starts disabled and is enabled when the area-list task ends or an avatar
     * upload finishes; onUploadImageStart disables it again.
     */
    private View title_layout_submit;
    // 昵称
    private EditText baseinfo_nickname;
    // 头像
    private UploadImageView baseinfo_headPortrait;
    // 性别
    private RadioGroup baseinfo_sex;
    // 生日
    private TextView baseinfo_birthday;

    /**
     * Anchor view that the dictionary popups open against.
     */
    private View my_info_popwindow_where;

    // 这个是指的事我们ServiceTags来的，并非是serviceTag
    private TextView baseinfo_serviceLable;
    /**
     * Each label below shows a dictionary node name, and its view tag holds the current selection.
     * The popup dismiss listeners cast that tag to a Dictionary, except the city tag, which is
     * read through toString, and the service-tag tag, which is read as a String.
     */
    private EditText baseinfo_serviceRange;
    private TextView baseinfo_identity;
    private TextView baseinfo_areas;
    private TextView baseinfo_firstLanguage;
    private TextView baseinfo_otherLanguage;
    private TextView baseinfo_education;
    private TextView baseinfo_occupation;

    /**
     * Profile being edited. It is replaced from getCurrentUser in initUserByDictionary and in
     * loadBaseInfo's onPreExecute. The popup, sex and upload listeners write into whatever object
     * it holds at that moment.
     */
    private User user;

    /**
     * Uses the pattern "yyyy-MM-dd", both to show the birthday and to parse it back in onClick. It
     * is created in initView, before initViewByUser first uses it.
     */
    private SimpleDateFormat simpleDateFormat;

    /**
     * Stays null until initPopupWindows runs, so the service-tag click listener does nothing
     * before the area-list task has finished.
     */
    private DictionaryCheckPopupWindow serviceLablePopupWindow;

    public static final String LABEL_FIRST_LANGUAGE = "第一语种";
    public static final String LABEL_OTHER_LANGUAGE = "其他语种";

    /**
     * Turns the codes stored on the current user into display names. The city goes through
     * getNodenameBySeqCode against the area tree, and each other field is looked up with
     * findDictionaryByCode. A code with no matching dictionary sets the label to null, which
     * clears any earlier text. If there is no current user, every label is left as it was.
     */
    private void initUserByDictionary() throws NullServiceException,
            NullActivityException {
        user = this.getQuavobexService().getCurrentUser();
        if (user != null) {
            JSONArray areaDictionary = getQuavobexService().getAreaDictionary();
            baseinfo_areas.setText(getNodenameBySeqCode(areaDictionary,
                    user.getCity()));
            Dictionary dictionary = getQuavobexDao().findDictionaryByCode(
                    user.getFirstLanguage());
            baseinfo_firstLanguage.setText(dictionary == null ? null : dictionary
                    .getNodeName());
            dictionary = getQuavobexDao().findDictionaryByCode(
                    user.getOtherLanguage());
            baseinfo_otherLanguage.setText(dictionary == null ? null : dictionary
                    .getNodeName());
            dictionary = getQuavobexDao().findDictionaryByCode(
                    user.getEducation());
            baseinfo_education.setText(dictionary == null ? null : dictionary
                    .getNodeName());
            dictionary = getQuavobexDao().findDictionaryByCode(
                    user.getOccupation());
            baseinfo_occupation.setText(dictionary == null ? null : dictionary
                    .getNodeName());
            // Identity and service tags exist only on a Locator, so plain users skip them.
            if (user instanceof Locator) {
                Locator locator = (Locator) user;
                baseinfo_serviceLable.setText(getQuavobexDao()
                        .findServiceTagsDictionary(locator.getServiceLable()));
                dictionary = getQuavobexDao().findDictionaryByCode(
                        locator.getIdentity());
                baseinfo_identity.setText(dictionary == null ? null : dictionary.getNodeName());
            }
        }
    }

    /**
     * Builds one popup per dictionary-backed field from the DAO's lists. Every single-select
     * listener reads the tag of its label on dismiss and copies that entry's seq code into `user`.
     * A null tag leaves the user unchanged. Running this again creates new popup objects and
     * replaces serviceLablePopupWindow.
     */
    private void initPopupWindows() throws NullActivityException,
            NullServiceException {
        // 身份
        List<Dictionary> identifys = getQuavobexDao().findDictionaries("Identify","9", "005");
        DictionaryPopupWindow identifyPopupWindow = new DictionaryPopupWindow(
                this, my_info_popwindow_where, baseinfo_identity, identifys);
        // Stores the chosen identity's seq code on the user as a Locator.
        identifyPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Dictionary dictionary = (Dictionary) baseinfo_identity.getTag();
                if (dictionary != null) {
                    Locator locator = (Locator) user;
                    locator.setIdentity(dictionary.getSeqCode());
                }
            }
        });

        // 第一语种
        List<Dictionary> languages = getQuavobexDao().findDictionaries("Language", "9","002");
        // The first-language and other-language popups share the same `languages` list but write
        // to separate user fields.
        DictionaryPopupWindow firstLanguagePopupWindow = new DictionaryPopupWindow(
                this, my_info_popwindow_where, baseinfo_firstLanguage,
                languages);
        firstLanguagePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Dictionary dictionary = (Dictionary) baseinfo_firstLanguage
                        .getTag();
                if (dictionary != null) {
                    user.setFirstLanguage(dictionary.getSeqCode());
                }
            }
        });

        // 其他语种
        DictionaryPopupWindow otherLanguagePopupWindow = new DictionaryPopupWindow(
                this, my_info_popwindow_where, baseinfo_otherLanguage,
                languages);
        otherLanguagePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Dictionary otherLanguage = (Dictionary) baseinfo_otherLanguage
                        .getTag();
                if (otherLanguage != null) {
                    user.setOtherLanguage(otherLanguage.getSeqCode());
                }
            }
        });

        // 学历
        List<Dictionary> educations = getQuavobexDao().findDictionaries("Edu", "9","003");
        DictionaryPopupWindow educationPopupWindow = new DictionaryPopupWindow(
                this, my_info_popwindow_where, baseinfo_education, educations);
        educationPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Dictionary dictionary = (Dictionary) baseinfo_education.getTag();
                if (dictionary != null) {
                    user.setEducation(dictionary.getSeqCode());
                }
            }
        });

        // 职业
        List<Dictionary> occupations = getQuavobexDao().findDictionaries("Profession","9", "004");
        DictionaryPopupWindow occupationPopupWindow = new DictionaryPopupWindow(
                this, my_info_popwindow_where, baseinfo_occupation,
                occupations);
        occupationPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Dictionary dictionary = (Dictionary) baseinfo_occupation
                        .getTag();
                if (dictionary != null) {
                    user.setOccupation(dictionary.getSeqCode());
                }
            }
        });

        // 服务标签
        List<Dictionary> serviceLables = getQuavobexDao().findDictionaries(
                "ServiceTags", "9", "001");
        // Multi-select popup. It is kept in a field so the label's click listener can reopen it
        // with the current selection.
        serviceLablePopupWindow = new DictionaryCheckPopupWindow(this,
                baseinfo_serviceLable,
                serviceLables);
        // The tag here is a String, the form onClick splits on ",". It is stored only when the
        // user is a Locator.
        serviceLablePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                String serviceLable = (String) baseinfo_serviceLable.getTag();
                if (serviceLable != null && user instanceof Locator) {
                    Locator locator = (Locator) user;
                    locator.setServiceLable(serviceLable);
                }
            }
        });

        // 服务城市
        DictionaryRecursionPopupWindow dictionaryRecursionPopupWindow = new DictionaryRecursionPopupWindow(
                this, my_info_popwindow_where, baseinfo_areas);
        // Unlike the other listeners, this one always writes the city. A null tag sets the city to
        // null, and any other tag is stored as its toString value.
        dictionaryRecursionPopupWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        user.setCity(baseinfo_areas.getTag() == null ? null
                                : baseinfo_areas.getTag().toString());
                    }
                });
    }

    /**
     * Copies the user's values into the input widgets. A null user leaves everything untouched.
     */
    private void initViewByUser() {
        if (user != null) {
            // 昵称
            baseinfo_nickname.setText(user.getNickname());
            if (user instanceof Locator) {
                Locator locator = (Locator) user;
                // 服务范围
                baseinfo_serviceRange.setText(locator.getServiceRange());
            }
            // 头像
            imageLoader.displayImage(
                    QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="
                            + user.getSmallHeadPortrait(),
                    baseinfo_headPortrait, optionsHead);
            // 性别
            baseinfo_sex.check(user.getSex());
            int checkedRadioButtonId = baseinfo_sex.getCheckedRadioButtonId();
            RadioButton checkedRadioButton = (RadioButton) baseinfo_sex
                    .getChildAt(checkedRadioButtonId);
            checkedRadioButton.setChecked(true);
            // 生日
            try {
                // An empty birthday shows today's date. Otherwise the value is parsed and
                // formatted again, which normalises it: "1990-1-5" becomes "1990-01-05", and
                // "1990-01-05 08:00:00" also becomes "1990-01-05", because parse ignores trailing
                // text. If parsing fails, the label keeps its previous text.
                baseinfo_birthday
                        .setText(TextUtils.isEmpty(user.getBirthday()) ? simpleDateFormat
                                .format(new Date())
                                : simpleDateFormat.format(simpleDateFormat
                                .parse(user.getBirthday())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通过Seqcode获取区域信息
     */
    public static String getNodenameBySeqCode(JSONArray areaDictionary,
                                              String seqCode) {
        // Seq codes are hierarchical in 3-character groups. The method looks up each longer prefix
        // one level down the tree and joins the node names. For "110105" there are 2 levels: "110"
        // is matched at the top, then "110105" among its children, giving " <top> <child>" with a
        // leading space. Any characters past the last full group are ignored.
        String nodename = seqCode;
        try {
            // A null or empty code is returned as it is. A JSONException also returns the input
            // code, because nodename is only reassigned after the loop.
            if (!TextUtils.isEmpty(seqCode)) {
                int number = seqCode.length() / 3;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < number; i++) {
                    String seq = seqCode.substring(0, 3 * (i + 1));

                    // The loop stops scanning once areaDictionary becomes null, that is, after a
                    // matched node with no "children". If a prefix matches nothing, the same level
                    // is searched again with the next, longer prefix.
                    for (int j = 0; areaDictionary != null
                            && j < areaDictionary.length(); j++) {

                        // get returns an Object, so a SEQ_CODE held as a number would not equal
                        // the String prefix and would not match.
                        if (areaDictionary.getJSONObject(j).get("SEQ_CODE")
                                .equals(seq)) {
                            JSONObject jsonObject = areaDictionary
                                    .getJSONObject(j);
                            areaDictionary = jsonObject
                                    .has("children") ? jsonObject
                                    .getJSONArray("children")
                                    : null;
                            buffer.append(" "
                                    + jsonObject.getString("NODE_NAME"));
                            break;
                        }
                    }
                }

                // No matched level at all returns null, not the raw code.
                if (buffer.length() > 0) {
                    nodename = buffer.toString();
                } else {
                    nodename = null;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nodename;
    }

    /**
     * Builds the view in a fixed order: find the widgets, attach the listeners, hide the
     * Locator-only rows for tourists, fill from cached data, then start the background refresh.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) throws NullServiceException,
            NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);
        LinearLayout base_info_layout = (LinearLayout) inflater.inflate(
                R.layout.base_info_layout, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        base_info_layout.setLayoutParams(layoutParams);

        // 弹出窗口的位置
        my_info_popwindow_where = base_info_layout
                .findViewById(R.id.my_info_popwindow_where);

        // 提交
        title_layout_submit = base_info_layout
                .findViewById(R.id.title_layout_submit);
        // Clicks land in onClick, which routes on the view id.
        title_layout_submit.setOnClickListener(this);
        title_layout_submit.setVisibility(View.VISIBLE);
        // 在成功后启动
        title_layout_submit.setEnabled(false);

        // 昵称
        baseinfo_nickname = (EditText) base_info_layout
                .findViewById(R.id.baseinfo_nickname);

        // 头像
        baseinfo_headPortrait = (UploadImageView) base_info_layout
                .findViewById(R.id.baseinfo_headPortrait);
        baseinfo_headPortrait.setCropImage("1x1");
        // Upload callbacks. The start callback disables the image and the submit button. Finish
        // re-enables both, and a successful upload stores the new URL and reloads the thumbnail.
        // The finish, success and failure callbacks post their view work to the UI thread through
        // getMyActivity.
        baseinfo_headPortrait
                .setOnUploadListener(new UploadImageView.OnUploadListener() {

                    @Override
                    public void onUploadImageFinish(final ImageView imageView) {
                        try {
                            getMyActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    imageView.setEnabled(true);
                                    title_layout_submit.setEnabled(true);
                                }
                            });
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUploadImageStart(ImageView imageView) {
                        imageView.setEnabled(false);
                        title_layout_submit.setEnabled(false);
                    }

                    @Override
                    public void onUploadImage(final ImageView imageView,
                                              final String url) {
                        try {
                            getMyActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The returned url becomes the head portrait, and the
                                    // thumbnail is then fetched using getSmallHeadPortrait.
                                    user.setHeadPortrait(url);
                                    imageLoader
                                            .displayImage(
                                                    QuavobexNao.PREFIXURL
                                                            + "/quavobex/otherApi/downloadfile.do?attachCode="
                                                            + user.getSmallHeadPortrait(),
                                                    imageView, optionsHead);
                                }
                            });
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onUploadImageFailed() {
                        try {
                            getMyActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // 图片上传失败
                                    showToast("上传失败！");
                                }
                            });
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public BaseFragment getBaseFragment() {

                        // Gives the upload view this fragment to work with.
                        return BaseInfoFragment.this;
                    }
                });
        // 性别
        baseinfo_sex = (RadioGroup) base_info_layout
                .findViewById(R.id.baseinfo_sex);
        // Maps the radio buttons onto the user's sex codes: man 0, woman 1, other 2. Any other id
        // leaves the value unchanged.
        baseinfo_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.mybaseinfo_man == checkedId) {
                    user.setSex(0);
                } else if (R.id.mybaseinfo_woman == checkedId) {
                    user.setSex(1);
                } else if (R.id.mybaseinfo_other == checkedId) {
                    user.setSex(2);
                }
            }
        });

        // 生日
        baseinfo_birthday = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_birthday);
        baseinfo_birthday.setOnClickListener(this);
        // 第一语言
        baseinfo_firstLanguage = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_firstLanguage);
        // 其他语言
        baseinfo_otherLanguage = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_otherLanguage);
        // 学历
        baseinfo_education = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_education);
        // 身份
        baseinfo_identity = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_identity);

        // 职业
        baseinfo_occupation = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_occupation);
        // 城市
        baseinfo_areas = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_areas);
        // 可服务区域
        baseinfo_serviceRange = (EditText) base_info_layout
                .findViewById(R.id.baseinfo_serviceRange);
        // 服务标签
        baseinfo_serviceLable = (TextView) base_info_layout
                .findViewById(R.id.baseinfo_serviceLable);
        // Splits the Locator's comma-separated service tags into a list, for example "a,b" gives
        // ["a","b"], and opens the multi-select popup with those entries preselected.
        baseinfo_serviceLable.setOnClickListener(new View.OnClickListener() {
            // 放置的标签能够进行多次的点击
            @Override
            public void onClick(View v) {
                if (serviceLablePopupWindow != null) {
                    Locator locator = user == null ? null : (Locator) user;
                    ArrayList<String> tags = new ArrayList<String>();
                    if (locator != null && locator.getServiceLable() != null) {
                        String[] strings = locator.getServiceLable().split(",");
                        for (int i = 0; i < strings.length; i++) {
                            tags.add(strings[i]);
                        }
                    }
                    serviceLablePopupWindow.showAsDropDown(
                            my_info_popwindow_where, tags);
                }
            }
        });

        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Tourists do not see the identity, service-range and service-tag rows; loadBaseInfo also
        // skips fetching those two dictionaries for them.
        if (isTourist) {
            base_info_layout.findViewById(R.id.baseinfo_identity_layout)
                    .setVisibility(View.GONE);
            base_info_layout
                    .findViewById(R.id.layout_baseinfo_serviceRange)
                    .setVisibility(View.GONE);
            base_info_layout
                    .findViewById(R.id.layout_baseinfo_serviceLable)
                    .setVisibility(View.GONE);
        }
        // Labels come from cached codes before the inputs are filled, and the background refresh
        // starts last. The service exceptions are only logged, so the layout is still returned.
        try {
            initUserByDictionary();
            initViewByUser();
            loadBaseInfo();
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
        return base_info_layout;
    }

    /**
     * Queues independent AsyncRunnables on the service. The first reloads the base info and, in
     * onPreExecute, re-reads the current user on the UI thread; a null user closes the page with
     * backPressed, otherwise the inputs are refilled. The dictionary tasks discard their results
     * here. The area-list task's onFinally rebuilds the labels and popups.
     */
    protected void loadBaseInfo() throws NullServiceException,
            NullActivityException {
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().loadBaseInfo();
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPreExecute() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                user = getQuavobexService().getCurrentUser();

                                if (user == null) {
                                    backPressed();
                                } else {
                                    initViewByUser();
                                }

                            } catch (NullServiceException e) {
                                e.printStackTrace();
                            } catch (NullActivityException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (NullActivityException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                // Errors from the profile reload go to alertErrorOrGoLogin with the flag true.
                alertErrorOrGoLogin(exception, true);
            }
        });
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().getDictionary(null, "Language");
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().getDictionary(null, "Edu");
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().getDictionary(null, "Profession");
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });
        // The ServiceTags and Identify dictionaries are fetched only for non-tourists, matching
        // the rows hidden in initView.
        if (!isTourist) {

            getQuavobexService().execute(new AsyncRunnable() {
                @Override
                public void run() {
                    try {
                        getQuavobexService().getDictionary(null, "ServiceTags");
                    } catch (NullServiceException e) {
                        e.printStackTrace();
                    } catch (NullActivityException e) {
                        e.printStackTrace();
                    }
                }
            });
            getQuavobexService().execute(new AsyncRunnable() {
                @Override
                public void run() {
                    try {
                        getQuavobexService().getDictionary(null, "Identify");
                    } catch (NullServiceException e) {
                        e.printStackTrace();
                    } catch (NullActivityException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().getAreaList();
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            // On the UI thread, the labels are recomputed from the fresh data and the popups are
            // built from the DAO lists.
            @Override
            public void onFinally() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                initUserByDictionary();
                                initPopupWindows();
                            } catch (NullServiceException e) {
                                e.printStackTrace();
                            } catch (NullActivityException e) {
                                e.printStackTrace();
                            }
                            // This call is outside the try, so submit is enabled even when the
                            // dictionary setup throws.
                            title_layout_submit.setEnabled(true);
                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 提交
     *
     * @throws NullActivityException
     * @throws NullServiceException
     */
    private void sumit() throws NullServiceException, NullActivityException {
        // Runs on the service executor. It reads the service's current user into a local variable
        // that shadows the field, copies in the nickname and, for a Locator, the service range,
        // read straight from the inputs, then calls editUserInfo. A null current user skips the
        // save.
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    User user = getQuavobexService().getCurrentUser();
                    if (user != null) {
                        // 昵称
                        user.setNickname(baseinfo_nickname.getText().toString());
                        if (user instanceof Locator) {
                            Locator locator = (Locator) user;
                            // 服务范围
                            locator.setServiceRange(baseinfo_serviceRange
                                    .getText().toString());
                        }
                        getQuavobexService().editUserInfo();
                    }
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            // After the save, it broadcasts "AUTO_REFRESH" and advances the parent's pages. The
            // parent must be a MyInfoFragment, or the cast throws ClassCastException.
            @Override
            public void onPostExecute() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getMyActivity().sendBroadcast(
                                        new Intent("AUTO_REFRESH"));
                                MyInfoFragment myInfoFragment = (MyInfoFragment) parent;
                                myInfoFragment.nextPage();

                            } catch (NullActivityException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                // Save errors take the same alertErrorOrGoLogin path as the profile reload.
                alertErrorOrGoLogin(exception, true);
            }
        });
    }

    /**
     * Results from the image picker or crop are forwarded to the upload view after the base
     * handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 交给上传控件处理
        baseinfo_headPortrait.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Submit starts sumit. A birthday click opens the date dialog at the shown date, and text that
     * fails to parse, such as "abc", falls back to today.
     */
    @Override
    public void onClick(View v) {
        if (R.id.title_layout_submit == v.getId()) {
            try {
                sumit();
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }
        } else if (R.id.baseinfo_birthday == v.getId()) {
            Date defautDate = null;
            if (baseinfo_birthday.getText() != null) {
                try {
                    defautDate = simpleDateFormat.parse(baseinfo_birthday
                            .getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (defautDate == null) {
                defautDate = new Date();
            }
            setDateDialog(baseinfo_birthday, defautDate);
        }
    }
}
