/*
 * Shows one month of income entries in a pull-to-refresh list topped by a summary row. The caller
 * sets the month string and the total through the setters before the view is built. initView turns
 * the month into its first and last day, and refresh and append send those dates with a paging
 * cursor to the service on its worker. Results arrive in onPostExecute as a Locator whose entries
 * go into viewMoneyDetails, where index 0 is always a blank placeholder that the adapter draws as
 * the summary row. The cursor and the dates are shared between UI code and the background tasks.
 */
package cn.quavobex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Locator;
import cn.quavobex.model.MoneyDetail;
import cn.quavobex.ui.account.LoginNeedFragment;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MoneyDetailFragment extends LoginNeedFragment {
	/**
	 * Month string in yyyy-MM form; it is parsed in initView and shown in the summary row.
	 */
	private String yearMonth;
	/**
	 * Total text, shown unchanged in the summary row.
	 */
	private String countMonth;
	/**
	 * Paging cursor, created by refresh and replaced or advanced by each fetch; it is null until
	 * the first refresh task runs.
	 */
	private SplitPage splitPage;
	/**
	 * First and last day of the month, formatted with format for each service call; both stay null
	 * if yearMonth fails to parse.
	 */
	private Date firstDay;
	private Date lastDay;
	/**
	 * Day-level pattern for the service calls; initView's local yyyy-MM formatter shadows it.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View moneyDetailView = inflater.inflate(R.layout.money_detail_layout,
				null);
		initTitle(moneyDetailView, "收入清单");
		mAbPullListView = (AbPullListView) moneyDetailView
				.findViewById(R.id.order_listview);
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.setAdapter(moneyDetailBaseAdapter = new MoneyDetailBaseAdapter());
		mAbPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		mAbPullListView.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				try {
					refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadMore() {
				try {
					append();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		try {
			// Placeholder at index 0, so the adapter's first row is the summary header even before
			// any data arrives.
			viewMoneyDetails.add(new MoneyDetail());
			// The local formatter shadows the field. yearMonth must match yyyy-MM; otherwise the
			// ParseException is caught below and refresh is skipped, leaving only the header. A
			// null yearMonth is not caught, so setYearMonth must come first.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
			Calendar instance = Calendar.getInstance();
			instance.setTime(format.parse(yearMonth));
			instance.set(Calendar.DAY_OF_MONTH, 1);
			firstDay = instance.getTime();
			// last day of the same month as firstDay
			Calendar lastDayCalendar = Calendar.getInstance();
			lastDayCalendar.setTime(firstDay);
			// Day 0 of the next month rolls back to the last day of this one: from the 1st of
			// February, adding a month gives the 1st of March, and day 0 then gives the 28th or
			// 29th of February.
			lastDayCalendar.add(Calendar.MONTH, 1);
			lastDayCalendar.set(Calendar.DAY_OF_MONTH, 0);
			lastDay = lastDayCalendar.getTime();
			// The first load runs only when both dates were computed.
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return moneyDetailView;
	}

	/**
	 * Fetches the next page for the same date range on the service's worker. A null return from
	 * myMoneyDetail advances the current page by one (page 1 becomes 2), so the next pull asks for
	 * the following page; otherwise the returned cursor replaces splitPage. onPostExecute appends
	 * the Locator's entries after those already shown, errors go to alertErrorOrGoLogin, and the
	 * footer spinner stops in onFinally. Needs the splitPage set by an earlier refresh.
	 */
	protected void append() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				super.run();
				SplitPage temp;
				try {
					temp = getQuavobexService().myMoneyDetail(splitPage,
							format.format(firstDay),
							format.format(lastDay));
					if (temp == null) {
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
					} else {
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onPostExecute(Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							// The result must be a Locator; any other type throws
							// ClassCastException on the UI thread.
							Locator locator = (Locator) result;
							List<MoneyDetail> moneyDetails = locator
									.getMoneyDetails();
							viewMoneyDetails.addAll(moneyDetails);
							moneyDetailBaseAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception exception) {
				alertErrorOrGoLogin(exception);
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAbPullListView.stopLoadMore();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Starts a fresh cursor of five items per page and fetches it for the firstDay to lastDay
	 * range, using the same null rule as append. onPostExecute rebuilds the list as the
	 * placeholder plus the returned entries, and the header spinner stops in onFinally.
	 */
	protected void refresh() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					splitPage = new SplitPage();
					splitPage.setPageSize(5);
					SplitPage temp = getQuavobexService().myMoneyDetail(
							splitPage, format.format(firstDay),
							format.format(lastDay));
					if (temp == null) {
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
					} else {
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onPostExecute(Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							Locator locator = (Locator) result;
							List<MoneyDetail> moneyDetails = locator
									.getMoneyDetails();
							// Clearing and re-adding the placeholder together keeps the header at
							// index 0 after every reload.
							viewMoneyDetails.clear();
							viewMoneyDetails.add(new MoneyDetail());
							viewMoneyDetails.addAll(moneyDetails);
							moneyDetailBaseAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception exception) {
				alertErrorOrGoLogin(exception);
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAbPullListView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private MoneyDetailBaseAdapter moneyDetailBaseAdapter;
	private AbPullListView mAbPullListView;
	private List<MoneyDetail> viewMoneyDetails = new ArrayList<MoneyDetail>();

	/**
	 * Draws position 0 with the head layout from HeadViewHolder and every other position with the
	 * item layout from ViewHolder. No view types are declared, so a recycled row can come back
	 * with the wrong layout.
	 */
	class MoneyDetailBaseAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				if (position == 0) {
					holder = new HeadViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				} else {
					holder = new ViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				}
			} else {
				// The tag holds the holder created with the row; when its class does not match
				// this position's kind, a new row is inflated instead of reusing this one.
				holder = (ViewHolder) convertView.getTag();
				if (holder instanceof HeadViewHolder && position != 0) {
					holder = new ViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				} else if (!(holder instanceof HeadViewHolder) && position == 0) {
					holder = new HeadViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				}
			}
			MoneyDetail moneyDetail = viewMoneyDetails.get(position);
			// The header branch must be tested first, because a HeadViewHolder's inherited item
			// fields are never bound and stay null.
			if (holder instanceof HeadViewHolder) {
				HeadViewHolder headViewHolder = (HeadViewHolder) holder;
				headViewHolder.money_detail_totals_yearMonth
						.setText(yearMonth + "总收入（元）");
				headViewHolder.money_detail_totals_countMonth
						.setText(countMonth);
			} else {
				// Status codes are turned into labels by the status helpers using the view's
				// context; concatenating an empty string turns the label into a String.
				holder.money_detail_item_moneyType.setText(MoneyDetail.MoneyTypeStatus
						.getValue(parent.getContext(),
								moneyDetail.getMoneyType()) + "");
				holder.money_detail_item_payTime.setText(moneyDetail
						.getMoneyTime());
				// The amount is shown with a yuan sign in front.
				holder.money_detail_item_amount.setText("¥"
						+ moneyDetail.getMoneyAmount());
				holder.money_detail_item_createMan.setText(moneyDetail
						.getVTruename());
				holder.money_detail_item_payState.setText(MoneyDetail.PayStatus
						.getValue(parent.getContext(),
								moneyDetail.getPayState()) + "");
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Clamps out-of-range positions: with four rows (the header plus three entries),
			// position 7 gives 0 and -1 gives 4.
			if (position >= viewMoneyDetails.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewMoneyDetails.size();
			}
			return position;
		}

		@Override
		public Object getItem(int position) {
			return viewMoneyDetails.get(position);
		}

		@Override
		public int getCount() {
			return viewMoneyDetails.size();
		}

		/**
		 * Holds one item row's views. convertView is ignored, and the parent is kept only for its
		 * context, which createItemViewGroup casts to Activity.
		 */
		class ViewHolder {
			TextView money_detail_item_moneyType;
			TextView money_detail_item_payTime;
			TextView money_detail_item_amount;
			TextView money_detail_item_createMan;
			TextView money_detail_item_payState;
			ViewGroup mParent;
			ViewGroup itemViewGroup;

			public ViewHolder(View convertView, ViewGroup parent) {
				mParent = parent;
			}

			/**
			 * Inflates a fresh row, binds its five text views and tags the row with this holder,
			 * so getView can recognise it when the row is recycled.
			 */
			public ViewGroup createItemViewGroup() {
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.money_detail_item, null);
				money_detail_item_moneyType = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_item_moneyType);
				money_detail_item_payTime = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_item_payTime);
				money_detail_item_amount = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_item_amount);
				money_detail_item_createMan = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_item_createMan);
				money_detail_item_payState = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_item_payState);
				itemViewGroup.setTag(this);
				return itemViewGroup;
			}
		}

		/**
		 * Summary-row holder: it overrides inflation to use the head layout and binds only the
		 * month and total views.
		 */
		class HeadViewHolder extends ViewHolder {

			TextView money_detail_totals_yearMonth;
			TextView money_detail_totals_countMonth;

			public HeadViewHolder(View convertView, ViewGroup parent) {
				super(convertView, parent);
			}

			@Override
			public ViewGroup createItemViewGroup() {
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.money_detail_head, null);
				money_detail_totals_yearMonth = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_totals_yearMonth);
				money_detail_totals_countMonth = (TextView) itemViewGroup
						.findViewById(R.id.money_detail_totals_countMonth);
				itemViewGroup.setTag(this);
				return itemViewGroup;
			}

		}

	}

	/**
	 * Must be called before the view is created, since initView parses this value; it also labels
	 * the header.
	 */
	public void setYearMonth(String yearMonth) {
		this.yearMonth = yearMonth;

	}

	/**
	 * Read by the header row on its next redraw; setting it does not trigger a reload.
	 */
	public void setCountMonth(String countMonth) {
		this.countMonth = countMonth;
	}

}
