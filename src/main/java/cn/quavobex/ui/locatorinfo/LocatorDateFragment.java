/*
 * Lets the user book a locator: it shows a one-date-at-a-time calendar, start and end times, adult
 * and child counts and a journey note, then asks the service for an order price and opens the
 * order confirmation screen. setLocator must be called before the view is built, because the
 * hourly price is read from mLocator while the view is created and every schedule fetch uses it.
 * Each month shown triggers a background schedule fetch, and the calendar stays uneditable until
 * the results are bound back on the UI thread. The selected date lives in current, the times live
 * in the two TextViews, and the journey lives in the journey TextView's tag; the booking click
 * reads all of these.
 */
package cn.quavobex.ui.locatorinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.LocDate;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Order;
import cn.quavobex.ui.order.JourneyFragment;
import cn.quavobex.ui.order.OrderAffirmFragment;
import cn.quavobex.view.MinusPlusView;
import cn.quavobex.view.calendar.CalendarView;
import cn.quavobex.view.calendar.DateStatusBinder;

import com.dorladex.base.thread.AsyncRunnable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Booking screen for one Locator; the calendar, the time fields and the journey result feed the
 * booking action in onClick.
 */
public class LocatorDateFragment extends BackFragment {
    private CalendarView calendarView;


    /**
     * Hold "HH:mm"-style text once a time is picked; booking only proceeds when both match two
     * digits, a colon and two digits.
     */
    private TextView locator_date_startTime, locator_date_endTime;
    private View locator_date_book_service;
    private TextView locator_date_hourPrice;

    private View locator_date_order_journey_btn;
    /**
     * Its tag, not its visible text, is what booking and the journey editor read, so both must be
     * kept in step.
     */
    private TextView locator_date_order_journey;
    private MinusPlusView locator_date_manNum, locator_date_childNum;


