/*
 * Shows the logged-in tourist's travel notes in a pull-to-refresh list whose first row is a header
 * with a cover image, a head portrait, and buttons to add a note or upload a cover. refresh()
 * starts a new SplitPage of five, runs the article request on the service executor, and rebuilds
 * viewTravelNotes as an empty header entry followed by the returned order shows. append() sends
 * the existing SplitPage and adds its results to the end. The adapter reads viewTravelNotes
 * directly and draws index 0 as the header row and every other index as a note row. Results from
 * AddTravelNotesFragment or TravelNotesDetail trigger a refresh, and activity results are
 * forwarded to upload views in the list so a picked cover can be uploaded and saved.
 */
package cn.quavobex.ui.tourist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.album.ImageGridFragment;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Attach;
import cn.quavobex.model.OrderShow;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TravelNotesFragment extends LoginNeedFragment {
	/**
	 * Paging state shared by refresh() and append(), and written from their background tasks;
	 * append() sends whatever value the last refresh or append left here.
	 */
	private SplitPage splitPage;
	/**
	 * Rows backing the adapter. initView and every refresh put an empty OrderShow at index 0,
	 * which only reserves the header row; notes start at index 1.
	 */
	private List<OrderShow> viewTravelNotes = new ArrayList<OrderShow>();
	private TravelNotesAdapter travelNotesAdapter;
	private AbPullListView mAbPullListView;
	/**
	 * Current user, read at startup and read again each time the header row is bound, so the cover
	 * and portrait follow the service's latest user object.
	 */
	private Tourist mTourist;
	/**
	 * The default background is used for both an empty URI and a failed load, and RGB_565 stores
	 * two bytes per pixel instead of the four of ARGB_8888.
	 */
	private DisplayImageOptions coverOptions;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater
				.inflate(R.layout.travel_notes, null);
		initTitle(fragmentView, "我的游记");
		coverOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.recommend_item_default_bg)
				.showImageOnFail(R.drawable.recommend_item_default_bg)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		mAbPullListView = (AbPullListView) fragmentView
				.findViewById(R.id.travel_notes_listview);
		// Pulling down calls refresh() and pulling up at the end calls append(), through the
		// listener set below.
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		mAbPullListView
				.getHeaderView()
				.setHeaderProgressBarDrawable(
						getResources().getDrawable(
								R.drawable.progress_circular));
		mAbPullListView
				.getFooterView()
				.setFooterProgressBarDrawable(
						getResources().getDrawable(
								R.drawable.progress_circular));
		mAbPullListView
				.setAdapter(travelNotesAdapter = new TravelNotesAdapter());

		mAbPullListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position 0 is the pull-to-refresh header; index 0 is the header placeholder
						if (position - 1 == 0) return;
						// For click position 3 the note at index 2, the second real note, is
						// opened as a detail page through addFragment.
						TravelNotesDetail travelNotesDetail = new TravelNotesDetail();
						travelNotesDetail.setOrderShow(viewTravelNotes
								.get(position-1));
						TravelNotesFragment.this.addFragment(travelNotesDetail);
					}
				});
		mAbPullListView.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				// Service or activity lookup failures are only printed, so the list keeps its
				// current rows.
				try {
					TravelNotesFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadMore() {
				try {
					TravelNotesFragment.this.append();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		mTourist = (Tourist) this.getQuavobexService().getCurrentUser();
		// Reserve index 0 for the header before the first load, so the header row renders with a
		// count of 1 even while the first page loads or if it fails.
		viewTravelNotes.add(new OrderShow());
		try {
			TravelNotesFragment.this.refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}

		return fragmentView;
	}

	/**
	 * Runs getCustomAttach(1) on the service executor; refresh() starts it alongside each list
	 * reload, and lookup failures inside the task are printed and dropped.
	 */
	private void loadCover() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					TravelNotesFragment.this.getQuavobexService()
							.getCustomAttach(1);
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	public void onFragmentResult(Intent data) {
		super.onFragmentResult(data);
		// Only results flagged RESULT=true count, and only when REQUESTCODE equals the key
		// getTarget builds from this fragment's tag and the adding or detail fragment class; any
		// other result is ignored.
		if (null != data && data.getBooleanExtra("RESULT", false)) {
			if (getTarget(getTag(), AddTravelNotesFragment.class).equals(
					data.getStringExtra("REQUESTCODE"))
					|| getTarget(getTag(), TravelNotesDetail.class).equals(
							data.getStringExtra("REQUESTCODE"))) {
				try {
					TravelNotesFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Image-pick results arrive at the fragment, so every UploadImageView currently attached
		// under the list is found and given the same request code, result code and data.
		super.onActivityResult(requestCode, resultCode, data);
		List<UploadImageView> uploadImageViews = new ArrayList<UploadImageView>();
		findItemUploadImageView(mAbPullListView, uploadImageViews);
		for (UploadImageView uploadImageView : uploadImageViews) {
			uploadImageView.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Depth-first search that adds UploadImageViews under viewGroup to the caller's list. Once a
	 * direct child is an UploadImageView, the loop over that group stops and later siblings in the
	 * same group are skipped, but the search goes on in the parent's remaining children. An empty
	 * group adds nothing.
	 */
	public static void findItemUploadImageView(ViewGroup viewGroup,
			List<UploadImageView> uploadImageViews) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof UploadImageView) {
				uploadImageViews.add(((UploadImageView) child));
				break;
			} else if (child instanceof ViewGroup) {
				findItemUploadImageView(((ViewGroup) child), uploadImageViews);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.travel_notes_btn_add == v.getId()) {// 按钮
			AddTravelNotesFragment addTravelNotesFragment = new AddTravelNotesFragment();
			addFragment(addTravelNotesFragment);
		} else if (R.id.travel_notes_btn_add_cover == v.getId()) {
			ViewGroup viewGroup = (ViewGroup) v;
			UploadImageView uploadImageView = (UploadImageView) viewGroup
					.findViewById(R.id.travel_notes_btn_add_cover_buttom);
			uploadImageView.showImagePickDialog();
		}
	}

	/**
	 * Loads the next page with the current splitPage on the service executor. If the request
	 * returns null, the page number is still advanced by one so the next pull asks for the
	 * following page; otherwise the returned SplitPage replaces the old one.
	 */
	protected void append() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					SplitPage temp = TravelNotesFragment.this.getQuavobexService()
							.getCustomArticleList(splitPage, null, null, null);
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
			public void onPostExecute(final Object object) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The callback object is cast to Tourist and its order shows are
							// appended without clearing, so the header entry stays at index 0.
							List<OrderShow> orderShows = ((Tourist) object)
									.getOrderShows();
							viewTravelNotes.addAll(orderShows);
							travelNotesAdapter.notifyDataSetChanged();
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
					// The footer spinner is stopped here, posted to the UI thread because it
					// touches the list view.
					getMyActivity().runOnUiThread(new Runnable() {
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
	 * Starts loadCover, then reloads the first page. A new SplitPage with page size 5 is created
	 * inside the task, so a refresh drops the paging position that append() had reached. A null
	 * result bumps the page number; otherwise the returned SplitPage is kept for append().
	 */
	protected void refresh() throws NullServiceException, NullActivityException {
		loadCover();
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					splitPage = new SplitPage();
					splitPage.setPageSize(5);
					SplitPage temp = TravelNotesFragment.this.getQuavobexService()
							.getCustomArticleList(splitPage, null, null, null);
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
			public void onPreExecute(final Object object) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							List<OrderShow> orderShows = ((Tourist) object)
									.getOrderShows();
							// The rebuild must clear, re-add the empty header entry, and then add
							// the notes; without the re-add the first note would be drawn as the
							// header. With 5 returned notes the list holds 6 rows.
							viewTravelNotes.clear();
							viewTravelNotes.add(new OrderShow());
							viewTravelNotes.addAll(orderShows);
							travelNotesAdapter.notifyDataSetChanged();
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
						public void run() {
							// The pull-down header spinner is ended on the UI thread.
							mAbPullListView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	class TravelNotesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return viewTravelNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return viewTravelNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions are folded instead of throwing: with 6 rows, position 7 gives
			// id 0 and position -1 gives id 6, while in-range positions return themselves.
			if (position >= viewTravelNotes.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewTravelNotes.size();
			}
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder stored as the view's tag tells which layout a recycled view has. When a
			// header view arrives for a note position, or a note view for position 0, a fresh view
			// of the right layout is inflated, because the two layouts hold different child views.
			ViewHolder holder = null;
			if (null == convertView) {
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
			// At index 0 this is the empty header entry, and the header branch does not read it.
			final OrderShow orderShow = viewTravelNotes.get(position);
			if (holder instanceof HeadViewHolder) {// 头部
				try {
					final HeadViewHolder headViewHolder = (HeadViewHolder) holder;
					// The cover loads only when the user has a cover attach; otherwise the cover
					// view keeps what it already shows, or the empty-URI default.
					mTourist = (Tourist) TravelNotesFragment.this
							.getQuavobexService().getCurrentUser();
					if (null != mTourist.getCoverAttach()) {
						imageLoader
								.displayImage(
										QuavobexNao.PREFIXURL
												+ "/quavobex/otherApi/downloadfile.do?attachCode="
												+ mTourist.getCoverAttach()
														.getBigAttachCode(),
										headViewHolder.travel_notes_head_cover,
										coverOptions);
					}
					// The portrait URL appends the small head-portrait code to the same download
					// endpoint the cover uses.
					imageLoader.displayImage(QuavobexNao.PREFIXURL
							+ "/quavobex/otherApi/downloadfile.do?attachCode="
							+ mTourist.getSmallHeadPortrait(),
							headViewHolder.travelnotes_headPortrait,
							optionsHead);
					headViewHolder.travel_notes_btn_add
							.setOnClickListener(TravelNotesFragment.this);
					headViewHolder.travel_notes_btn_add_cover
							.setOnClickListener(TravelNotesFragment.this);
					// The 2x1 crop matches the header frame, whose height createItemViewGroup sets
					// to half the screen width.
					headViewHolder.travel_notes_btn_add_cover_buttom
							.setCropImage("2x1");
					headViewHolder.travel_notes_btn_add_cover_buttom
							.setNotifyImageViewDelay(true);
					headViewHolder.travel_notes_btn_add_cover_buttom
							.setOnUploadListener(new UploadImageView.OnUploadListener() {

								@Override
								public void onUploadImageFinish(
										final ImageView imageView) {
									try {
										getMyActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														imageView
																.setEnabled(true);
													}
												});
									} catch (NullActivityException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onUploadImageStart(
										final ImageView imageView) {
									// The image view is disabled while an upload runs;
									// onUploadImageFinish re-enables it on the UI thread.
									imageView.setEnabled(false);
								}

								@Override
								public void onUploadImage(ImageView imageView,
										final String url) {
									try {
										getMyActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														// The uploaded URL is saved as the user's cover
														// through addCover, started from the UI thread.
														addCover(url);
													}
												});
									} catch (NullActivityException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onUploadImageFailed() {
									try {
										getMyActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														TravelNotesFragment.this
																.showToast("上传失败！");
													}
												});
									} catch (NullActivityException e) {
										e.printStackTrace();
									}
								}

								// Stores the uploaded URL as an Attach of type 1 through
								// uploadCustomAttach on the service executor. Only a true result
								// shows the success toast and calls refresh(), which rebinds the
								// header so the cover is read again from the current user; a false
								// result shows nothing.
								private void addCover(final String url) {
									try {
										getQuavobexService().execute(
												new AsyncRunnable() {

													@Override
													public void run() {
														try {
															Attach attach = new Attach();
															attach.setAttachType(1);
															attach.setAttachCode(url);
															boolean rs = getQuavobexService()
																	.uploadCustomAttach(
																			attach);
															if (rs) {
																getMyActivity()
																		.runOnUiThread(
																				new Runnable() {

																					@Override
																					public void run() {

																						TravelNotesFragment.this
																								.showToast("封面添加成功!");
																						try {
																							TravelNotesFragment.this
																									.refresh();
																						} catch (NullServiceException e) {
																							e.printStackTrace();
																						} catch (NullActivityException e) {
																							e.printStackTrace();
																						}
																					}
																				});
															}
														} catch (NullServiceException e) {
															e.printStackTrace();
														} catch (NullActivityException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onError(
															Exception e) {
														alertErrorOrGoLogin(e);
													}
												});
									} catch (NullServiceException e) {
										e.printStackTrace();
									} catch (NullActivityException e) {
										e.printStackTrace();
									}
								}

								@Override
								public BaseFragment getBaseFragment() {
									return TravelNotesFragment.this;
								}

							});
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}

			} else {
				try {
					// createTime must parse as yyyy-MM-dd. The day of month and the month number
					// fill two text views, so a time in the third month shows "3月". Any parse or
					// null failure is caught and printed, leaving these two views unchanged.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(sdf.parse(orderShow.getCreateTime()));
					holder.travel_notes_item_createTime_date
							.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
					// Calendar.MONTH is zero-based
					holder.travel_notes_item_createTime_month
							.setText((calendar.get(Calendar.MONTH) + 1) + "月");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Title and content are rendered as HTML, so markup in them is interpreted rather
				// than shown as text.
				holder.travel_notes_item_title.setText(Html.fromHtml(orderShow
						.getTitle()));
				holder.travel_notes_item_content.setText(Html.fromHtml(orderShow
						.getContent()));
				List<PicAttach> imageList = orderShow.getImageList();
				// Only the first image is shown, using its small picture address. Rows without
				// images hide the view with GONE so it takes no space.
				if (imageList.size() > 0) {
					PicAttach attach = imageList.get(0);
					imageLoader
							.displayImage(
									QuavobexNao.PREFIXURL
											+ "/quavobex/otherApi/downloadfile.do?attachCode="
											+ attach.getSmallPicAddr(),
									holder.travel_notes_item_imageList_attach0,
									options);
					holder.travel_notes_item_imageList_attach0
							.setVisibility(View.VISIBLE);
				} else {
					holder.travel_notes_item_imageList_attach0
							.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		/**
		 * Header-row holder. It extends ViewHolder so every view tag can be cast to one type in
		 * getView, and the note fields it inherits stay null.
		 */
		class HeadViewHolder extends ViewHolder {

			ImageView travel_notes_head_cover;
			ImageView travelnotes_headPortrait;

			View travel_notes_btn_add;
			View travel_notes_btn_add_cover;
			UploadImageView travel_notes_btn_add_cover_buttom;

			public HeadViewHolder(View convertView, ViewGroup parent) {
				super(convertView, parent);
			}

			@Override
			public ViewGroup createItemViewGroup() {
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.travel_notes_head, null);
				ViewGroup travel_notes_head_framelayout = (ViewGroup) itemViewGroup
						.findViewById(R.id.travel_notes_head_framelayout);
				ViewGroup.LayoutParams layoutParams = travel_notes_head_framelayout
						.getLayoutParams();
				// For example, a screen 1080 px wide gives a 540 px frame, a 2:1 box that matches
				// the 2x1 cover crop.
				layoutParams.height = ImageGridFragment
						.getScreenWidth(activity) / 2;
				travel_notes_head_cover = (ImageView) itemViewGroup
						.findViewById(R.id.travel_notes_head_cover);
				travelnotes_headPortrait = (ImageView) itemViewGroup
						.findViewById(R.id.travel_notes_headPortrait);

				travel_notes_btn_add = itemViewGroup
						.findViewById(R.id.travel_notes_btn_add);
				travel_notes_btn_add_cover = itemViewGroup
						.findViewById(R.id.travel_notes_btn_add_cover);
				travel_notes_btn_add_cover_buttom = (UploadImageView) itemViewGroup
						.findViewById(R.id.travel_notes_btn_add_cover_buttom);

				// The tag stores this holder so getView can recognise and reuse the view.
				itemViewGroup.setTag(this);
				return itemViewGroup;
			}
		}

		/**
		 * Note-row holder. The constructor keeps only the parent, whose context must be an
		 * Activity because createItemViewGroup casts it to get the inflater.
		 */
		class ViewHolder {

			ImageView travel_notes_item_imageList_attach0;
			TextView travel_notes_item_createTime_date;
			TextView travel_notes_item_createTime_month;
			TextView travel_notes_item_title;
			TextView travel_notes_item_content;

			ViewGroup mParent;
			ViewGroup itemViewGroup;

			public ViewHolder(View convertView, ViewGroup parent) {
				this.mParent = parent;
			}

			public ViewGroup createItemViewGroup() {
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				// The layout is inflated with a null root, so its root layout parameters are not
				// resolved against a parent at inflate time.
				itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.travel_notes_item, null);

				travel_notes_item_createTime_date = (TextView) itemViewGroup
						.findViewById(R.id.travel_notes_item_createTime_date);
				travel_notes_item_createTime_month = (TextView) itemViewGroup
						.findViewById(R.id.travel_notes_item_createTime_month);
				travel_notes_item_imageList_attach0 = (ImageView) itemViewGroup
						.findViewById(R.id.travel_notes_item_imageList_attach0);
				travel_notes_item_title = (TextView) itemViewGroup
						.findViewById(R.id.travel_notes_item_title);
				travel_notes_item_content = (TextView) itemViewGroup
						.findViewById(R.id.travel_notes_item_content);
				// The tag lets getView fetch this holder again when the view is recycled.
				itemViewGroup.setTag(this);

				return itemViewGroup;
			}
		}
	}

}
