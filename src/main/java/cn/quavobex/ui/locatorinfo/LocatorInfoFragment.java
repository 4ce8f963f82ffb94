/*
 * Shows one locator's profile page: header, rating, price, badges, age label, description, an
 * auto-advancing album pager and the two newest reviews. The inflater-based initView requires
 * setLocator to have been called first, fills the widgets once from the current Locator, then
 * refresh submits background tasks to the service. Their UI-thread hooks copy the Locator's albums
 * and reviews into the two view lists, which the pager and list adapters read. The handler drives
 * the pager every 5 seconds while more than one album is shown. isTourist switches which controls
 * are visible and where album taps lead.
 */
package cn.quavobex.ui.locatorinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.album.ImageGridFragment;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Album;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.WebFragment;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.locatoredit.AlbumFragment;
import cn.quavobex.ui.locatoredit.DescriptionFragment;
import cn.quavobex.ui.locatoredit.MyDateFragment;
import cn.quavobex.view.ServerLevelImageView;
import cn.quavobex.view.ServiceLableView;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocatorInfoFragment extends BackFragment {
	private ScrollView locator_info_scrollview;
	private ImageView locator_info_headPortrait;
	private TextView locator_info_nickname;
	private ServerLevelImageView locator_info_stdDetailCode;
	private RatingBar locator_info_reviewScore;
	private TextView locator_info_hourPrice;
	private LinearLayout locator_info_bidentity;
	private TextView locator_info_serverCount;
	private LinearLayout locator_info_hasCar;
	private ServiceLableView locator_info_serviceLable;
	private TextView locator_info_age;
	private TextView locator_info_description;
	private ViewPager locator_info_viewpager;
	private ListView locator_info_appraise_listview;
	/**
	 * Index of the album page the timer last moved to; it wraps to 0 after the last album.
	 */
	private int currentPosition;
	/**
	 * Path appended to QuavobexNao.PREFIXURL for the fee page opened from the price readme button.
	 */
	private static final String FEE_INFO = "/quavobex/index/fee_info.do";
	private FrameviewPageAdatper frameviewPageAdatper;
	private AppraiseBaseAdapter appraiseBaseAdapter;
	private Locator mLocator;
	/**
	 * Album list read by FrameviewPageAdatper; it is refilled in place with clear and addAll on
	 * the UI thread, so the adapter always reads this same list instance.
	 */
	private List<Album> viewAlbums = new ArrayList<Album>();
	/**
	 * Review list read by AppraiseBaseAdapter, refilled in place on the UI thread the same way as
	 * viewAlbums.
	 */
	private List<Appraise> viewAppraises = new ArrayList<Appraise>();
	// Advances the album pager to the next image every 5 seconds
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 1 is the only message used: a single auto-advance tick.
			case 1:
				// Once the page is closed its view is gone: the tick neither turns the pager nor
				// re-arms, so auto-advance ends with the page.
				if (getView() == null) {
					break;
				}
				// Wrap-around example: with 3 albums and currentPosition 2, the increment gives 3,
				// which is above 2, so the pager returns to page 0.
				currentPosition++;
				if (currentPosition > viewAlbums.size() - 1) {
					currentPosition = 0;
				}
				locator_info_viewpager.setCurrentItem(currentPosition);
				// The tick re-arms only for two or more albums. removeMessages first keeps at most
				// one tick pending, so the pace stays one step per 5 seconds.
				if (viewAlbums.size() > 1) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 5000L);
				}
				break;
			}
		}

	};
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		// mLocator must already be set through setLocator; the title line below reads its nickname
		// and would fail on null.
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.locator_info, null);
		initTitle(fragmentView, mLocator.getNickname());
		// Options used by the album pager: empty or failed loads show the head icon, and images
		// are cached in memory and on disk as RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_head)
				.showImageOnFail(R.drawable.icon_head).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		locator_info_scrollview = (ScrollView) fragmentView.findViewById(R.id.locator_info_scrollview);
		locator_info_scrollview.smoothScrollTo(0, 0);
		
		View locator_info_book_service = fragmentView.findViewById(R.id.locator_info_book_service);
		locator_info_book_service.setOnClickListener(this);
		
		View locator_info_top_show_albums = fragmentView.findViewById(R.id.locator_info_top_show_albums);
		ViewGroup.LayoutParams layoutParams = locator_info_top_show_albums.getLayoutParams();
		// The album strip height is half the screen width, so the pager keeps a 2:1
		// width-to-height shape on any device.
		layoutParams.height = ImageGridFragment.getScreenWidth(getActivity())/2;
		// Only non-tourists get the strip-level click that opens the album editor; tourists reach
		// the viewer through each page's own click handler.
		if(!isTourist){
			locator_info_top_show_albums.setOnClickListener(this);
		}
		
		locator_info_viewpager = (ViewPager) fragmentView.findViewById(R.id.locator_info_viewpager);
		frameviewPageAdatper = new FrameviewPageAdatper();
		locator_info_viewpager.setAdapter(frameviewPageAdatper);
		// The first tick is armed here only when the list already has more than one album;
		// otherwise refreshAlbum's UI-thread hook arms it after the list is filled.
		if (viewAlbums.size() > 1) {
			handler.sendEmptyMessageDelayed(1, 5000L);
		}
		
		MainFragment mainFragment = ((MainActivity)getActivity()).getMainFragment();
		// Registering the pager as an ignored view of the side menu lets horizontal swipes turn
		// album pages instead of opening the menu; onDetach undoes this.
		if(mainFragment instanceof LocatorMainFragment){
			((LocatorMainFragment)mainFragment).getMenu().addIgnoredView(locator_info_viewpager);
		}
		
		View locator_info_date = fragmentView.findViewById(R.id.locator_info_date);
		locator_info_date.setOnClickListener(this);
		
		locator_info_headPortrait = (ImageView) fragmentView.findViewById(R.id.locator_info_headPortrait);
		locator_info_nickname = (TextView) fragmentView.findViewById(R.id.locator_info_nickname);
		locator_info_stdDetailCode = (ServerLevelImageView) fragmentView.findViewById(R.id.locator_info_stdDetailCode);
		locator_info_reviewScore = (RatingBar) fragmentView.findViewById(R.id.locator_info_reviewScore);
		locator_info_hourPrice = (TextView) fragmentView.findViewById(R.id.locator_info_hourPrice);
		locator_info_bidentity = (LinearLayout) fragmentView.findViewById(R.id.locator_info_bidentity);
		locator_info_serverCount = (TextView) fragmentView.findViewById(R.id.locator_info_serverCount);
		locator_info_hasCar = (LinearLayout) fragmentView.findViewById(R.id.locator_info_hasCar);
		locator_info_serviceLable = (ServiceLableView) fragmentView.findViewById(R.id.locator_info_serviceLable);
		locator_info_age = (TextView) fragmentView.findViewById(R.id.locator_info_age);
		
		View locator_info_more = fragmentView.findViewById(R.id.locator_info_more);	
		locator_info_more.setOnClickListener(this);
		View locator_info_description_edit = fragmentView.findViewById(R.id.locator_info_description_edit);
		locator_info_description_edit.setOnClickListener(this);
		View locator_info_description_layout = fragmentView.findViewById(R.id.locator_info_description_layout);
		locator_info_description = (TextView) fragmentView.findViewById(R.id.locator_info_description);
		View locator_info_description_more_less = fragmentView.findViewById(R.id.locator_info_description_more_less);
		locator_info_description_more_less.setOnClickListener(this);
		locator_info_date = fragmentView.findViewById(R.id.locator_info_date);
		locator_info_date.setOnClickListener(this);
		View locator_info_price_readme = fragmentView.findViewById(R.id.locator_info_price_readme);
		locator_info_price_readme.setOnClickListener(this);
		View locator_info_all_appraise = fragmentView.findViewById(R.id.locator_info_all_appraise);
		locator_info_all_appraise.setOnClickListener(this);
		locator_info_appraise_listview = (ListView) fragmentView.findViewById(R.id.locator_info_appraise_listview);
		locator_info_appraise_listview.setAdapter(appraiseBaseAdapter = new AppraiseBaseAdapter());
		
		// Tourists see booking, more-info and the description but cannot edit it. Everyone else
		// sees the edit entry instead, and the booking, more-info and description blocks are
		// hidden.
		if(isTourist){
			locator_info_description_edit.setVisibility(View.GONE);
		}else{
			locator_info_book_service.setVisibility(View.GONE);
			locator_info_more.setVisibility(View.GONE);
			locator_info_description_layout.setVisibility(View.GONE);
		}
		
		
		// Fills the widgets from whatever the Locator already holds, then starts the background
		// loads. A missing service or activity is only printed, and the view is still returned
		// without fresh data.
		try {
			initView();
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return fragmentView;
	}
	@Override
	public void onDetach() {
		MainActivity mainActivity = ((MainActivity)getActivity());
		// clearIgnoredViews removes every ignored view from the menu, not only this pager, before
		// the fragment leaves its activity.
		if(mainActivity.getMainFragment() instanceof LocatorMainFragment){
			LocatorMainFragment locatorMainFragment = (LocatorMainFragment)mainActivity.getMainFragment();
			locatorMainFragment.getMenu().clearIgnoredViews();
		}
		super.onDetach();
	}
	@Override
	public void onFragmentResult(Intent data) {
		super.onFragmentResult(data);
		if(data != null){
			// Reacts only to results whose REQUESTCODE extra equals the target string built for
			// AlbumFragment from this fragment's tag, and only when RESULT is true. Then the album
			// list is reloaded, for example after the user edited it.
			if(getTarget(getTag(), AlbumFragment.class).equals(data.getStringExtra("REQUESTCODE"))){
				if(data.getBooleanExtra("RESULT", false)){
					try {
						refreshAlbum();
					} catch (NullServiceException e) {
						e.printStackTrace();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void refresh() throws NullServiceException, NullActivityException {
		// Each execute call submits an independent task, so the dictionary, profile, description,
		// review and album loads have no ordering among themselves.
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getDictionary(null,
							"ServiceTags");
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
					// getGuideInfo receives mLocator itself. The hook below re-renders the header
					// from the Locator's fields on the UI thread, because widgets may only be
					// touched there.
					getQuavobexService().getGuideInfo(mLocator);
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
								initView();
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
			};
		});
		// Only tourists load the description, matching initView hiding the description block for
		// everyone else.
		if(isTourist){
			getQuavobexService().execute(new AsyncRunnable() {
				@Override
				public void run() {
					try {
						getQuavobexService().getGuideDesc(mLocator);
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
								locator_info_description.setText(mLocator.getDescription());
								// Caps the collapsed description at three lines: a 5-line text is
								// set to 3 lines, and a 2-line text keeps 2.
								locator_info_description.setLines(locator_info_description.getLineCount() <=3 ? locator_info_description.getLineCount() : 3);
							}
						});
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
					SplitPage splitPage = new SplitPage();
					// Page size 2 asks for only the two reviews previewed here; the full list is
					// behind the all-appraise button.
					splitPage.setPageSize(2);
					getQuavobexService().getGuideReciveReviewList(mLocator, splitPage);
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
							List<Appraise> appraises = mLocator.getAppraises();
							viewAppraises.clear();
							// Copies the Locator's reviews into the adapter's list before
							// notifying, so the ListView redraws from the new contents.
							viewAppraises.addAll(appraises);
							appraiseBaseAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			};
		});
		refreshAlbum();
	}
	
	private void refreshAlbum() throws NullServiceException,
			NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			
			@Override
			public void run() {
				try {
					SplitPage splitPage = new SplitPage();
					// Album page size 9 bounds how many images the pager can show.
					splitPage.setPageSize(9);
					SplitPage temp = getQuavobexService()
							.getGuideAlbum(mLocator, splitPage);
					if(temp == null){
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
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
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							List<Album> imageUrls = mLocator.getAlbums();
							viewAlbums.clear();
							viewAlbums.addAll(imageUrls);
							frameviewPageAdatper.notifyDataSetChanged();
							if (viewAlbums.size() > 1) {
								// After the list changes, any pending tick is dropped and a fresh
								// 5-second tick is armed. This runs only for two or more albums,
								// the same rule as in the handler.
								handler.removeMessages(1);
								handler.sendEmptyMessageDelayed(1, 5000L);
							}
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				// Album load failures are passed to alertErrorOrGoLogin, the only task here with
				// an onError hook.
				alertErrorOrGoLogin(e);
			}
		});
	}
	
	private void initView() throws NullServiceException,
			NullActivityException {
		// Builds the head image URL as server prefix plus the download endpoint plus the
		// small-portrait attach code, and uses optionsHead rather than the pager's options.
		imageLoader.displayImage(new StringBuilder()
		.append(QuavobexNao.PREFIXURL)
		.append("/quavobex/otherApi/downloadfile.do?attachCode=")
		.append(mLocator.getSmallHeadPortrait()).toString(), locator_info_headPortrait, optionsHead);
		
		locator_info_nickname.setText(mLocator.getNickname());
		locator_info_stdDetailCode.updateLevel(mLocator.getStdDetailCode());
		locator_info_reviewScore.setRating(mLocator.getReviewScore());
		Bitmap icon_star_normal = BitmapFactory.decodeResource(getMyActivity().getResources(),R.drawable.icon_star_normal);
		// Sets the rating bar's height to the star drawable's pixel height, so the bar is exactly
		// one star tall.
		locator_info_reviewScore.getLayoutParams().height = icon_star_normal.getHeight();
		locator_info_hourPrice.setText(new StringBuilder().append(mLocator.getHourPrice()).append("元/小时").toString());
		// Only a bidentity value of exactly 1 shows that badge; any other value removes it from
		// the layout.
		if (mLocator.getBidentity() == 1) {
			locator_info_bidentity.setVisibility(View.VISIBLE);
		} else {
			locator_info_bidentity.setVisibility(View.GONE);
		}
		locator_info_serverCount.setText("已服务" + mLocator.getServerCount() + "单");
		if (mLocator.isHasCar()) {
			locator_info_hasCar.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the car badge's space, so neighbouring views do not
			// shift when it is absent.
			locator_info_hasCar.setVisibility(View.INVISIBLE);
		}
		// At most three service labels are drawn, resolved through the local DAO.
		locator_info_serviceLable.setMaxLimit(3);
		locator_info_serviceLable.updateLable(getQuavobexDao(),
				mLocator.getServiceLable());
		
		int age = 0;
		if (!TextUtils.isEmpty(mLocator.getBirthday())) {
			// The pattern needs a four-digit year, then one to two digits for month and day joined
			// by the same separator (the backreference \1), then exactly " 00:00:00". So
			// "1990-5-12 00:00:00" matches, while "1990-05/12 00:00:00" and a date without the
			// time do not.
			if (mLocator
					.getBirthday()
					.matches(
							"\\d{4}(\\-|\\/|\\.)\\d{1,2}\\1\\d{1,2} 00:00:00")) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// the pattern guarantees a four-digit year, whatever the separator
				String year = mLocator.getBirthday().substring(0, 4);
				// Age is the difference in calendar years only: a 1990 birthday gives the current
				// year minus 1990, whatever the month and day.
				age = calendar.get(Calendar.YEAR) - Integer.parseInt(year);
			}
		}
		locator_info_age.setText(new StringBuilder().append(age).toString());
		
		String ageString = "";
		if (!TextUtils.isEmpty(mLocator.getBirthday())) {
			if (mLocator
					.getBirthday()
					.matches(
							"\\d{4}(\\-|\\/|\\.)\\d{1,2}\\1\\d{1,2} 00:00:00")) {
				// For a birthday such as "1990-05-12 00:00:00" (or "1990/05/12 00:00:00"),
				// substring(2, 3) is "9" and the label reads "90后"; "1985-..." gives "80后".
				String year = mLocator.getBirthday().substring(2, 3);
				ageString = new StringBuilder().append(year).append("0后")
						.toString();
			}
		}
		// This second setText replaces the numeric age, so the view ends up showing the decade
		// label. That label is empty when the birthday is missing or does not match the pattern.
		locator_info_age.setText(ageString);
		
	}
	@Override
	public void onClick(View v) {
		// Each tappable area is dispatched by view id, and most branches push a child fragment
		// that receives mLocator.
		if(R.id.locator_info_book_service == v.getId()){
			LocatorDateFragment locatorDateFragment = new LocatorDateFragment();
			locatorDateFragment.setLocator(mLocator);
			addFragment(locatorDateFragment);
		}else if(R.id.locator_info_date == v.getId()){
			// For tourists the date entry shows only a toast; other users open their own date
			// list.
			if(isTourist){
				showToast("内部测试中，亲情期待。。。");
			}else{
				MyDateFragment myDateFragment = new MyDateFragment();
				addFragment(myDateFragment);
			}
		}else if(R.id.locator_info_description_edit == v.getId()){
			DescriptionFragment descriptionFragment = new DescriptionFragment();
			descriptionFragment.setLocator(mLocator);
			addFragment(descriptionFragment);
		}else if(R.id.locator_info_all_appraise == v.getId()){
			AppraiseFragment appraiseFragment = new AppraiseFragment();
			appraiseFragment.setUser(mLocator);
			addFragment(appraiseFragment);
		}else if(R.id.locator_info_top_show_albums == v.getId()){
			AlbumFragment albumFragment = new AlbumFragment();
			albumFragment.setLocator(mLocator);
			addFragment(albumFragment);
		}else if(R.id.locator_info_more == v.getId()){
			MoreInfoFragment moreInfoFragment = new MoreInfoFragment();
			moreInfoFragment.setLocator(mLocator);
			addFragment(moreInfoFragment);
		}else if(R.id.locator_info_price_readme == v.getId()){
			WebFragment webFragment = new WebFragment();
			webFragment.setTitle("费用说明");
			// The fee page URL is the server prefix, the fee path and a user_code query carrying
			// the locator's user code.
			webFragment.setUrl(new StringBuilder().append(QuavobexNao.PREFIXURL)
					.append(FEE_INFO).append("?user_code=")
					.append(mLocator.getUserCode()).toString());
			addFragment(webFragment);
		}else if(R.id.locator_info_description_more_less == v.getId()){
			// Toggle between collapsed and expanded: three lines or fewer lifts the line limit,
			// while a longer text is clamped back to three lines.
			if(locator_info_description.getLineCount() <= 3){
				locator_info_description.setSingleLine(false);
			}else{
				locator_info_description.setLines(locator_info_description.getLineCount() <=3 ? locator_info_description.getLineCount() : 3);
			}
		}
	}
	/**
	 * Must be called before the fragment creates its view; every method here reads mLocator
	 * without a null check.
	 */
	public void setLocator(Locator locator) {
		this.mLocator = locator;
	}
	
	/**
	 * Builds one full-size, centre-cropped ImageView per entry of viewAlbums.
	 */
	class FrameviewPageAdatper extends PagerAdapter{
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public void finishUpdate(View container) {
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and rebuild every page on
			// notifyDataSetChanged, so a reloaded album list never leaves stale images.
			return POSITION_NONE;
		}
		@Override
		public int getCount() {
			return viewAlbums.size();//有多少张图
		}
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			ImageView itemImageView = new ImageView(getActivity());
			itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			itemImageView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			itemImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tourists open a full-screen viewer over all large-image URLs; other users go
					// to the album editor.
					if(isTourist){
						ViewImageFragment viewImageFragment = new ViewImageFragment();
						List<String> images = new ArrayList<String>();
						for(int i=0; i<viewAlbums.size(); i++){
							Album album = viewAlbums.get(i);
							images.add(new StringBuilder()
							.append(QuavobexNao.PREFIXURL)
							.append("/quavobex/otherApi/downloadfile.do?attachCode=")
							.append(album.getBigAddrCode()).toString());
						}
						viewImageFragment.setImages(images);
						Album album = viewAlbums.get(locator_info_viewpager.getCurrentItem());
						// Finds the start page by URL. If two albums share an attach code, indexOf
						// returns the first match, and a miss (-1) falls back to page 0.
						int position = images.indexOf(new StringBuilder()
						.append(QuavobexNao.PREFIXURL)
						.append("/quavobex/otherApi/downloadfile.do?attachCode=")
						.append(album.getBigAddrCode()).toString());
						position = position == -1 ? 0 : position;
						viewImageFragment.setPosition(position);
						addFragment(viewImageFragment);
					}else{
						AlbumFragment albumFragment = new AlbumFragment();
						albumFragment.setLocator(mLocator);
						addFragment(albumFragment);
					}
				}
			});
			
			String url = new StringBuilder()
			.append(QuavobexNao.PREFIXURL)
			.append("/quavobex/otherApi/downloadfile.do?attachCode=")
			.append(viewAlbums.get(position).getBigAddrCode()).toString();
			// A URL that does not begin with "http" is treated as a local path and turned into a
			// file URI that the image loader can read.
			if(!url.startsWith("http")){
				File file = new File(url);
				url = Uri.fromFile(file).toString();
			}
			imageLoader.displayImage(url,itemImageView, options,new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					// Every failure type is matched but none acts; the user sees the
					// showImageOnFail drawable set in the options.
					switch (failReason.getType()) {
					case IO_ERROR://下载错误
						break;
					case DECODING_ERROR://图片无法显示
						break;
					case NETWORK_DENIED://网络有问题，无法下载
						break;
					case OUT_OF_MEMORY://图片太大无法显示
						break;
					case UNKNOWN://未知的错误
						break;
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			}, new ImageLoadingProgressListener() {
				
				@Override
				public void onProgressUpdate(String imageUri, View view, int current,
						int total) {
					
				}
			});
			
			// The page is inserted at index 0 and returned as its own key, which isViewFromObject
			// compares against.
			view.addView(itemImageView, 0);
			return itemImageView;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation; pages are
			// rebuilt from viewAlbums.
			return null;
		}
		@Override
		public void startUpdate(View container) {
		}
	}
	
	class AppraiseBaseAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null && parent.getContext() instanceof Activity){
				Activity activity = (Activity)parent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup)layoutInflater.inflate(R.layout.locator_info_appraise_item, null);
				TextView appraise_item_fromOrToMan_nickname = (TextView) itemViewGroup.findViewById(R.id.appraise_item_fromOrToMan_nickname);
				TextView appraise_item_createTime = (TextView) itemViewGroup.findViewById(R.id.appraise_item_createTime);
				RatingBar appraise_item_score = (RatingBar) itemViewGroup.findViewById(R.id.appraise_item_score);
				TextView appraise_item_content = (TextView) itemViewGroup.findViewById(R.id.appraise_item_content);
				convertView = itemViewGroup;
				holder = new ViewHolder();
				holder.appraise_item_fromOrToMan_nickname = appraise_item_fromOrToMan_nickname;
				holder.appraise_item_createTime = appraise_item_createTime;
				holder.appraise_item_score = appraise_item_score;
				holder.appraise_item_content = appraise_item_content;
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Appraise appraise = viewAppraises.get(position);
			String fromOrtoMan_nickname = appraise.getFromManNickname();
			holder.appraise_item_fromOrToMan_nickname.setText(fromOrtoMan_nickname);
			holder.appraise_item_createTime.setText(appraise.getCreateTime());
			holder.appraise_item_score.setRating(appraise.getScore());
			// The per-row rating bar is disabled so it only displays the score and cannot be
			// changed by touch.
			holder.appraise_item_score.setEnabled(false);
			holder.appraise_item_content.setText(appraise.getContent());
			
			return convertView;
		}
		@Override
		public long getItemId(int position) {
			// Clamps out-of-range ids: with 2 reviews, position 5 yields id 0 and position -1
			// yields id 2. getItem applies no such clamp.
			if (position >= viewAppraises.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewAppraises.size();
			}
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
		}
		
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen clears both image caches, so images are downloaded again when the
		// page is shown next time.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
	}
	
	
}