    /**
     * Previously highlighted date binder, reset to status 0 when another date is picked, so at
     * most one date shows status 2.
     */
    private LocDate last;//预约日程标记
    /**
     * Date binder the booking uses; null until a free date is tapped, which blocks booking.
     */
    private LocDate current;//预约日程标记
    private Locator mLocator;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);

        // The layout is inflated with no parent, so its root layout params are not taken from
        // container.
        View fragmentView = inflater.inflate(R.layout.locator_date, null);

        initTitle(fragmentView, "服务订购");


        calendarView = (CalendarView) fragmentView.findViewById(R.id.book_calendar);
        // Single selection; the binder listener below also enforces this by clearing the previous
        // pick.
        calendarView.setSelectMore(false); //单选
        calendarView.setCalendarData(new Date());

        // The calendar binds schedule entries as LocDate, which is why the binder listener can
        // cast to LocDate.
        calendarView.setDateStatusBinderClass(LocDate.class);
        calendarView.setEditenable(true);
        calendarView.setOnItemClickListener(new CalendarView.OnItemClickListener() {

            @Override
            public void OnItemClick(Date oneDate, Date semellDate, Date thirdDate) {

            }
        });

        // Only binders with status 0 react; for example, tapping a date already marked 2 does
        // nothing. A valid tap marks it 2, clears the old pick, then opens the start time dialog,
        // whose finish callback opens the end time dialog.
        calendarView.setOnBinderItemClickListener(new CalendarView.OnBinderItemClickListener() {
            @Override
            public void OnItemClick(DateStatusBinder dateStatusBinder) {
                if (dateStatusBinder.getBinderDateStatus() == 0) {
                    LocDate start = (LocDate) dateStatusBinder;
                    start.setBinderDateStatus(2);
                    if (last != null) {
                        last.setBinderDateStatus(0);
                    }
                    // last and current point to the same binder after every pick; last is kept
                    // only to undo the highlight on the next pick.
                    last = current = start;
                    // The time fields used here are assigned further down, but this listener only
                    // runs on a tap, after initView has returned.
                    try {

                        //开始时间
                        setTimeDialog(locator_date_startTime, "设置开始时间", "10:00", new OnfinishSelectTime() {
                            @Override
                            public void onFinish() {
                                try {
                                    setTimeDialog(locator_date_endTime, "设置结束时间", "18:00", null);
                                } catch (NullActivityException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (NullActivityException e1) {
                        e1.printStackTrace();
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }

                    getWeekString(current.getBinderSchDate());
                }
            }
        });
        locator_date_startTime = (TextView) fragmentView.findViewById(R.id.locator_date_bookStartTime);
        locator_date_endTime = (TextView) fragmentView.findViewById(R.id.locator_date_bookEndTime);

        locator_date_startTime.setOnClickListener(this);
        locator_date_endTime.setOnClickListener(this);

        locator_date_book_service = fragmentView.findViewById(R.id.locator_date_book_service);
        locator_date_book_service.setOnClickListener(this);

        locator_date_hourPrice = (TextView) fragmentView.findViewById(R.id.locator_date_hourPrice);
        // Fails if setLocator was not called first, since mLocator is still null here.
        locator_date_hourPrice.setText(mLocator.getHourPrice() + "元/小时");

        locator_date_order_journey_btn = fragmentView.findViewById(R.id.locator_date_order_journey_btn);
        locator_date_order_journey_btn.setOnClickListener(this);
        locator_date_order_journey = (TextView) fragmentView.findViewById(R.id.locator_date_order_journey);

        locator_date_manNum = (MinusPlusView) fragmentView.findViewById(R.id.locator_date_manNum);
        // At least one adult is required; the child counter keeps its own default minimum.
        locator_date_manNum.setMin(1);
        locator_date_childNum = (MinusPlusView) fragmentView.findViewById(R.id.locator_date_childNum);


        // Every month switch reloads the schedule for that month and locks the calendar until it
        // is bound.
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void OnMonthChang(String _year_month) {
                try {
                    initView(_year_month);
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Matches the year-month key used for schedule requests; the same kind of key arrives
            // from the month listener.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            initView(sdf.format(new Date()));
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }

        return fragmentView;
    }

    /**
     * Locks calendar editing, runs getSchList for the given month off the UI thread, then rebinds
     * from mLocator on the UI thread. Errors go to alertErrorOrGoLogin.
     */
    private void initView(final String yearMonth) throws NullServiceException, NullActivityException {
        calendarView.setEditenable(false);
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().getSchList(mLocator, yearMonth);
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
                                // Runs on the UI thread because it touches the calendar view.
                                initView(mLocator);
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
     * Builds a map from each LocDate's schedule date string to the entry and hands it to the
     * calendar, then unlocks editing. A null list gives an empty map; two entries with the same
     * date leave only the later one.
     */
    private void initView(Locator locator) throws NullServiceException, NullActivityException {
        Map<String, DateStatusBinder> dateList = new HashMap<String, DateStatusBinder>();
        List<LocDate> locDates = locator.getLocDates();
        for (int i = 0; locDates != null && i < locDates.size(); i++) {
            DateStatusBinder temp = locDates.get(i);
            dateList.put(temp.getBinderSchDate(), temp);
        }
        calendarView.setDateStatusBinders(dateList);
        calendarView.setEditenable(true);
    }

    @Override
    public void onFragmentResult(Intent data) {
        super.onFragmentResult(data);
        if (data != null) {
            String request = data.getStringExtra("REQUESTCODE");
            // Only results tagged with this fragment's JourneyFragment request code are handled;
            // others are ignored.
            if (getTarget(getTag(), JourneyFragment.class).equals(request)) {
                boolean success = data.getBooleanExtra("RESULT", false);
                // On success the journey string is stored in both the tag, which booking reads,
                // and the text, which the user sees. A missing JOURNEY extra clears both to null.
                if (success) {
                    locator_date_order_journey.setTag(data.getStringExtra("JOURNEY"));
                    locator_date_order_journey.setText(data.getStringExtra("JOURNEY"));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the start time runs the same chained start-then-end dialogs as a date pick;
        // tapping the end time only opens the end dialog.
        if (R.id.locator_date_bookStartTime == v.getId()) {
            try {
                setTimeDialog(locator_date_startTime, "设置开始时间", "10:00", new OnfinishSelectTime() {
                    @Override
                    public void onFinish() {
                        try {
                            setTimeDialog(locator_date_endTime, "设置结束时间", "18:00", null);
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (NullActivityException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (R.id.locator_date_bookEndTime == v.getId()) {
            try {
                setTimeDialog(locator_date_endTime, "设置结束时间", "18:00", null);
            } catch (NullActivityException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (R.id.locator_date_book_service == v.getId()) {
            try {
                // Disabled first so a second tap cannot start a parallel booking while this one
                // runs.
                locator_date_book_service.setEnabled(false);
                getQuavobexService().execute(new AsyncRunnable() {
                    @Override
                    public void run() {
                        try {
                            // Validation runs inside the background task; failure shows a toast on
                            // the UI thread and returns, and the finally block still re-enables
                            // the button.
                            if (current == null ||
                                    !locator_date_startTime.getText().toString().matches("\\d{2}:\\d{2}") ||
                                    !locator_date_endTime.getText().toString().matches("\\d{2}:\\d{2}")) {
                                getMyActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("请选择日期、时间！");
                                    }
                                });
                                return;
                            }

                            // Start and end are each sent as the binder's schedule date, a space
                            // and the time text, e.g. the picked date followed by " 10:00" and "
                            // 18:00".
                            Order order = getQuavobexService().getOrderMoney(mLocator, current.getBinderSchDate() + " " + locator_date_startTime.getText().toString(), current.getBinderSchDate() + " " + locator_date_endTime.getText().toString());
                            // A null order ends the booking quietly; the button is still
                            // re-enabled by the finally block.
                            if (order == null) return;
                            order.setManNum(locator_date_manNum.getNumber());
                            order.setChildNum(locator_date_childNum.getNumber());
                            // The journey comes from the tag, so text typed into the view any
                            // other way would not be sent.
                            order.setJourney(locator_date_order_journey.getTag() != null ? locator_date_order_journey.getTag().toString() : null);
                            getMyActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The confirmation screen gets the locator, the date and both
                                    // times; it is built on the UI thread before being pushed.
                                    OrderAffirmFragment orderAffirmFragment = new OrderAffirmFragment();
                                    orderAffirmFragment.setLocator(mLocator);
                                    orderAffirmFragment.setServiceDate(current.getBinderSchDate());
                                    orderAffirmFragment.setServiceTime(locator_date_startTime.getText().toString(), locator_date_endTime.getText().toString());

                                    addFragment(orderAffirmFragment);
                                }
                            });
                        } catch (NullServiceException e) {
                            e.printStackTrace();
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                getMyActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        locator_date_book_service.setEnabled(true);
                                    }
                                });
                            } catch (NullActivityException e) {
                                e.printStackTrace();
                            }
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
                                    locator_date_book_service.setEnabled(true);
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
        } else if (R.id.locator_date_order_journey_btn == v.getId()) {
            JourneyFragment journeyFragment = new JourneyFragment();
            // Passes the current journey from the tag, which may be null, so the editor can show
            // it; the edited value returns through onFragmentResult.
            journeyFragment.setJourney((String) locator_date_order_journey.getTag());
            addFragment(journeyFragment);
        }
    }

    /**
     * Must be called before the fragment builds its view; the same Locator is then used for the
     * price, schedule fetches and the order.
     */
    public void setLocator(Locator locator) {
        mLocator = locator;
    }
}
