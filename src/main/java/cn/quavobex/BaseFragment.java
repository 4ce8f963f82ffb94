/*
 * Shared base for the app's fragments: it builds image-loading options, pushes child fragments
 * onto the activity's back stack and pops them, and shows toasts, error handling and time or date
 * picker dialogs. addFragment names each child with the hierarchical tag parentTag + "|" + class
 * simple name, and BackFragment.onBackPressed reads the same tags to find the parent.
 * getMyActivity throws NullActivityException when the fragment is detached, and many helpers go
 * through it. getQuavobexService also pops the back stack when the activity has no service.
 * Resource ids can be resolved by name through reflection on the generated R class.
 */
package cn.quavobex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.utils.CircleBitmapDisplayer;

import com.dorladex.base.utils.NDConfigure;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class BaseFragment extends Fragment {

	private static final String TAG = "BaseFragment";
	/**
	 * Read once when the class loads; any value other than "true" (any case), or a missing
	 * property, gives false.
	 */
	public static boolean DEBUG = Boolean.parseBoolean(NDConfigure
			.getProperty("DEBUG", "false"));
	public static final String DOWNLOAD_SUB_URL = "/quavobex/otherApi/downloadfile.do?attachCode=";
	/**
	 * Chooses the login path in alertErrorOrGoLogin: tourists get a LoginFragment, everyone else
	 * is sent back to the bound main UI.
	 */
	protected boolean isTourist = Boolean.parseBoolean(NDConfigure
			.getProperty("ISTOURIST", "false"));
	/**
	 * Set from the start of an add until the next back-stack change, so a second addFragment in
	 * between (for example a double tap) is ignored.
	 */
	protected AtomicBoolean isAddFragment = new AtomicBoolean();
	/**
	 * Tags of adds started by this fragment whose back-stack change has not yet arrived; a tag
	 * still listed here cannot be added again.
	 */
	protected List<String> tags = new ArrayList<String>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	protected DisplayImageOptions optionsHead;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launcher drawable is looked up by name, and getResIdNT yields 0 if that lookup
		// fails.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(getResIdNT("drawable", "ic_launcher"))
				.showImageOnFail(getResIdNT("drawable", "ic_launcher"))
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Avatar options: icon_head as placeholder, and the image is drawn round by
		// CircleBitmapDisplayer.
		optionsHead = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_head)
				.showImageOnFail(R.drawable.icon_head)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
	}

	public void addFragment(Fragment fragment) {
		addFragment(fragment, null);
	}

	/**
	 * The parent defaults to this fragment. It is hidden and the new fragment is added to
	 * main_frame and pushed on the back stack under the same tag. Nothing happens when the new
	 * fragment has the parent's simple class name, when another add is pending, or when the tag is
	 * still listed.
	 */
	public void addFragment(Fragment fragment, Fragment parent) {
		Fragment objectFragment;
		if (parent == null) {
			objectFragment = this;
		} else {
			objectFragment = parent;
		}
		if (!objectFragment.getClass().getSimpleName()
				.equals(fragment.getClass().getSimpleName())) {
			// Example: a parent tagged "main" adding LoginFragment gives "main|LoginFragment".
			final String tag = objectFragment.getTag() + "|"
					+ fragment.getClass().getSimpleName();
			if (!isAddFragment.get()) {
				if (!tags.contains(tag)) {
					isAddFragment.set(true);
					tags.add(tag);
				} else {
					return;
				}
			} else {
				return;
			}
			final FragmentManager supportFragmentManager = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction ft = supportFragmentManager.beginTransaction();
			ft.hide(objectFragment);
			ft.add(R.id.main_frame, fragment, tag);
			ft.addToBackStack(tag);
			// The listener removes itself on the first back-stack change after registration, which
			// this commit's own push can cause. It then frees the flag and the tag for later adds.
			supportFragmentManager
					.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
						@Override
						public void onBackStackChanged() {
							supportFragmentManager
									.removeOnBackStackChangedListener(this);
							isAddFragment.set(false);
							tags.remove(tag);
						}
					});
			ft.commit();
		}
	}

	/**
	 * Builds the same tag format as addFragment, so the result can be passed to findFragmentByTag.
	 */
	public String getTarget(String oldTag, Class<?> frameClass) {
		return oldTag + "|" + frameClass.getSimpleName();
	}

	/**
	 * The tag comes from the replacing fragment's own tag, not from this fragment's. The
	 * transaction is not put on the back stack, so back does not undo it.
	 */
	public void replaceFragment(Fragment fragment) throws NullActivityException {
		FragmentTransaction ft = getMyActivity()
                .getSupportFragmentManager().beginTransaction();
		String tag = fragment.getTag() + "|" + fragment.getClass().getSimpleName();
		ft.replace(R.id.main_frame, fragment, tag);
		ft.commit();
	}

	public void onFragmentResult(Intent data) {

	}

	/**
	 * Assumes the activity is a MainActivity. When it has no service yet, the back stack is popped
	 * before throwing, so the caller's screen closes.
	 */
	public QuavobexService getQuavobexService() throws NullServiceException, NullActivityException {
		QuavobexService quavobexService = ((MainActivity) getMyActivity()).getQuavobexService();
		if (quavobexService == null) {
			backPressed();
			throw new NullServiceException();
		}
		return quavobexService;
	}

	public QuavobexDao getQuavobexDao() throws NullActivityException {
		QuavobexApplication application = (QuavobexApplication) getMyActivity().getApplication();
		return application.getQuavobexDao();
	}
	/**
	 * Dispatching a down and an up event sends the press through the activity's own key handling,
	 * the same path a hardware back key takes. The title bar's back button uses it.
	 */
	public void simulateBackPressed() {
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK);
		getActivity().dispatchKeyEvent(downEvent);
		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		getActivity().dispatchKeyEvent(upEvent);
	}

	/**
	 * Pops one entry when there is one. Any failure, including a detached fragment, is only
	 * printed.
	 */
	public void backPressed() {
		try {
			FragmentManager supportFragmentManager = getMyActivity()
					.getSupportFragmentManager();
			int backStackEntryCount = supportFragmentManager
					.getBackStackEntryCount();
			if (backStackEntryCount > 0) {
				supportFragmentManager.popBackStack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The count is read once and one pop is queued per entry. For example, three entries give
	 * three queued pops, which together empty the stack once they run.
	 */
	public void backAllPressed() {
		try {
			FragmentManager supportFragmentManager = getMyActivity()
					.getSupportFragmentManager();
			int backStackEntryCount = supportFragmentManager
					.getBackStackEntryCount();
			for (int i = 0; i < backStackEntryCount; i++) {
				supportFragmentManager.popBackStack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FragmentActivity getMyActivity() throws NullActivityException {
		if (getActivity() == null) {
			throw new NullActivityException();
		}
		return getActivity();
	}

	public void showToast(String msg) {
		Toast.makeText(QuavobexApplication.getInstance(), msg, 500).show();
	}

	/**
	 * The layout must contain main_layout_title, title_lable and btn_title_layout_back. A null or
	 * empty title shows as blank.
	 */
	public ViewGroup initTitle(View view, String titleText) {
		ViewGroup layoutTitle = (ViewGroup) view
				.findViewById(R.id.main_layout_title);
		TextView title = (TextView) view.findViewById(R.id.title_lable);
		title.setText(TextUtils.isEmpty(titleText) ? "" : titleText);
		view.findViewById(R.id.btn_title_layout_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						simulateBackPressed();
					}
				});
		return layoutTitle;
	}

	protected void alertErrorOrGoLogin(final Exception e) {
		alertErrorOrGoLogin(e, false);
	}

	/**
	 * Everything runs on the UI thread. An UnLoginException first routes to login: tourists get a
	 * LoginFragment over MainFragment (after one pop when closeAll is set), others have the whole
	 * back stack popped and activity.bindUI called. Then a message is chosen: JSONException is
	 * only printed, a connection timeout gets a fixed toast, and anything else, UnLoginException
	 * included, toasts its own message.
	 */
	protected void alertErrorOrGoLogin(final Exception e, final boolean closeAll) {
		try {
			getMyActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (e instanceof UnLoginException) {
							MainActivity activity = (MainActivity) getMyActivity();
							MainFragment mainFragment = activity.getMainFragment();
							if (isTourist) {
								if (closeAll) {
									backPressed();
								}
								addFragment(new LoginFragment(), mainFragment);
							} else {
								backAllPressed();
								activity.bindUI();
							}
						}
						if (e instanceof JSONException) {
							e.printStackTrace();
						} else if (e instanceof ConnectTimeoutException) {
							showToast("服务器连接超时");
						} else {
							showToast(e.getMessage());
						}
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (NullActivityException e1) {
			e1.printStackTrace();
		}

	}
	
	public interface OnfinishSelectTime {
		void onFinish();
	}

	/**
	 * Pre-selects orignTime in a 24-hour picker. On confirm it writes zero-padded "HH:mm" to tv
	 * and then calls the optional callback.
	 */
	protected void setTimeDialog(final TextView tv, String title,
			String orignTime, final OnfinishSelectTime onfinishSelectTime) throws NullActivityException, ParseException {
		AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(
				getMyActivity());
		LinearLayout linearLayout = (LinearLayout) (getMyActivity()
				.getLayoutInflater().inflate(R.layout.time_dialog, null));
		final TimePicker timePicker = (TimePicker) linearLayout
				.findViewById(R.id.time_picker);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// orignTime must be "H:mm" and is joined to today's date so it can be parsed, for example
		// "9:05" selects 09:05. Unparsable text throws ParseException before any dialog is shown.
		calendar.setTime(df1.parse(df.format(new Date()) + " " + orignTime));
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		mDialogBuilder.setView(linearLayout);
		mDialogBuilder.setTitle(title);

		mDialogBuilder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						Integer mHour = timePicker.getCurrentHour();
						Integer mMinute = timePicker.getCurrentMinute();
						tv.setText(String.format("%02d:%02d", mHour, mMinute));
						if (onfinishSelectTime != null) {
							onfinishSelectTime.onFinish();
						}
						dialog.cancel();
					}
				});

		mDialogBuilder.setNegativeButton("取  消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog mAlertDialog = mDialogBuilder.create();
		mAlertDialog.show();
	}

	/**
	 * Walks the view tree depth-first and appends pickers in child order. Pickers nested inside
	 * another picker are not searched. list must be non-null.
	 */
	public void findNumberPickers(ViewGroup viewGroup, List<NumberPicker> list) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);

			if (child instanceof NumberPicker) {
				list.add((NumberPicker) child);
			} else if (child instanceof ViewGroup) {
				findNumberPickers((ViewGroup) child, list);
			}
		}
	}
	
	/**
	 * A year-and-month picker whose confirm writes "yyyy-MM" to dateTextView. It then cancels the
	 * dialog and forwards the same dialog and id to onClickListener, which must not be null.
	 */
	protected void setMonthDialog(final TextView dateTextView,
			Date defautDate, final DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout linearLayout = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.date_dialog, null);
		final DatePicker datePicker = (DatePicker) linearLayout
				.findViewById(R.id.date_picker);
		datePicker.setCalendarViewShown(false);
		// hide the day picker so only year and month can be chosen
		datePicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(
				View.GONE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(defautDate);
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, 0,
				null);
		builder.setView(linearLayout);
		builder.setTitle("设置日期信息");
		builder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						StringBuffer months = new StringBuffer();
						months.append(String.format(
								"%d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1));
						// DatePicker months are 0-based, so index 2 is written as "03".
						dateTextView.setText(months);
						dialog.cancel();
						onClickListener.onClick(dialog, id);
					}
				});

		builder.setNegativeButton("取  消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	protected void setDateDialog(final TextView dateTextView,
			Date defautDate) {
		setDateDialog(dateTextView, defautDate, false);
	}

	/**
	 * Confirm writes "yyyy-MM-dd", plus a space and the weekday from getWeekString when showWeek
	 * is set. It then stores the same string through getCurrentUser().setBirthday.
	 */
	protected void setDateDialog(final TextView dateTextView,
			Date defautDate, final boolean showWeek) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout linearLayout = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.date_dialog, null);
		final DatePicker datePicker = (DatePicker) linearLayout
				.findViewById(R.id.date_picker);
		datePicker.setCalendarViewShown(false);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(defautDate);
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		builder.setView(linearLayout);
		builder.setTitle("设置日期信息");
		builder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							StringBuffer months = new StringBuffer();
							months.append(String.format(
									"%d-%02d-%02d",
									datePicker.getYear(),
									datePicker.getMonth() + 1,
									datePicker.getDayOfMonth()));
							if (showWeek) {
								dateTextView.setText(months + " "
										+ getWeekString(months.toString()));
							} else {
								dateTextView.setText(months);
							}
							// Also stores the picked date as the birthday on getCurrentUser(). If the
							// service or activity is missing, the exception is only logged.
							getQuavobexService().getCurrentUser().setBirthday(months.toString());
							// The dialog is only cancelled after the service call succeeds. If
							// that call throws, the dialog stays open.
							dialog.cancel();
						} catch (NullServiceException e) {
							e.printStackTrace();
						} catch (NullActivityException e) {
							e.printStackTrace();
						}
					}
				});

		builder.setNegativeButton("取  消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	/**
	 * Returns 0 instead of throwing when the class or field is missing or the fragment is
	 * detached.
	 */
	public int getResIdNT(String subPackage, String name) {
		int resId = 0;
		try {
			resId = getResId(subPackage, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	
	/**
	 * For example ("drawable", "ic_launcher") loads the class <packageName>.R$drawable and reads
	 * its static int field ic_launcher. This only works when R is generated under the app's
	 * package name.
	 */
	public int getResId(String subPackage, String name)
			throws ClassNotFoundException, NullActivityException,
			IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException {
		// look the id up in the generated R class by reflection
		String fullName = getMyActivity().getPackageName() + ".R$"
				+ subPackage;
		Class<?> clz = Class.forName(fullName);
		Field field = clz.getField(name);
		return field.getInt(null);
	}


	/**
	 * Parses "yyyy-MM-dd" and returns the weekday as a two-character string: a fixed prefix plus
	 * the matching day character, one of seven branches. Returns null if parsing fails.
	 */
	public String getWeekString(String dateStrFormat) {
		String chinaWeek = null;
		try {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
			Date date = s.parse(dateStrFormat);
			calendar.setTime(date);
			chinaWeek = "周";
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				chinaWeek = chinaWeek + "日";
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
				chinaWeek = chinaWeek + "一";
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
				chinaWeek = chinaWeek + "二";
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
				chinaWeek = chinaWeek + "三";
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
				chinaWeek = chinaWeek + "四";
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
				chinaWeek = chinaWeek + "五";
			}
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				chinaWeek = chinaWeek + "六";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return chinaWeek;
	}

}
