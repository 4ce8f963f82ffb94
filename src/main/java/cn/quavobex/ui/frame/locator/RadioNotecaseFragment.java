/*
 * Shows a locator's wallet screen: a profile header, this month's income, and the income for a
 * month the user picks, with links to income detail, orders, appraisals and messages. onCreateView
 * binds the views, fills the header from the current user, and schedules background tasks on the
 * service: area list, base info, and the current month's income. Each task's onPostExecute moves
 * its view updates onto the UI thread through runOnUiThread. The tag on the queried-month label
 * and the locMoney field are shared state that onClick reads; both stay empty until the first
 * income result arrives. Two private helpers swap tab icons between plain and selected images,
 * using a drawable cache kept in the RadioGroup's tag.
 */
package cn.quavobex.ui.frame.locator;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.bean.LocMoney;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.MessageFragment;
import cn.quavobex.ui.MoneyDetailFragment;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.frame.RadioFragment;
import cn.quavobex.view.ServerLevelImageView;

import com.dorladex.base.thread.AsyncRunnable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 钱包
 */
public class RadioNotecaseFragment extends RadioFragment {
    /**
     * Holds the picked month as "yyyy-MM" text; the month dialog's confirm handler parses this
     * text back into a Date, so it must keep that format.
     */
    private TextView radio_locator_notecase_Date;
    /**
     * Set only from the current-month result, at startup or when the income figure is tapped, so
     * picking another month leaves it alone.
     */
    private TextView radio_locator_notecase_income_month;// 月收入金额
    /**
     * Shows the picked month's amount with a "（元）" suffix; its tag holds the bare amount string,
     * and a non-null tag means at least one income query has finished.
     */
    private TextView radio_locator_notecase_income_query_month;// 月收入金额

    private ImageView radio_locator_headPortrait;
    private TextView radio_locator_nickname;
    private TextView radio_locator_notecase_serverCount;
    private RatingBar radio_locator_notecase_reviewScore;
    private ServerLevelImageView radio_locator_stdDetailCode;

