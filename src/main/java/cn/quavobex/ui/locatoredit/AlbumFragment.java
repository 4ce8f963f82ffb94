/*
 * Shows a locator's album as a three-column, pull-to-refresh photo grid, along with one voice clip
 * that can be recorded, played and deleted. refresh rebuilds the grid list with a placeholder at
 * index 0 for the add-photo cell and restarts paging at pages of nine, while append asks the
 * service for the next page using the same shared SplitPage. The edit and finish buttons switch a
 * selection mode, and on finish the checked albums are deleted through the service. Holding the
 * record button records audio, which is uploaded, registered as an attach of type 2 and then shown
 * in the seekbar. Service calls run through AsyncRunnable, and the view changes they cause are
 * posted back with runOnUiThread.
 */
package cn.quavobex.ui.locatoredit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.quavobex.BackFragment;
import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.album.ImageGridFragment;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Album;
import cn.quavobex.model.Attach;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.view.AudioPlaySeekbar;
import cn.quavobex.view.CycleImageButton;
import cn.quavobex.view.UploadImageView;

import com.buihha.audiorecorder.Mp3Recorder;
import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AlbumFragment extends BackFragment {
	
	protected static final String TAG = "AlbumFragment";
	
	/**
	 * Dereferenced in initView and in every load, so setLocator must be called before the view is
	 * created.
	 */
	private Locator mLocator;
	private View album_layout_edit;
	private View album_layout_finish;
	/**
	 * True between an edit click and a finish click; getView reads it to decide whether photo
	 * cells show their toggle button.
	 */
	private boolean album_editing;
	private AbPullGridView mAbPullGridView;
	/**
	 * Backing list of the grid adapter: index 0 is always an empty Album standing for the
	 * add-photo cell, and real albums start at index 1.
	 */
	private List<Album> viewAlbums = new ArrayList<Album>();
	/**
	 * Albums checked in edit mode, matched with contains and remove, so membership follows Album
	 * equality; refresh empties it and a finished delete clears it.
	 */
	private List<Album> selectedDataList=new ArrayList<Album>();
	private AudioPlaySeekbar activity_main_audioplayseekbar;
	private ImageButton album_layout_audio_recode;
	private ImageView album_layout_audio_recode_tips;
	private Chronometer album_layout_audio_recode_chronometer;
	private RelativeLayout album_layout_audio_recode_layout;
	private TextView album_layout_recode_tips;
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,NullActivityException,UnLoginException, BussinessException {
		// The title, the back button and the rest below are wired onto the freshly inflated layout
		// before it is returned.
		super.initView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.album_layout,
				null);
		
		initTitle(view, "我的相册");
		
		// 左上返回事件
		view.findViewById(R.id.btn_title_layout_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Sets the inherited result intent, keyed by this fragment's tag, before
						// the simulated back press so the previous screen can read that the album
						// was closed normally.
						data = new Intent();
						data.putExtra("REQUESTCODE", getTag());
						data.putExtra("RESULT", true);
						simulateBackPressed();
					}
				});

		album_layout_edit = view.findViewById(R.id.album_layout_edit);
		album_layout_edit.setOnClickListener(this);
		album_layout_edit.setVisibility(View.VISIBLE);

		album_layout_finish = view.findViewById(R.id.album_layout_finish);
		album_layout_finish.setOnClickListener(this);
		album_layout_finish.setVisibility(View.VISIBLE);
		// Finish stays disabled until edit is pressed, so a delete can only start from inside edit
		// mode.
		album_layout_finish.setEnabled(false);
		
		album_layout_audio_recode_chronometer=(Chronometer) view.findViewById(R.id.album_layout_audio_recode_chronometer);
		album_layout_recode_tips = (TextView) view.findViewById(R.id.album_layout_recode_tips);
		album_layout_audio_recode_layout = (RelativeLayout) view.findViewById(R.id.album_layout_audio_recode_layout);
		activity_main_audioplayseekbar = (AudioPlaySeekbar) view
				.findViewById(R.id.activity_main_audioplayseekbar);
		activity_main_audioplayseekbar
				.setAudioPlayListener(new AudioPlaySeekbar.AudioPlayListener() {

					@Override
					public void onStart() {
						// Stopping before starting makes a repeated start begin again from a
						// stopped play button rather than stacking on a running one.
						album_layout_audio_play.stop();
						album_layout_audio_play.start();
					}

					@Override
					public void onProgress(int progress) {

					}

					@Override
					public void onPause() {
						album_layout_audio_play.stop();
					}
				});
		// Chooses the initial state from the locator alone: the seekbar when an audio attach
		// exists, otherwise the recorder controls; the seekbar only gets its path later in
		// loadAudio.
		if(mLocator.getAudioAttach()==null){
			activity_main_audioplayseekbar.setVisibility(View.GONE);
			album_layout_recode_tips.setVisibility(View.VISIBLE);
			album_layout_audio_recode_layout.setVisibility(View.VISIBLE);
		}else
		{
			activity_main_audioplayseekbar.setVisibility(View.VISIBLE);
			album_layout_recode_tips.setVisibility(View.GONE);
			album_layout_audio_recode_layout.setVisibility(View.GONE);
		}
		
		activity_main_audioplayseekbar.getAudio_seekbar_layout_delete().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getQuavobexService().execute(new AsyncRunnable() {
						@Override
						public void run() {
							try {
								// Runs on the worker side; exceptions are only printed, so
								// onPostExecute still hides the player even if the delete call
								// threw.
								getQuavobexService().delGuideAttach(mLocator.getAudioAttach());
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
										// Clearing the attach keeps later onClick and loadAudio
										// checks consistent with the hidden player.
										mLocator.setAudioAttach(null);
										activity_main_audioplayseekbar.setVisibility(View.GONE);
										album_layout_recode_tips.setVisibility(View.VISIBLE);
										album_layout_audio_recode_layout.setVisibility(View.VISIBLE);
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
		album_layout_audio_play = (CycleImageButton) view.findViewById(R.id.album_layout_audio_play);
		// Three frames decoded from resources are handed to the play button, which onStart and
		// onPause above start and stop.
		album_layout_audio_play.setBitmaps(new Bitmap[] { BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.chatfrom_voice_playing_f3),
				BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.chatfrom_voice_playing_f2),
				BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.chatfrom_voice_playing_f1) });
		album_layout_audio_play.setOnClickListener(this);
		
		album_layout_audio_recode = (ImageButton) view.findViewById(R.id.album_layout_audio_recode);
		// Recording is driven by touch rather than click so that press, slide and release can be
		// told apart.
		album_layout_audio_recode.setOnTouchListener(onVoiceRecodeTouchListener);
		album_layout_audio_recode_tips = (ImageView) view.findViewById(R.id.album_layout_audio_recode_tips);
		// 获取控件
		mAbPullGridView = (AbPullGridView) view.findViewById(R.id.album_layout_gridView);
		
		// 上拉刷新&下拉加载更多
		mAbPullGridView.setPullRefreshEnable(true);
		mAbPullGridView.setPullLoadEnable(true);
		// The header and footer spinners both use the same circular progress drawable.
		mAbPullGridView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullGridView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		// 获取GridView 设置属性
		GridView gridView = mAbPullGridView.getGridView();
		gridView.setGravity(Gravity.CENTER);
		gridView.setHorizontalSpacing(0);
		// Three columns here match the width rule in getView, which divides the screen width by
		// three.
		gridView.setNumColumns(3);
		gridView.setPadding(5, 5, 5, 5);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(0);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	AlbumFragment.this.showToast("" + position);
	          }
		});
		// 设置Adapter
		myGridViewAdapter = new ImageGridAdapter();
		mAbPullGridView.setAdapter(myGridViewAdapter);
		// 下拉刷新监听器
		mAbPullGridView.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				try {
					// The grid's own pull gestures reuse the same refresh and append as the first
					// load, so paging state is shared between them.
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
			// The first load happens here, after the adapter is attached, so onPreExecute can fill
			// the grid at once.
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return view;
	}
	/**
	 * Fetches the attach of type 2, the type sendAudio registers, then on the UI thread either
	 * points the seekbar at its download URL or falls back to the recorder controls, depending on
	 * whether the locator now holds an audio attach.
	 */
	private void loadAudio()throws NullServiceException,NullActivityException{
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					// The return value is not used; the UI step reads the attach back from
					// mLocator instead.
					AlbumFragment.this.getQuavobexService().getGuideAttach(2);
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onPostExecute(Object result) {
				try {
					AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
							if(mLocator.getAudioAttach()!=null){
								activity_main_audioplayseekbar.setAudioPath(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="
										+mLocator.getAudioAttach().getAttachCode());
								activity_main_audioplayseekbar.setVisibility(View.VISIBLE);
								album_layout_recode_tips.setVisibility(View.GONE);
								album_layout_audio_recode_layout.setVisibility(View.GONE);
							}else{
								activity_main_audioplayseekbar.setVisibility(View.GONE);
								album_layout_recode_tips.setVisibility(View.VISIBLE);
								album_layout_audio_recode_layout.setVisibility(View.VISIBLE);
							}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public void setLocator(Locator locator) {
		this.mLocator = locator;
	}
	/**
	 * Paging cursor shared by refresh and append; both replace it from the worker thread with the
	 * page the service returns.
	 */
	private SplitPage splitPage ; 
	/**
	 * Loads the page after the current splitPage and, once done, appends the locator's albums to
	 * the grid and stops the footer spinner in onFinally, whether the load worked or not.
	 */
	protected void append()throws NullServiceException,NullActivityException{
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					SplitPage temp=AlbumFragment.this.getQuavobexService().getGuideAlbum(mLocator,splitPage);
					if(temp==null){
						// When the service returns no page, the page number is advanced by hand,
						// so the next append asks for the following page rather than repeating
						// this one.
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else
					{
						AlbumFragment.this.splitPage=temp;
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
					AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							List<Album> imageUrls = mLocator.getAlbums();
							// Adds to the end without clearing, so the placeholder at index 0 and
							// the already shown items stay in place.
							viewAlbums.addAll(imageUrls);
							myGridViewAdapter.notifyDataSetChanged();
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
					AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAbPullGridView.stopLoadMore();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Reloads the audio, then restarts paging: a new SplitPage with page size 9 is filled by the
	 * service, and the header spinner stops in onFinally.
	 */
	protected void refresh()throws NullServiceException,NullActivityException{
		loadAudio();
		getQuavobexService().execute(new AsyncRunnable() {	
			@Override
			public void run() {
				try {
					// A fresh cursor drops whatever page append had reached before.
					splitPage = new SplitPage();
					splitPage.setPageSize(9);
					SplitPage temp=AlbumFragment.this.getQuavobexService().getGuideAlbum(mLocator,splitPage);
					if(temp==null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else
					{
						AlbumFragment.this.splitPage=temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPreExecute() {
				try {
					AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs before the fetch, so the grid is rebuilt from whatever albums
							// mLocator holds at that moment; the selection is dropped along with
							// the old list.
							List<Album> imageUrls = mLocator.getAlbums();
							viewAlbums.clear();
							selectedDataList.clear();
							// This empty Album keeps the add-photo cell at position 0 and shifts
							// every real album by one.
							viewAlbums.add(new Album());
							viewAlbums.addAll(imageUrls);
							myGridViewAdapter.notifyDataSetChanged();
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
					AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAbPullGridView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	private ImageGridAdapter myGridViewAdapter;

	/**
	 * Adapter over viewAlbums with two kinds of cell: position 0 is an upload cell, and every
	 * other position shows a photo with an optional selection toggle.
	 */
	class ImageGridAdapter extends BaseAdapter {

		/**
		 * Caches a cell's child views in the convertView tag so recycled cells skip findViewById.
		 */
		class ViewHolder {
			UploadImageView photo_grid_items_imageview;
			ImageView photo_grid_items_check_tag;
			ProgressBar photo_grid_items_progressBar;
			ToggleButton photo_grid_items_toggleButton;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A view is inflated only when none is offered for reuse and the parent's context is
			// an Activity; otherwise the given convertView is assumed to carry a ViewHolder tag.
			if (null == convertView
					&& parent.getContext() instanceof Activity) {

				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup) layoutInflater
						.inflate(R.layout.photo_grid_items, null);

				UploadImageView photo_grid_items_imageview = (UploadImageView) itemViewGroup
						.findViewById(R.id.photo_grid_items_imageview);
				ProgressBar photo_grid_items_progressBar = (ProgressBar) itemViewGroup
						.findViewById(R.id.photo_grid_items_progressBar);
				ToggleButton photo_grid_items_toggleButton = (ToggleButton) itemViewGroup
						.findViewById(R.id.photo_grid_items_toggleButton);
				ImageView photo_grid_items_check_tag=(ImageView) itemViewGroup
						.findViewById(R.id.photo_grid_items_check_tag);
				holder = new ViewHolder();
				holder.photo_grid_items_imageview = photo_grid_items_imageview;
				holder.photo_grid_items_progressBar = photo_grid_items_progressBar;
				holder.photo_grid_items_toggleButton = photo_grid_items_toggleButton;
				holder.photo_grid_items_check_tag = photo_grid_items_check_tag;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ViewGroup.LayoutParams layoutParams = holder.photo_grid_items_imageview.getLayoutParams();
			// Each cell is square at a third of the screen width minus 10; on a 1080-pixel-wide
			// screen that is 1080 / 3 - 10 = 350 by 350.
			layoutParams.width = ImageGridFragment.getScreenWidth(parent
					.getContext()) / 3 - 10;
			layoutParams.height = layoutParams.width;
			holder.photo_grid_items_imageview.setLayoutParams(layoutParams);
			// The toggle gets the same square params so it covers the whole photo.
			holder.photo_grid_items_toggleButton.setLayoutParams(layoutParams);

			// Read before the branch, so position 0 yields the placeholder Album, which the upload
			// cell does not use.
			final Album album = viewAlbums.get(position);
			// 第一格为添加照片按钮
			if(position==0)
			{
				holder.photo_grid_items_imageview.setNoScale(true);
				holder.photo_grid_items_imageview.setImageResource(R.drawable.my_photo_add);
				// An Album tag on the image view is what findItemByAlbum looks for when routing
				// activity results to this upload cell.
				holder.photo_grid_items_imageview.setTag(new Album());
				holder.photo_grid_items_imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// A recycled photo cell may still show its toggle and check mark; the add cell has none.
				holder.photo_grid_items_toggleButton.setVisibility(View.GONE);
				holder.photo_grid_items_check_tag.setVisibility(View.GONE);
				setUploadListener(holder.photo_grid_items_imageview);
			}else
			{
				// Clears the upload and click handlers a recycled add cell may still carry, so a
				// photo cell neither uploads nor reacts to a stale handler.
				holder.photo_grid_items_imageview.setOnUploadListener(null);
				holder.photo_grid_items_imageview.setOnClickListener(null);
				holder.photo_grid_items_imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.displayImage(QuavobexNao.PREFIXURL
						+ "/quavobex/otherApi/downloadfile.do?attachCode="
						+ album.getBigAddrCode(),
						holder.photo_grid_items_imageview, options);
				if (album_editing) {
					holder.photo_grid_items_toggleButton.setVisibility(View.VISIBLE);
				} else {
					holder.photo_grid_items_toggleButton.setVisibility(View.GONE);
				}
				// The listener of the position this view showed before must not hear the check set here.
				holder.photo_grid_items_toggleButton.setOnCheckedChangeListener(null);
				// Restores the checked state from selectedDataList, since the recycled toggle may
				// hold the state of another album.
				if (selectedDataList.contains(album)) {
					holder.photo_grid_items_toggleButton.setChecked(true);
					holder.photo_grid_items_check_tag.setVisibility(View.VISIBLE);
				} else {
					holder.photo_grid_items_toggleButton.setChecked(false);
					holder.photo_grid_items_check_tag.setVisibility(View.GONE);
				}
				holder.photo_grid_items_imageview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewImageFragment viewImageFragment = new ViewImageFragment();
						List<String> images = new ArrayList<String>();
						// The viewer's list starts at index 1 to skip the placeholder, so grid
						// position p maps to viewer index p - 1; tapping the third cell (position
						// 2) opens the second image.
						for(int i=1;i<viewAlbums.size();i++)
						{
							Album album=viewAlbums.get(i);
							String url = QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+album.getBigAddrCode();
							images.add(url);
						}
						viewImageFragment.setImages(images);
						viewImageFragment.setPosition(position-1);
						addFragment(viewImageFragment);
					}
				});
			}
			
			// The listener below is attached to every cell, including the add cell, whose toggle
			// stays hidden.
			holder.photo_grid_items_toggleButton.setTag(position);
			final ViewHolder holder1 = holder;
			holder.photo_grid_items_toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Looks the album up again by the captured position when the check changes,
					// and adds or removes it only if that would change the list, so duplicates
					// never enter selectedDataList.
					Album album = viewAlbums.get(position);
					if (isChecked) {
						if (!selectedDataList.contains(album)) {
							holder1.photo_grid_items_check_tag.setVisibility(View.VISIBLE);
							selectedDataList.add(album);
						}
					} else {
						if (selectedDataList.contains(album)) {
							holder1.photo_grid_items_check_tag.setVisibility(View.GONE);
							selectedDataList.remove(album);
						}
					}
				}
			});
			return convertView;
		}


		/**
		 * Clamps the id instead of failing: with five items, position 7 gives 0 and position -1
		 * gives 5.
		 */
		public long getItemId(int position) {
			if (position >= viewAlbums.size()) {
				position = 0;
			}else if (position < 0) {
				position = viewAlbums.size();
			}
			return position;
		}

		public Object getItem(int position) {
			return viewAlbums.get(position);
		}

		public int getCount() {
			return viewAlbums.size();
		}
		
		
		/**
		 * Turns the add cell's image view into an uploader: it is disabled while an upload runs,
		 * and a finished upload's attach code becomes a new album through addAlbum, followed by a
		 * full refresh.
		 */
		private void setUploadListener(final UploadImageView imageView_upload){
			imageView_upload.setCropImage("2x1");
			imageView_upload.setNotifyImageViewDelay(true);
			imageView_upload
			.setOnUploadListener(new UploadImageView.OnUploadListener() {
				@Override
				public void onUploadImageStart(final ImageView imageView) {
					// Disabling the view blocks a second upload from starting while one is in
					// progress; onUploadImageFinish enables it again on the UI thread.
					imageView.setEnabled(false);
				}

				@Override
				public void onUploadImageFinish(final ImageView imageView) {
					try {
						AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setEnabled(true);
							}
						});
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onUploadImage(ImageView imageView, final String attachCode) {
					try {
						AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addAlbum(attachCode);
							}
						});
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onUploadImageFailed() {
					try {
						AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("上传失败！");
							}
						});
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}

				@Override
				public BaseFragment getBaseFragment() {
					return AlbumFragment.this;
				}
				// Despite the parameter name, it receives the attach code from onUploadImage,
				// wraps it in a new Album and stores it with uploadPhoto; success shows a toast
				// and calls refresh so the new photo appears.
				private void addAlbum(final String url){
					try {
						getQuavobexService().execute(new AsyncRunnable() {
							@Override
							public void run() {
								try {
									Album album = new Album(url);
									// Exceptions here are only printed, so onPostExecute still
									// reports success and refreshes.
									AlbumFragment.this.getQuavobexService().uploadPhoto(album);
								} catch (NullServiceException e) {
									e.printStackTrace();
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onPostExecute() {
								try {
									AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showToast("相册添加成功!");
											try {
												refresh();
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
					} catch (NullServiceException e) {
						e.printStackTrace();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Depth-first search for UploadImageView children tagged with an Album, collecting them into
	 * the given list. Within one ViewGroup it stops at the first match it finds, but the search
	 * then carries on in the parent's remaining children.
	 */
	public static void findItemByAlbum(ViewGroup viewGroup,List<UploadImageView> uploadImageViews) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v= viewGroup.getChildAt(i);
			if(v instanceof UploadImageView)
			{
				if(v.getTag()!=null&&v.getTag() instanceof Album)
				{
					uploadImageViews.add((UploadImageView) v);
					return;
				}
			}else if(v instanceof ViewGroup)
			{
				findItemByAlbum((ViewGroup) v,uploadImageViews);
			}
		}
	}
	
	/**
	 * Walks the view tree and hides every ToggleButton, plus any ImageView whose tag is the string
	 * photo_grid_items_check_tag, recursing into other ViewGroups.
	 */
	public static void resetPullGridView(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);
			// Tested before the ViewGroup branch; a ToggleButton is not a ViewGroup, so that order
			// only decides which branch handles it.
			if (v instanceof ToggleButton) {
				ToggleButton toggleButton=(ToggleButton) v;
				toggleButton.setVisibility(View.GONE);
			}else if(v instanceof ImageView&&"photo_grid_items_check_tag".equals(v.getTag()))
			{
				v.setVisibility(View.GONE);
			}else if (v instanceof ViewGroup) {
				resetPullGridView((ViewGroup) v);
			}
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		List<UploadImageView> uploadImageViews=new ArrayList<UploadImageView>();
		// Forwards results such as a picked image to the upload cells, because the grid cells
		// cannot receive them directly.
		findItemByAlbum(mAbPullGridView,uploadImageViews);
		for (UploadImageView uploadImageView : uploadImageViews) {
			uploadImageView.onActivityResult(requestCode, resultCode, data);
		}
	}
	private CycleImageButton album_layout_audio_play;
	@Override
	public void onClick(View v) {
		// The play button only reacts when there is no audio attach; playback itself is handled by
		// the seekbar's listener.
		if (R.id.album_layout_audio_play == v.getId()) {
			if(mLocator.getAudioAttach()==null){
				showToast("没有上传录音");
			}
		} else if (R.id.album_layout_edit == v.getId()) {
			album_layout_edit.setEnabled(false);
			album_layout_finish.setEnabled(true);
			// Edit and finish swap their enabled states, so exactly one of them is active after
			// either click.
			album_editing = true;
			myGridViewAdapter.notifyDataSetChanged();
		} else if (R.id.album_layout_finish == v.getId()) {
			album_layout_finish.setEnabled(false);
			album_layout_edit.setEnabled(true);
			album_editing = false;
			myGridViewAdapter.notifyDataSetChanged();
			// Hides toggles and check marks in the views now attached, on top of the adapter
			// refresh that follows the album_editing change.
			resetPullGridView(mAbPullGridView);
			try {
				getQuavobexService().execute(new AsyncRunnable() {
					@Override
					public void run() {
						try {
							// Sends the whole selection to the service in one call; exceptions are
							// only printed, so onPostExecute still removes the albums locally.
							getQuavobexService().delPhoto(selectedDataList);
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
									// Walks from the end so that removing an album does not shift
									// the items still to be visited.
									for(int i=viewAlbums.size()-1;i>=0;i--)
									{
										Album album=viewAlbums.get(i);
										if(selectedDataList.contains(album))
										{
											viewAlbums.remove(album);
										}
									}
									selectedDataList.clear();
									myGridViewAdapter.notifyDataSetChanged();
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
							AlbumFragment.this.getMyActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Stops the footer spinner in case a load-more was showing
									// while the delete ran.
									mAbPullGridView.stopLoadMore();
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
	}
	/**
	 * Handler used to run the recorder's start, stop and level updates as posted tasks.
	 */
	Handler mhHandler=new Handler();
	/**
	 * Uploads the recorded file, reads fileContent.fileContent.attach_code from the JSON reply and
	 * registers it as an attach of type 2. If the service accepts it, the seekbar is pointed at
	 * the new clip and loadAudio reloads the attach; in every case the record button is enabled
	 * again in finally.
	 */
	private void sendAudio(final String audioSaveAs,final long audioLength)throws NullServiceException,NullActivityException {
		// The upload runs through executeUpload with a plain Runnable, so no AsyncRunnable
		// callbacks apply and every UI step is posted by hand.
		getQuavobexService().executeUpload(new Runnable() {
			@Override
			public void run() {
				String result;
				try {
					result = UploadImageView.upload(UploadImageView.UPLOAD_URL,
							audioSaveAs);
					JSONObject jObject = new JSONObject(result);
					final String url = jObject.getJSONObject("fileContent")
							.getJSONObject("fileContent")
							.getString("attach_code");
					Attach attach=new Attach();
					attach.setAttachType(2);
					attach.setAttachCode(url);
					if(getQuavobexService().uploadGuideAttach(attach))
					{
						getMyActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try{
									activity_main_audioplayseekbar.setAudioPath(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+url);
									activity_main_audioplayseekbar.setVisibility(View.VISIBLE);
									album_layout_recode_tips.setVisibility(View.GONE);
									album_layout_audio_recode_layout.setVisibility(View.GONE);
									loadAudio();
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					// A failed upload, a bad JSON reply or a missing key all end here and leave
					// the recorder controls on screen.
					e.printStackTrace();
				}finally{
					try {
						getMyActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Re-enables the button that onStopRecodeAudio disabled just
								// before calling sendAudio.
								album_layout_audio_recode.setEnabled(true);
							}
						});
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	private Mp3Recorder audioRecoder;
	private LinearLayout chatting_voice_recoding_tips_layout;
	/**
	 * Written by the touch listener while the finger moves and read by the level callback, so the
	 * cancel icon is not overwritten by level icons.
	 */
	private boolean voiceRecodeCancelStatus = false;
	private View.OnTouchListener onVoiceRecodeTouchListener = new View.OnTouchListener() {
		// Touch-down coordinates; only init_y takes part in the cancel rule, and init_x is only
		// logged.
		protected float init_x;
		protected float init_y;

		// Always returns true so this view keeps receiving the move, up and cancel events of the
		// gesture it started.
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 触摸按下
				init_x = event.getX();
				init_y = event.getY();
				onStartRecodeAudio();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// 触摸移动
				System.err.println("voice recode moive: "
						+ (init_y - event.getY()));
				// Y grows downward, so this is a slide up of at least 30 pixels: from a press at y
				// = 200, a finger at y = 165 gives 35 and shows the cancel icon.
				if (init_y - event.getY() >= 30) {
					// 尝试取消发送语音
					voiceRecodeCancelStatus = true;
					album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips_stop);
				} else {
					voiceRecodeCancelStatus = false;
					album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips01);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// 触摸完成
				System.err.println("voice recode stop: "
						+ (init_y - event.getY()) + "______init_x:" + init_x);
				// The same 30-pixel test decides the send flag: a release 30 or more pixels above
				// the press discards the clip, and a cancel event is judged the same way.
				onStopRecodeAudio(init_y - event.getY() >= 30 ? false : true);
			}
			return true;
		}
	};
	/**
	 * Creates a recorder only when none exists, so a press while a recording is still open is
	 * ignored. Recording starts 10 ms later through mhHandler, and the chronometer is based on
	 * elapsedRealtime so it counts from zero.
	 */
	protected void onStartRecodeAudio() {
		try {
			if (audioRecoder == null) {
				audioRecoder = new Mp3Recorder();
				mhHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							
							// The file name is fixed, so each recording is written to the same
							// save-as file.
							AlbumFragment.this.audioRecoder.startRecording(UploadImageView.makeSaveAsFile(AlbumFragment.this.getMyActivity(),"audio_.mp3"));
							album_layout_audio_recode_chronometer.setBase(SystemClock.elapsedRealtime());
							album_layout_audio_recode_chronometer.start();
							if (album_layout_audio_recode_tips != null) {
								album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips01);
								chatting_voice_recoding_tips_layout.setVisibility(View.VISIBLE);
							}
							Log.d(TAG, AlbumFragment.this.audioRecoder.getRecodeFile());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 10);
				// Maps levels 0 to 5 to six tip images; any other value, including a negative one,
				// shows the last image.
				audioRecoder.setOnRecoderListener(new com.buihha.audiorecorder.Mp3Recorder.OnRecoderListener() {
					@Override
					public void onMicStatusChange(final int db) {
						if (!voiceRecodeCancelStatus) {
							System.err.println("onMicStatusChange: " + db);
							mhHandler.post(new Runnable() {
								@Override
								public void run() {
									switch (db) {
									case 0:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips01);
										break;
									case 1:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips02);
										break;
									case 2:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips03);
										break;
									case 3:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips04);
										break;
									case 4:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips05);
										break;
									case 5:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips06);
										break;
									default:
										album_layout_audio_recode_tips.setImageResource(R.drawable.sound_tips06);
										break;
									}
									album_layout_audio_recode_tips.invalidate();
								}
							});
						}
					}
				});
				Log.d(TAG, "startup recoder");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops recording 10 ms later through mhHandler. A clip shorter than 500 by getAudioLength, or
	 * one released with sendFlag false, is dropped; otherwise the record button is disabled and
	 * the file goes to sendAudio.
	 */
	protected void onStopRecodeAudio(final boolean sendFlag) {
		try {
			if (audioRecoder != null) {
				// Both start and stop are posted with the same 10 ms delay, so a stop posted after
				// a start runs after it on the queue.
				mhHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							AlbumFragment.this.audioRecoder.stopRecording();
							album_layout_audio_recode_chronometer.stop();
							String audioSaveAs = AlbumFragment.this.audioRecoder.getRecodeFile();
							long audioLength = audioRecoder.getAudioLength();
							System.err.println("AUDIO_RECODER_STOP: "
									+ audioSaveAs + " length: " + audioLength);
							if (audioLength < 500 || !sendFlag)
								return;
							album_layout_audio_recode.setEnabled(false);
							sendAudio(audioSaveAs,audioLength);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Always cleared, whether the clip was sent, dropped or failed, so the
							// next press creates a new recorder.
							audioRecoder = null;
						}
					}
				}, 10);
				
				Log.d(TAG, "stop recoder");
				if (chatting_voice_recoding_tips_layout != null) {
					chatting_voice_recoding_tips_layout
							.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Empties both image caches whenever the fragment stops, so photos are downloaded again
		// the next time the grid shows them.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
	}
}
