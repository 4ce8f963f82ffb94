/*
 * Shows the logged-in tourist's wallet as a pull-to-refresh list. The first row is a header
 * showing the free-time balance and a share button; the rows after it are discount cards.
 * refresh() and append() run on the service executor and fetch pages of free-time detail through
 * the shared splitPage cursor, five entries per page. They then rebuild or extend
 * viewDiscountCards on the UI thread from the Tourist object their callback receives. Index 0 of
 * that list is a blank card standing in for the header, so card data starts at index 1. The header
 * re-reads the balance from the server each time it is bound.
 */
package cn.quavobex.ui.tourist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.QuavobexApplication;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.DiscountCard;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.account.LoginNeedFragment;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;

import java.util.ArrayList;
import java.util.List;

public class TouristNotecaseFragment extends LoginNeedFragment {

	/**
	 * Backing list for the adapter; after initView it is only changed inside UI-thread runnables,
	 * and refresh keeps the blank header entry at index 0.
	 */
	private List<DiscountCard> viewDiscountCards = new ArrayList<DiscountCard>();
	private AbPullListView mAbPullListView;
	private DiscountCardBaseAdapter discountCardBaseAdapter;
	/**
	 * Paging cursor shared by both loaders: refresh replaces it with a fresh one, and append
	 * continues from wherever it was left.
	 */
	private SplitPage splitPage;
	private Tourist mTourist;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.tourist_notecase, null);
		initTitle(fragmentView, "我的钱包");

		mAbPullListView = (AbPullListView) fragmentView.findViewById(R.id.tourist_notecase_listview);
		// Pulling down calls refresh and pulling up calls append, through the listener set below.
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.setAdapter(discountCardBaseAdapter = new DiscountCardBaseAdapter());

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
		// Read once here so the header has a user to show before the first bind, which reads it
		// again.
		mTourist = (Tourist) getQuavobexService().getCurrentUser();
		// placeholder entry for the header row at position 0
		viewDiscountCards.add(new DiscountCard());
		try {
			// Initial load; until it completes the list holds only the header placeholder.
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return fragmentView;
	}

	class DiscountCardBaseAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder type is chosen by position: 0 gets a HeadViewHolder and any other
			// position gets a ViewHolder. The adapter declares no view types, so a recycled view
			// can carry the wrong holder. The tag check below detects this and inflates a fresh
			// row instead, for example when a header view is handed back for position 4.
			ViewHolder holder = null;
			if (convertView == null) {
				if (position == 0) {
					holder = new HeadViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				} else {
					holder = new ViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder instanceof HeadViewHolder && position != 0) {
					holder = new ViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				} else if (!(holder instanceof HeadViewHolder) && position == 0) {
					holder = new HeadViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				}
			}
			if (holder instanceof HeadViewHolder) {
				try {
					final HeadViewHolder headViewHolder = (HeadViewHolder) holder;
					// Each bind shows the cached balance first, then starts myFreeTime in the
					// background and rewrites the text on the UI thread once it finishes, so
					// scrolling back to the top triggers another request.
					mTourist = (Tourist) getQuavobexService().getCurrentUser();
					// Concatenating with "" turns the value into a String before passing it to
					// setText.
					headViewHolder.tourist_notecase_freeTime.setText(mTourist
							.getFreeTime() + "");
					headViewHolder.tourist_notecase_share
							.setOnClickListener(TouristNotecaseFragment.this);
					getQuavobexService().execute(new AsyncRunnable() {
						@Override
						public void run() {
							try {
								getQuavobexService().myFreeTime(mTourist);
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
										headViewHolder.tourist_notecase_freeTime
												.setText(mTourist.getFreeTime()
														+ "");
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
				// Position is at least 1 here, so it indexes the card directly, and the
				// placeholder at 0 is never read for card text.
				DiscountCard discountCard = viewDiscountCards.get(position);
				holder.tourist_notecase_costTime.setText(discountCard.getTimeVal() + "分钟");
				holder.tourist_notecase_disableDate.setText("有效期至："+ discountCard.getDisableDate());
				// A value of 1 shows the used marker; any other value hides it with GONE, so it
				// takes no space.
				holder.tourist_notecase_isUsed.setVisibility(discountCard.getIsUsed()==1?View.VISIBLE:View.GONE);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions are clamped: with 6 entries, position 9 gives id 0 and
			// position -1 gives id 6. Any other position is its own id.
			if (position >= viewDiscountCards.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewDiscountCards.size();
			}
			return position;
		}

		@Override
		public Object getItem(int position) {
			return viewDiscountCards.get(position);
		}

		@Override
		public int getCount() {
			return viewDiscountCards.size();
		}

		/**
		 * createItemViewGroup always inflates a new row and tags the root with this holder, which
		 * is how getView later recovers the holder and its type from getTag.
		 */
		class ViewHolder {
			ViewGroup mParent, itemViewGroup;
			TextView tourist_notecase_costTime;
			TextView tourist_notecase_disableDate;
			LinearLayout tourist_notecase_isUsed;

			public ViewHolder(View convertView, ViewGroup parent) {
				mParent = parent;
			}

			public ViewGroup createItemViewGroup() {
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.tourist_notecase_item, null);
				tourist_notecase_costTime = (TextView) itemViewGroup
						.findViewById(R.id.tourist_notecase_costTime);
				tourist_notecase_disableDate = (TextView) itemViewGroup
						.findViewById(R.id.tourist_notecase_disableDate);
				tourist_notecase_isUsed = (LinearLayout) itemViewGroup
						.findViewById(R.id.tourist_notecase_isUsed);
				itemViewGroup.setTag(this);
				return itemViewGroup;
			}
		}

		/**
		 * Extends ViewHolder so getView can cast either kind through the same variable; the
		 * inherited card fields stay null in a header.
		 */
		class HeadViewHolder extends ViewHolder {
			View tourist_notecase_share;
			TextView tourist_notecase_freeTime;

			public HeadViewHolder(View convertView, ViewGroup parent) {
				super(convertView, parent);
			}

			@Override
			public ViewGroup createItemViewGroup() {
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.tourist_notecase_head, null);
				tourist_notecase_freeTime = (TextView) itemViewGroup
						.findViewById(R.id.tourist_notecase_freeTime);
				tourist_notecase_share = itemViewGroup
						.findViewById(R.id.tourist_notecase_share);
				itemViewGroup.setTag(this);
				return itemViewGroup;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the header's share button is handled; the application shows the share UI.
		if (R.id.tourist_notecase_share == v.getId()) {
			QuavobexApplication application = QuavobexApplication.getInstance();
			application.showShare();
		}
	}

	/**
	 * Loads the next page. If the service returns null, the current page number is advanced by one
	 * so the next call asks for the following page, for example from 2 to 3. Otherwise the
	 * returned SplitPage becomes the cursor.
	 */
	protected void append() throws NullServiceException, NullActivityException{
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					SplitPage temp = getQuavobexService().myFreeTimeDetail(splitPage, null);
					if(temp == null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else {
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExecute(final Object object) {
				 try {
					 getMyActivity().runOnUiThread(new Runnable() {
						 
						 @Override
						 public void run() {
							 List<DiscountCard> discountCards = ((Tourist)object).getDiscountCards();
							 // New cards are appended after the existing rows with no check for
							 // duplicates, so the header placeholder stays at index 0.
							 viewDiscountCards.addAll(discountCards);
							 discountCardBaseAdapter.notifyDataSetChanged();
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
							mAbPullListView.stopLoadMore();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void refresh() throws NullServiceException, NullActivityException{
		getQuavobexService().execute(new AsyncRunnable() {
			
			@Override
			public void run() {
				try {
					// Each refresh restarts paging from a new cursor with five entries per page,
					// discarding any progress append had made.
					splitPage = new SplitPage();
					splitPage.setPageSize(5);
					SplitPage temp = getQuavobexService().myFreeTimeDetail(splitPage, null);
					if(temp == null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else {
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onPreExecute(final Object object) {
				 try {
					 getMyActivity().runOnUiThread(new Runnable() {
						 
						 @Override
						 public void run() {
							 List<DiscountCard> discountCards = ((Tourist)object).getDiscountCards();
							 // The list is cleared and the blank header entry is re-added before
							 // the cards, so index 0 remains the header row; without it the first
							 // card would be bound as the header.
							 viewDiscountCards.clear();
							 viewDiscountCards.add(new DiscountCard());
							 viewDiscountCards.addAll(discountCards);
							 discountCardBaseAdapter.notifyDataSetChanged();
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
							// Stops the pull-down indicator whether the load succeeded or failed.
							mAbPullListView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}


}
