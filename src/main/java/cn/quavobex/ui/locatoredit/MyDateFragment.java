/*
 * Shows a month calendar of the user's schedule, where each day has a status. Status 1 is shown as
 * 不接单 on a red point, status 2 as 已售出 in grey, and other days are plain. allDateStatusBinders,
 * keyed by yyyy-MM-dd, is what the renderer reads; it is rebuilt from the current user's locDates
 * with the pending edits in selectDateStatusBinders laid on top. After the edit button is pressed,
 * tapping a day flips it between 0 and 1 and records it as pending. The finish button sends a copy
 * of the pending map through updateSch and then reloads the current month. The month arrows move
 * the card and reload the chosen month.
 */
package cn.quavobex.ui.locatoredit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.LocDate;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.view.calendar.DateStatusBinder;

import com.dorladex.base.thread.AsyncRunnable;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDateFragment extends LoginNeedFragment {
    private static final String TAG = "MyDateFragment";
    private View album_layout_edit;
    private View album_layout_finish;
    private CalendarCard mCalendarCard;
    private String currentMonth;
    /**
     * Cached across instances; zero means the width has not been measured yet.
     */
    private static int screenWidth = 0;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.mydate_layout, null);
        initTitle(fragmentView, "我的排期");

        album_layout_edit = fragmentView.findViewById(R.id.album_layout_edit);
        album_layout_edit.setOnClickListener(this);
        album_layout_edit.setVisibility(View.VISIBLE);

        album_layout_finish = fragmentView.findViewById(R.id.album_layout_finish);
        album_layout_finish.setOnClickListener(this);
        album_layout_finish.setVisibility(View.VISIBLE);
        album_layout_finish.setEnabled(false);

        mCalendarCard = (CalendarCard) fragmentView.findViewById(R.id.calendarCard1);
        mCalendarCard.setOnCellItemClick(new OnCellItemClick() {
            @Override
            public void onCellClick(View v, CardGridItem item) {
                // Taps change nothing unless edit mode is on; isEditable is set only by the edit
                // and finish buttons.
                if (isEditable) {
                    // The renderer stores the day's binder in the item, so a day with no record
                    // arrives as null and gets a new LocDate for its date key. Past days never get
                    // data set and are disabled.
                    DateStatusBinder dateStatusBinder = (item.getData() == null ? null : ((DateStatusBinder) item.getData()));
                    // The cast assumes each binder is a LocDate, because the status is written
                    // through locDate and not through the interface.
                    LocDate locDate = (LocDate) dateStatusBinder;
                    if (dateStatusBinder == null) {
                        locDate = new LocDate();
                        Date elementDate = item.getDate().getTime();
                        String elementKey = yearMonthDay.format(elementDate);
                        locDate.setSchDate(elementKey);
                        dateStatusBinder = locDate;
                    }

                    Log.d(TAG, "item.getDayOfMonth().toString():" + item.getDayOfMonth().toString());
                        // Only statuses 0 and 1 flip; a day with status 2 matches neither branch
                        // and is left alone. A flipped day goes into both maps, so it stays
                        // pending and is rendered from the all map.
                        if (dateStatusBinder.getBinderDateStatus() == 0) {
                            locDate.setBinderDateStatus(1);
                            selectDateStatusBinders.put(dateStatusBinder.getBinderSchDate(), dateStatusBinder);
                            allDateStatusBinders.put(dateStatusBinder.getBinderSchDate(), dateStatusBinder);
                            // Re-renders just this cell so the new status shows without redrawing
                            // the whole card.
                            mCalendarCard.getOnItemRender().onRender((CheckableLayout) v, item);
                        } else if (dateStatusBinder.getBinderDateStatus() == 1) {
                            locDate.setBinderDateStatus(0);
                            selectDateStatusBinders.put(dateStatusBinder.getBinderSchDate(), dateStatusBinder);
                            allDateStatusBinders.put(dateStatusBinder.getBinderSchDate(), dateStatusBinder);
                            mCalendarCard.getOnItemRender().onRender((CheckableLayout) v, item);
                        }
                }
            }
        });
        fragmentView.findViewById(R.id.cardTitle_lastMonth).setOnClickListener(this);
        fragmentView.findViewById(R.id.cardTitle_nextMonth).setOnClickListener(this);
        mCalendarCard.setOnItemRender(new OnItemRender() {
            @Override
            public void onRender(CheckableLayout v, CardGridItem item) {
                TextView card_item_simple_date = (TextView) v.findViewById(R.id.card_item_simple_date);
                TextView card_item_simple_status = (TextView) v.findViewById(R.id.card_item_simple_status);
                ImageView card_item_simple_statusbg = (ImageView) v.findViewById(R.id.card_item_simple_statusbg);
                // Each cell is reset to blank before the checks below, so no status drawn earlier
                // stays on the view.
                card_item_simple_date.setText(item.getDayOfMonth().toString());
                card_item_simple_statusbg.setImageBitmap(null);
                card_item_simple_status.setText(null);
                card_item_simple_date.setTextColor(Color.WHITE);

                if (item.getDate() != null) {
                    Date elementDate = item.getDate().getTime();
                    String elementKey = yearMonthDay.format(elementDate);
                    // The yyyy-MM-dd string comparison keeps today's cell enabled even though
                    // elementDate.before(todayDate) compares exact instants. For example, today's
                    // cell at an earlier time of day would otherwise count as past.
                    boolean isToday = elementKey.equals(yearMonthDay.format(todayDate));
                    if (isToday == false && elementDate.before(todayDate)) {
                        item.setEnabled(false);
                        v.setEnabled(false);
                    } else {
                        DateStatusBinder dateStatusBinder = allDateStatusBinders.get(elementKey);
                        // Storing the binder, or null, in the item is how onCellClick later finds
                        // the status of the day that was tapped.
                        item.setData(dateStatusBinder);
                        if (dateStatusBinder != null && dateStatusBinder.getBinderDateStatus() != 0) {
                            if (dateStatusBinder.getBinderDateStatus() == 1) {
                                card_item_simple_statusbg.setImageResource(R.drawable.design_red_point);
                                card_item_simple_status.setText("不接单");
                                card_item_simple_status.setTextColor(Color.WHITE);
                                card_item_simple_date.setTextColor(Color.WHITE);
                                Log.d(TAG, "item.getDayOfMonth().toString():" + item.getDayOfMonth().toString());
                            } else if (dateStatusBinder.getBinderDateStatus() == 2) {
                                card_item_simple_statusbg.setImageBitmap(null);
                                card_item_simple_status.setText("已售出");
                                card_item_simple_status.setTextColor(0xffb4b4b4);
                                card_item_simple_date.setTextColor(0xffb4b4b4);
                            }
                        } else {
                            card_item_simple_statusbg.setImageBitmap(null);
                            card_item_simple_status.setText(null);
                            card_item_simple_status.setTextColor(Color.DKGRAY);
                            card_item_simple_date.setTextColor(Color.DKGRAY);
                        }
                        v.invalidate();
                    }
                }
            }
        });

        try {
            // The first load uses the current month in yyyy-MM form.
            initView(format.format(new Date()));
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
        return fragmentView;
    }

    /**
     * Measures the default display once and caches the width. With nothing cached and a null
     * context it returns 0 and caches nothing; once cached, the context is ignored.
     */
    public static int getScreenWidth(Context mContext) {
        if (screenWidth == 0) {
            // 屏幕宽度为0，重新获取
            if (mContext == null) {
                return 0;
            }
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(dm);
            screenWidth = dm.widthPixels;
        }
        return screenWidth;
    }

    private void initView(final Locator mLocator) throws NullServiceException, NullActivityException {
        // Clears the map and refills it from the user's locDates; a null list leaves it empty
        // before the overlay.
        allDateStatusBinders.clear();
        List<LocDate> locDates = mLocator.getLocDates();
        for (int i = 0; locDates != null && i < locDates.size(); i++) {
            DateStatusBinder binder = locDates.get(i);
            allDateStatusBinders.put(binder.getBinderSchDate(), binder);
        }
        // The pending edits go in last, so for the same date key the unsaved local status replaces
        // the one from the user's record.
        allDateStatusBinders.putAll(selectDateStatusBinders);
        mCalendarCard.notifyChanges();
    }

    @Override
    public void onClick(View v) {
        if (R.id.album_layout_edit == v.getId()) {
            // Each edit session starts with no pending changes. The pending map is cleared only
            // here, so after a finish its entries still overlay the reloaded data until the next
            // edit press.
            selectDateStatusBinders.clear();
            isEditable = true;
            album_layout_edit.setEnabled(false);
            album_layout_finish.setEnabled(true);
            Log.d(TAG, "btn_mydate_edit");
        } else if (R.id.album_layout_finish == v.getId()) {
            isEditable = false;
            album_layout_edit.setEnabled(true);
            album_layout_finish.setEnabled(false);
            Log.d(TAG, "btn_mydate_finish");
            try {
                update();
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }
        } else if (R.id.cardTitle_lastMonth == v.getId()) {
            try {
                // The card's calendar is cloned so it is not changed before setDateDisplay. Adding
                // -1 month moves, for example, the 1st of March to the 1st of February, and that
                // month's yyyy-MM string is loaded.
                Calendar dateDisplay = (Calendar) mCalendarCard.getDateDisplay().clone();
                dateDisplay.add(Calendar.MONTH, -1);
                mCalendarCard.setDateDisplay(dateDisplay);
                initView(format.format(dateDisplay.getTime()));
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }
        } else if (R.id.cardTitle_nextMonth == v.getId()) {
            try {
                Calendar dateDisplay = (Calendar) mCalendarCard.getDateDisplay().clone();
                dateDisplay.add(Calendar.MONTH, 1);
                mCalendarCard.setDateDisplay(dateDisplay);
                initView(format.format(dateDisplay.getTime()));
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private flag read by the cell click listener to allow or block status changes.
     */
    boolean isEditable;

    private void update() throws NullServiceException, NullActivityException {
        // The upload gets its own copy, so a new edit on the UI thread cannot change it meanwhile.
        final Map<String, DateStatusBinder> binders = new HashMap<String, DateStatusBinder>(selectDateStatusBinders);
        getQuavobexService().execute(new AsyncRunnable() {

            @Override
            public void run() {
                try {
                    // Sends every pending binder in the copy; no owner argument is passed, only
                    // the map.
                    getQuavobexService().updateSch(null, binders);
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
                            try {
                                showToast("编辑完成！");
                                // Reloads the month that was last requested, not always the month
                                // shown at start, because currentMonth follows the arrows.
                                initView(currentMonth);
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
            public void onError(Exception e) {
                alertErrorOrGoLogin(e);
            }
        });
    }

    /**
     * Builds the per-day keys used in both maps and in the today check.
     */
    SimpleDateFormat yearMonthDay = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set once when the fragment is created, so "today" does not move forward while the fragment
     * is alive.
     */
    Date todayDate = new Date();
    /**
     * Month key in yyyy-MM form, sent to getSchList and kept in currentMonth.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
    /**
     * Days tapped in the current edit session; update sends a copy of this map.
     */
    Map<String/*'yyyy-MM-dd'*/, DateStatusBinder> selectDateStatusBinders = new HashMap<String, DateStatusBinder>();
    /**
     * Everything the renderer shows: the user's dates with the pending edits laid over them.
     */
    Map<String/*'yyyy-MM-dd'*/, DateStatusBinder> allDateStatusBinders = new HashMap<String, DateStatusBinder>();

    private void initView(final String yearMonth) throws NullServiceException, NullActivityException {
        // Stores the month first so that the reload after a save asks for the same month.
        currentMonth = yearMonth;

        getQuavobexService().execute(new AsyncRunnable() {

            @Override
            public void run() {
                try {
                    getQuavobexService().getSchList(null, yearMonth);
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            // Before the background fetch, rebuilds the day map on the UI thread from the current
            // user's locDates, and the card is redrawn then. It does not wait for the getSchList
            // call that follows.
            @Override
            public void onPreExecute() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Locator locator = (Locator) getQuavobexService().getCurrentUser();
                                initView(locator);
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
            public void onError(Exception e) {
                alertErrorOrGoLogin(e);
            }
        });
    }
}