    /**
     * Result of the startup current-month query; null until that result arrives, or if it is not a
     * LocMoney.
     */
    private LocMoney locMoney;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null root drops the layout's own root layout params, so MATCH_PARENT
        // params are set on the next lines.
        RelativeLayout radio_notecase = (RelativeLayout) inflater.inflate(
                R.layout.radio_locator_notecase, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        radio_notecase.setLayoutParams(layoutParams);
        TextView btn_radio_locator_notecase_query = (TextView) radio_notecase
                .findViewById(R.id.btn_radio_locator_notecase_query);
        btn_radio_locator_notecase_query.setOnClickListener(this);

        radio_locator_notecase_income_month = (TextView) radio_notecase
                .findViewById(R.id.radio_locator_notecase_income_month);
        radio_locator_notecase_income_month.setOnClickListener(this);

        // The label starts at the current month, in the same pattern queryMyIncome's caller parses
        // later.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String today = sdf.format(new Date());

        radio_locator_notecase_Date = (TextView) radio_notecase
                .findViewById(R.id.radio_locator_notecase_Date);
        radio_locator_notecase_Date.setText(today);
        radio_locator_notecase_Date.setOnClickListener(this);
        radio_locator_notecase_income_query_month = (TextView) radio_notecase
                .findViewById(R.id.radio_locator_notecase_income_query_month);

        radio_locator_headPortrait = (ImageView) radio_notecase
                .findViewById(R.id.radio_locator_headPortrait);
        radio_locator_headPortrait.setOnClickListener(this);
        radio_locator_nickname = (TextView) radio_notecase
                .findViewById(R.id.radio_locator_nickname);
        radio_locator_notecase_serverCount = (TextView) radio_notecase
                .findViewById(R.id.radio_locator_notecase_serverCount);
        radio_locator_notecase_reviewScore = (RatingBar) radio_notecase
                .findViewById(R.id.radio_locator_notecase_reviewScore);
        radio_locator_stdDetailCode = (ServerLevelImageView) radio_notecase
                .findViewById(R.id.radio_locator_stdDetailCode);
        radio_notecase.findViewById(R.id.radio_locator_notecase_orderlist_btn)
                .setOnClickListener(this);
        radio_notecase.findViewById(R.id.radio_locator_notecase_appraiselist_btn)
                .setOnClickListener(this);
        radio_notecase.findViewById(R.id.radio_locator_notecase_message)
                .setOnClickListener(this);
        // The order here is header from the cached user first, then background loads, then the
        // income query. A missing service or activity is only printed, and the inflated view is
        // still returned.
        try {
            autoRefresh();
			initView();
			// run() queries today's month; the result handed to onPostExecute fills both income
			// labels.
			getQuavobexService().execute(new AsyncRunnable() {
				@Override
				public void run() {
					queryMyIncome(new Date());
				}
				public void onPostExecute(final Object result) {
					try {
						getMyActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// When the result is not a LocMoney, including null, "0.0" is
								// shown, so the tag still becomes non-null and the detail buttons
								// start to work.
								String income = "0.0";
								if (result instanceof LocMoney) {
									// Kept in the field so a tap on the month income can later
									// restore these figures after another month was picked.
									locMoney=(LocMoney) result;
									income = locMoney.getAmount()+"";
								}
								radio_locator_notecase_income_month.setText(income);
								radio_locator_notecase_income_query_month.setText(income + "（元）");
								radio_locator_notecase_income_query_month.setTag(income);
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
        return radio_notecase;
    }

    /**
     * Schedules two service tasks. The first fetches the area list and ignores its return value.
     * The second loads base info; its onPreExecute refreshes the header on the UI thread, and
     * errors go to alertErrorOrGoLogin. Throws when the service or activity is unavailable at
     * scheduling time, and onCreateView catches that.
     */
    private void initView() throws NullServiceException, NullActivityException {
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
        });
        getQuavobexService().execute(new AsyncRunnable() {
            public void onPreExecute() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The instanceof check guards the Locator cast inside autoRefresh,
                                // so the header is redrawn only for a locator user.
                                if (getQuavobexService().getCurrentUser() instanceof Locator) {
                                    autoRefresh();
                                }
                            } catch (NullServiceException e) {
                                e.printStackTrace();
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
            public void run() {
                try {
                    getQuavobexService().loadBaseInfo();
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            // Exceptions reported to onError lead either to an error alert or to the login screen,
            // as alertErrorOrGoLogin decides.
            public void onError(Exception e) {
                alertErrorOrGoLogin(e);
            }
        });
    }

    /**
     * Turns any date into the first and last day of its month, as "yyyy-MM-dd" strings, and asks
     * the service for the money in that range. It returns nothing; a missing service or activity
     * is printed and no request is made.
     */
    private void queryMyIncome(Date date) {
        try {
            // 取当月第一天及最后一天
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format_f = new SimpleDateFormat("yyyy-MM-dd");
            calendar.setTime(date);
            // Moving to day 1 before adding a month keeps the add from overflowing; day 31 plus
            // one month could otherwise skip a month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            String stim = format_f.format(calendar.getTime());
            System.out.println("-----1------firstDay:" + stim);

            // Day 1 of the next month with day 0 set rolls back to the last day of the original
            // month. For a month of 30 days this gives day 30, and for a 28-day month day 28.
            calendar.add(calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 0);
            String etim = format_f.format(calendar.getTime());
            getQuavobexService().myMoney(stim, etim);
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches on the clicked view's id; any id not listed is ignored.
     */
    @Override
    public void onClick(View v) {
        // Opens the detail only after a query has set the tag, passing the month text and bare
        // amount shown at that moment.
        if (R.id.btn_radio_locator_notecase_query == v.getId()) {
            if (radio_locator_notecase_income_query_month.getTag() != null) {
                MoneyDetailFragment moneyDetailFragment = new MoneyDetailFragment();
                moneyDetailFragment.setYearMonth(radio_locator_notecase_Date
                        .getText().toString());
                moneyDetailFragment
                        .setCountMonth(radio_locator_notecase_income_query_month
                                .getTag().toString());
                addFragment(moneyDetailFragment, parent);

            }
        } else if (R.id.radio_locator_notecase_Date == v.getId()) {
            // On confirm, a background task re-reads the month from the label text. A
            // ParseException is printed and no query is sent.
            setMonthDialog(radio_locator_notecase_Date, new Date(),
                    new DialogInterface.OnClickListener() {// 修改日期响应事件

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                getQuavobexService().execute(new AsyncRunnable() {
                                    @Override
                                    public void run() {
										try {
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
											// Parsing "yyyy-MM" yields the first day of that
											// month, which queryMyIncome then widens to the full
											// month.
											queryMyIncome(sdf.parse(radio_locator_notecase_Date
													.getText().toString()));
										} catch (ParseException e) {
											e.printStackTrace();
										}
                                    }

                                    @Override
                                    public void onPostExecute(final Object result) {
                                        try {
                                            getMyActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This local shadows the field, so only the
                                                    // picked-month label and its tag change; the stored
                                                    // current-month figures stay as they were.
                                                    String income = "0.0";
                                                    if (result instanceof LocMoney) {
                                                        LocMoney locMoney = (LocMoney) result;
                                                        income = locMoney.getAmount() + "";
                                                    }
                                                    radio_locator_notecase_income_query_month
                                                            .setText(income + "（元）");
                                                    radio_locator_notecase_income_query_month
                                                            .setTag(income);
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
                    });

        } else if (R.id.radio_locator_headPortrait == v.getId()) {
            // Assumes parent is a LocatorMainFragment, and toggles its side menu between open and
            // closed.
            LocatorMainFragment locatorMainFragment = ((LocatorMainFragment) parent);
            if (locatorMainFragment.isMenuShowing()) {
                locatorMainFragment.showContent();
            } else {
                locatorMainFragment.showMenu();
            }
        } else if (R.id.radio_locator_notecase_orderlist_btn == v.getId()) {
            ((LocatorMainFragment) parent).getRadioGroup().findViewById(R.id.main_tab_order).performClick();
        } else if (R.id.radio_locator_notecase_message == v.getId()) {
            addFragment(new MessageFragment(), parent);
        } else if (R.id.radio_locator_notecase_appraiselist_btn == v.getId()) {
            try {
                AppraiseFragment appraiseFragment = new AppraiseFragment();
                // The appraisal list is opened for whoever is the current user at click time.
                appraiseFragment.setUser(getQuavobexService().getCurrentUser());
                addFragment(appraiseFragment, parent);
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }
        } else if (R.id.radio_locator_notecase_income_month == v.getId()) {
            // Puts the current month and its stored figures back into the views before the detail
            // opens. It does nothing until the first query has finished.
            if (radio_locator_notecase_income_query_month.getTag() != null && locMoney != null) {
                String income = locMoney.getAmount() + "";
                // Resets the picked month to the current one, so the detail below matches the
                // restored current-month figures.
                radio_locator_notecase_Date.setText(new SimpleDateFormat("yyyy-MM").format(new Date()));
                radio_locator_notecase_income_month.setText(income);
                radio_locator_notecase_income_query_month.setText(income + "（元）");
                radio_locator_notecase_income_query_month.setTag(income);
                MoneyDetailFragment moneyDetailFragment = new MoneyDetailFragment();
                moneyDetailFragment.setYearMonth(radio_locator_notecase_Date
                        .getText().toString());
                moneyDetailFragment
                        .setCountMonth(radio_locator_notecase_income_query_month
                                .getTag().toString());
                addFragment(moneyDetailFragment, parent);
            }
        }
    }

    /**
     * @param tab
     *            页签group
     */
    private void resetRadioButtons(RadioGroup tab) {
        // For each tab child, this sets a no-op click listener, fills the drawable cache, then
        // shows the plain icon in gray. Every child must be a RadioButton, because the cast sits
        // outside the try. Inside the try, any failure is printed and that button keeps its
        // current look. The tab's tag must already hold the cache map, keyed by button id and then
        // by the button's tag name.
        for (int i = 0; i < tab.getChildCount(); i++) {
            RadioButton rb = (RadioButton) tab.getChildAt(i);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nop
                }
            });

            try {
                String name = (String) rb.getTag();
                int rbId = rb.getId();

                @SuppressWarnings("unchecked")
                Map<Integer, Map<String, Drawable>> rbMap = (Map<Integer, Map<String, Drawable>>) tab
                        .getTag();
                Map<String, Drawable> rb0Map = rbMap.get(rbId);
                if (rb0Map == null) {
                    rb0Map = new HashMap<String, Drawable>();
                    rbMap.put(rbId, rb0Map);
                }

                // 原始图片
                if (rb0Map.get(name) == null) {
                    // Index 1 of getCompoundDrawables is the top drawable. It is stored only the
                    // first time, so the plain image survives later swaps to the selected image.
                    Drawable drawable = rb.getCompoundDrawables()[1]; // 图片上
                    rb0Map.put(name, drawable);
                }
                // 选中时图片
                if (rb0Map.get(name + "_selected") == null) {
                    // The selected image is the drawable resource that the button's tag names,
                    // looked up through getResId.
                    Drawable drawableS = getMyActivity()
                            .getResources()
                            .getDrawable(
                                    getResId("drawable", name));
                    rb0Map.put(name + "_selected", drawableS);
                }

                // Opaque gray, written as ARGB, marks an unselected tab.
                rb.setTextColor(0xff939393);
                rb.setCompoundDrawablesWithIntrinsicBounds(null,
                        rb0Map.get(name), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Works like resetRadioButtons, but for the checked button only, and it shows the cached
     * selected image in blue. The plain image is stored before the swap, so a later reset can
     * still put it back.
     */
    private void selectedRadioButton(RadioGroup tab, int checkedId) {
        RadioButton rb = (RadioButton) tab.findViewById(checkedId);
        try {
            String name = (String) rb.getTag();
            @SuppressWarnings("unchecked")
            Map<Integer, Map<String, Drawable>> rbMap = (Map<Integer, Map<String, Drawable>>) tab
                    .getTag();

            Map<String, Drawable> rb0Map = rbMap.get(checkedId); // 按钮
            if (rb0Map == null) {
                rb0Map = new HashMap<String, Drawable>();
                rbMap.put(checkedId, rb0Map);
            }
            // 原始图片
            if (rb0Map.get(name) == null) {
                Drawable drawable = rb.getCompoundDrawables()[1]; // 图片上
                rb0Map.put(name, drawable);
            }
            // 选中时图片
            if (rb0Map.get(name + "_selected") == null) {
                Drawable drawableS = getMyActivity().getResources().getDrawable(
                        getResId("drawable", name));
                rb0Map.put(name + "_selected", drawableS);
            }

            // Opaque light blue, written as ARGB, marks the selected tab.
            rb.setTextColor(0xff36c2f0);
            rb.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    rb0Map.get(name + "_selected"), null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the current user, if there is one. The avatar URL is the server prefix
     * plus a download path plus the user's small-portrait code, and it loads through the shared
     * imageLoader with optionsHead.
     */
    @Override
    protected void autoRefresh() {
        try {
            Locator locator = (Locator) getQuavobexService().getCurrentUser();
            if (locator != null) {
                imageLoader.displayImage(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="
                        + locator.getSmallHeadPortrait(),radio_locator_headPortrait, optionsHead);
                radio_locator_nickname.setText(locator.getNickname());
                // Concatenating with "" passes a String; setText with a bare int would be taken as
                // a resource id.
                radio_locator_notecase_serverCount.setText(locator.getServerCount()+"");
                radio_locator_notecase_reviewScore.setRating(locator.getReviewScore());
                radio_locator_stdDetailCode.updateLevel(locator.getStdDetailCode());
            }
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
    }

}
