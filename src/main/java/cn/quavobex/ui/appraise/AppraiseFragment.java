/*
 * Shows a user's reviews page by page in a pull list, with a radio group switching between reviews
 * received and reviews given. Every load runs on the service's worker: refresh starts a fresh
 * five-row SplitPage, append continues the stored one, and both call getReviewList with an
 * appraiseType filter built from the user's side and the tab. Results land in mUser's appraise
 * list, which UI-thread callbacks copy into viewAppraises, the list the adapter reads; onFinally
 * always stops the pull spinner.
 */
package cn.quavobex.ui.appraise;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.QuavobexNao;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Locator;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.User;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reviews of one user under two tabs: received and given. setUser is required before the view is
 * built. Pull down reloads from the first page and pull up appends the next page.
 */
public class AppraiseFragment extends BackFragment {

	/**
	 * Its class decides the type filter: a Locator instance counts as a guide, any other user as a
	 * tourist.
	 */
	private User mUser;
	/**
	 * True on the "received" tab, the default.
	 */
	private boolean receive = true;

	public void setUser(User user) {
		this.mUser = user;
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View appraiseView = inflater.inflate(R.layout.radio_appraise, null);
		initTitle(appraiseView, "评价");
		// Pull down runs refresh and pull up runs append; a failure to reach the service or
		// activity there is only printed.
		mAbPullListView = (AbPullListView) appraiseView.findViewById(R.id.appraise_listview);
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.setAdapter(appraiseBaseAdapter = new AppraiseBaseAdapter());
		mAbPullListView.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				try {
					AppraiseFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onLoadMore() {
				try {
					AppraiseFragment.this.append();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		RadioGroup radioGroup = (RadioGroup) appraiseView.findViewById(R.id.appraise_tab_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// All tabs are greyed before the new one is coloured, so only the checked tab is
				// highlighted.
				resetRadioButtons(group);
				selectedRadioButton(group, checkedId);
				// Set before refresh so both the new query and the adapter's choice of nickname
				// follow the new tab.
				receive = R.id.appraise_tab_receive == checkedId;
				try {
					AppraiseFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		// Colours the initial state once, since the listener only reacts to later changes; with
		// nothing checked every tab stays grey.
		resetRadioButtons(radioGroup);
		RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
		if (radioButton != null) {
			selectedRadioButton(radioGroup, radioGroup.getCheckedRadioButtonId());
		}
		// First load, for the default received tab.
		refresh();
		return appraiseView;
	}

	private void resetRadioButtons(RadioGroup group) {
		// Every child is cast to RadioButton, so the group must hold nothing else.
		for (int i = 0; i < group.getChildCount(); i++) {
			((RadioButton) group.getChildAt(i)).setTextColor(0xff939393);
		}
	}

	private void selectedRadioButton(RadioGroup group, int checkedId) {
		((RadioButton) group.findViewById(checkedId)).setTextColor(0xff36c2f0);
	}

	/**
	 * A review's type is its writer's side. Received reviews of a guide come from tourists and
	 * those of a tourist from guides; given reviews carry the user's own side.
	 */
	private String[] getSelectPara() {
		// For example a guide on the received tab gives true == true, so tourist, key 2; a guide
		// on the given tab gives true == false, so guide, key 1; a tourist on the received tab
		// gives false == true, so guide, key 1.
		boolean writerIsTourist = (mUser instanceof Locator) == receive;
		Appraise.Type type = writerIsTourist ? Appraise.Type.type_tourist : Appraise.Type.type_locator;
		return new String[] { type.getKey().toString() };
	}

	/**
	 * The local column that links a review to the user: the reviewed user on the received tab,
	 * the writer on the given one.
	 */
	private String getParaKey() {
		return receive ? "toUserCode" : "fromUserCode";
	}

	private SplitPage splitPage;

	private SplitPage loadPage() throws NullServiceException, NullActivityException {
		// The clause's single ? is bound to the one-element array from getSelectPara, getParaKey
		// names the column matched against mUser, and the current splitPage is passed along.
		return getQuavobexService().getReviewList(mUser, new String[] { "and appraiseType = ?" },
				getParaKey(), getSelectPara(), splitPage);
	}

	/**
	 * Continues from the splitPage left by the last refresh or append.
	 */
	protected void append() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					SplitPage temp = loadPage();
					// A null result advances the page number of the kept page by one, so the next
					// call asks for the following page; otherwise the page the service returned,
					// with its own counters, replaces it.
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

			@Override
			public void onPostExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Adds mUser's appraise list, as it stands after the load, to the rows
							// already shown.
							viewAppraises.addAll(mUser.getAppraises());
							appraiseBaseAdapter.notifyDataSetChanged();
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

	protected void refresh() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					// A new page object on each refresh, which discards how far append has got.
					splitPage = new SplitPage();
					// Five reviews per request.
					splitPage.setPageSize(5);
					SplitPage temp = loadPage();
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

			@Override
			public void onPreExecute() {
				// Runs for the cached rows and again for the server's.
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cleared before refilling, so switching tabs never mixes the two
							// lists.
							viewAppraises.clear();
							viewAppraises.addAll(mUser.getAppraises());
							appraiseBaseAdapter.notifyDataSetChanged();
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

	private AppraiseBaseAdapter appraiseBaseAdapter;
	private AbPullListView mAbPullListView;
	/**
	 * The adapter reads only this copy, which is changed only on the UI thread next to
	 * notifyDataSetChanged.
	 */
	private List<Appraise> viewAppraises = new ArrayList<Appraise>();

	class AppraiseBaseAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row is built once and its views cached in a holder; recycled rows skip the
			// findViewById calls.
			if (convertView == null) {
				// Casts the parent's context to Activity, so the list must live inside an
				// activity.
				Activity activity = (Activity) parent.getContext();
				ViewGroup itemViewGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.appraise_item, null);
				holder = new ViewHolder();
				holder.appraise_item_fromOrToMan_nickname = (TextView) itemViewGroup.findViewById(R.id.appraise_item_fromOrToMan_nickname);
				holder.appraise_item_createTime = (TextView) itemViewGroup.findViewById(R.id.appraise_item_createTime);
				holder.appraise_item_score = (RatingBar) itemViewGroup.findViewById(R.id.appraise_item_score);
				holder.appraise_item_content = (TextView) itemViewGroup.findViewById(R.id.appraise_item_content);
				holder.appraise_item_imageList = (ViewGroup) itemViewGroup.findViewById(R.id.appraise_item_imageList);
				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Appraise appraise = viewAppraises.get(position);
			// the writer on the received tab, the reviewed user on the given one
			holder.appraise_item_fromOrToMan_nickname.setText(receive ? appraise.getFromManNickname() : appraise.getToManNickname());
			holder.appraise_item_createTime.setText(appraise.getCreateTime());
			holder.appraise_item_score.setRating(appraise.getScore());
			holder.appraise_item_content.setText(appraise.getContent());
			// A recycled row still holds the previous review's thumbnails, so they are removed
			// before this review's are added.
			holder.appraise_item_imageList.removeAllViews();
			for (PicAttach attach : appraise.getImageList()) {
				View thumbnail = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_data_view, holder.appraise_item_imageList, false);
				// Each thumbnail loads the small picture from the server's download endpoint,
				// keyed by the attach's small picture code.
				imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + attach.getSmallPicAddr(),
						(ImageView) thumbnail.findViewById(R.id.custom_data_imageview), options);
				holder.appraise_item_imageList.addView(thumbnail);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows have no stable ids.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return viewAppraises.get(position);
		}

		@Override
		public int getCount() {
			return viewAppraises.size();
		}

		class ViewHolder {
			TextView appraise_item_fromOrToMan_nickname;
			TextView appraise_item_createTime;
			RatingBar appraise_item_score;
			TextView appraise_item_content;
			ViewGroup appraise_item_imageList;
		}
	}
}
