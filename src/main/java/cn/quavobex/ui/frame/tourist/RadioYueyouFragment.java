/*
 * Shows a pull-to-refresh list of recommended locators whose first row is a header with an ad
 * carousel and four category buttons. onCreateView puts a placeholder Locator in viewLocators for
 * that header, starts the area list load and calls refresh. refresh reloads config and ads through
 * initAdv and fetches a first page of five, and append adds later pages to the same list. Service
 * tasks pass their results to the UI thread, where the two adapters are told to redraw. splitPage
 * carries paging state from refresh to append, and a Handler turns the carousel every five
 * seconds.
 */
package cn.quavobex.ui.frame.tourist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.album.ImageGridFragment;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.model.Adv;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.ui.frame.RadioFragment;
import cn.quavobex.ui.locatorinfo.DictionarySelectFragment;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import cn.quavobex.ui.locatorinfo.LocatorListFragment;
import cn.quavobex.utils.CircleDrawable;
import cn.quavobex.view.ServerLevelImageView;
import cn.quavobex.view.ServiceLableView;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RadioYueyouFragment extends RadioFragment {
	private ViewPager yueyou_main_top_adv_viewpager ;
	private EditText radio_yueyou_main_search_keyword ;
	private TextView radio_yueyou_main_country ;
	/**
	 * Set when the area list load in initDictionary reaches onFinally. The country picker checks
	 * it before it opens.
	 */
	private boolean finishLoadArea ;
	/**
	 * Index of the ad page the carousel shows. The handler moves it forward and wraps it back to
	 * zero.
	 */
	private int currentPosition ;
	/**
	 * Config object from the service. getView reads the cover color and alpha keys from it and
	 * uses defaults when it is null or lacks a key.
	 */
	JSONObject ybConfigMap ;
	

	/**
	 * Index 0 is kept as an empty placeholder Locator that stands for the header row, so real
	 * locators start at index 1. onCreateView and refresh both put it in before any data is added.
	 */
	private List<Locator> viewLocators = new ArrayList<Locator>() ;
	/**
	 * Ads shown by the header carousel. Each initAdv result replaces the whole list.
	 */
	private List<Adv> advsViews = new ArrayList<Adv>() ;
	private FrameviewPageAdatper frameviewPageAdatper ;
	private LocatorBaseAdapter locatorBaseAdapter ;
	private AbPullListView mAbPullListView ;
	/**
	 * Paging state shared by refresh and append. refresh creates a new one, and append sends the
	 * stored one to ask for the following page. Both write it inside their tasks' run methods.
	 */
	private SplitPage splitPage ;
	
	/**
	 * Message 1 turns the carousel. It moves to the next ad, wraps past the last one, and
	 * schedules itself again after 5000 ms only while there are two or more ads. With three ads,
	 * currentPosition 2 becomes 3, which is above size minus one (2), so it goes back to 0.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1: 
				currentPosition++ ;
				if(currentPosition > advsViews.size() - 1) {
					currentPosition = 0 ;
				}
				yueyou_main_top_adv_viewpager.setCurrentItem(currentPosition);
				if(advsViews.size() > 1){
					// Removing queued 1 messages first folds any extra ticks that getView queued
					// into a single pending one, so the interval stays at 5000 ms.
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 5000);
				}
				break;
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Carousel and row ad images use these options. An empty or failed URI shows the default
		// recommend background, and RGB_565 bitmaps are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.recommend_item_default_bg)
		.showImageOnFail(R.drawable.recommend_item_default_bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)//设置为RGB565比起默认的ARGB_8888要节省大量的内存
		.build() ;
		LinearLayout fragmentView = (LinearLayout)inflater.inflate(R.layout.radio_yueyou_main, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    fragmentView.setLayoutParams(layoutParams);
		
		fragmentView.findViewById(R.id.radio_yueyou_main_choose_country).setOnClickListener(this);
		fragmentView.findViewById(R.id.radio_yueyou_main_search_btn).setOnClickListener(this);
		radio_yueyou_main_search_keyword = (EditText) fragmentView.findViewById(R.id.radio_yueyou_main_search_keyword);
		radio_yueyou_main_country = (TextView) fragmentView.findViewById(R.id.radio_yueyou_main_country);

		
		// Pull-down refresh and pull-up load are both on. Their callbacks below call refresh and
		// append, and each exception is printed and dropped.
		mAbPullListView = (AbPullListView)fragmentView.findViewById(R.id.radio_yueyou_main_listview);
        mAbPullListView.setPullRefreshEnable(true);
        mAbPullListView.setPullLoadEnable(true);
        //设置进度条的样式
        mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        mAbPullListView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		// The adapter is kept in a field so the async callbacks can call notifyDataSetChanged on
		// it later.
		mAbPullListView.setAdapter(locatorBaseAdapter=new LocatorBaseAdapter()) ;
		frameviewPageAdatper = new FrameviewPageAdatper() ;
		mAbPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions are one past the viewLocators indexes, as the subtraction below
				// shows. Position 1 is the header placeholder at index 0 and opens nothing.
				// Position 3 opens viewLocators.get(2).
				if(position - 1== 0) return ;
				LocatorInfoFragment locatorInfoFragment=new LocatorInfoFragment();
				locatorInfoFragment.setLocator(viewLocators.get(position - 1));
				addFragment(locatorInfoFragment, RadioYueyouFragment.this.parent);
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
		// The placeholder goes in before any row is drawn so row 0 shows the header. If
		// initDictionary throws, refresh is skipped and the exception is only printed.
		try {
			viewLocators.add(new Locator()) ;
			initDictionary();
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		} 
		return fragmentView;
	}
	
	/**
	 * Fetches the config and the index-bar ad list on the quavobex service. Each result updates its
	 * own field.
	 */
	private void initAdv() throws NullServiceException, NullActivityException{
		this.getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getConfig();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPreExecute(Object object) {
				// The config arrives through onPreExecute and is stored as it is. Rows drawn
				// before it arrives use the default cover color.
				ybConfigMap = (JSONObject) object;
			}
		});
		this.getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getAdInfoList(Adv.Type.TYPE_CUSTOM_INDEX_BAR.getKey()) ;
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPostExecute(final Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The ad result comes back as a User. advsViews is cleared and
							// refilled on the UI thread before the pager adapter is notified.
							User user = (User) result ;
							List<Adv> advs = user.getAdvs() ;
							advsViews.clear(); 
							advsViews.addAll(advs) ;
							frameviewPageAdatper.notifyDataSetChanged() ;
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Starts loading the three-level area list. Its onFinally sets finishLoadArea, and onClick
	 * checks that flag before it opens the country picker.
	 */
	private void initDictionary() throws NullServiceException, NullActivityException{
		this.getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getAreaListLevel3();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFinally() {
				finishLoadArea = true ;
			}
		});
		
	}
	
	
	

	/**
	 * Loads the next page and adds its locators after the rows already shown. run sends the stored
	 * splitPage. When the service returns null, only currentPage moves up by one. Otherwise the
	 * returned page replaces splitPage. onPostExecute casts the result to Tourist and appends its
	 * locators on the UI thread without clearing, so the placeholder stays at index 0. onFinally
	 * stops the footer spinner.
	 */
	protected void append() throws NullServiceException, NullActivityException {
		this.getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					super.run() ;
					SplitPage temp = getQuavobexService().getRecommendGuideList(splitPage) ;
					if(temp == null) {
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
					}else{
						splitPage = temp ;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPostExecute(final Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Tourist tourist = (Tourist) result ;
							List<Locator> locators = tourist.getRecommendGuideLocators() ;
							viewLocators.addAll(locators) ;
							locatorBaseAdapter.notifyDataSetChanged() ;
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e) ;
			}
			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The footer spinner is stopped on the UI thread, which ends the
							// pull-up load state of the list.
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
	 * Reloads the whole screen. initAdv fetches config and ads first, then a new SplitPage with
	 * page size 5 is requested. The result arrives in onPreExecute as a Tourist. viewLocators is
	 * cleared, the header placeholder goes back at index 0, and the new locators follow. onFinally
	 * stops the header spinner.
	 */
	protected void refresh() throws NullServiceException, NullActivityException {
		initAdv() ;
		this.getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					// A new SplitPage on each refresh starts paging over, so later append calls
					// continue from this first page.
					splitPage = new SplitPage() ;
					splitPage.setPageSize(5) ;
					SplitPage temp = getQuavobexService().getRecommendGuideList(splitPage) ;
					if(temp == null) {
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
					}else{
						splitPage = temp ;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPreExecute(final Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Tourist tourist = (Tourist) result ;
							List<Locator> locators = tourist.getRecommendGuideLocators() ;
							viewLocators.clear(); 
							viewLocators.add(new Locator()) ;
							viewLocators.addAll(locators) ;
							locatorBaseAdapter.notifyDataSetChanged() ;
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e) ;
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

	
	@Override
	public void onFragmentResult(Intent data) {
		// Only a result tagged with the DictionarySelectFragment request code and with RESULT true
		// changes the country. The code goes into the TextView's tag, which the search reads, and
		// the name from the extra becomes its text.
		if(data == null) return ;
		if(getTarget(parent.getTag(), DictionarySelectFragment.class).equals(data.getStringExtra("REQUESTCODE")) && data.getBooleanExtra("RESULT", false)){
			radio_yueyou_main_country.setTag(data.getStringExtra("COUNTRY_CODE")); 
			radio_yueyou_main_country.setText(data.getStringExtra("COUNTRY_NAMEZH")); 
		}
	}
	
	@Override
	public void onClick(View v) {
		if(R.id.radio_yueyou_main_choose_country == v.getId()){
			try {
				// The picker opens only once the area load has finished or the service already
				// holds the level-3 dictionary. Otherwise the click does nothing.
				if(this.finishLoadArea || getQuavobexService().getAreaDictionary_level3() != null){
					DictionarySelectFragment dictionarySelectFragment = new DictionarySelectFragment() ;
					addFragment(dictionarySelectFragment, parent);	
				}
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.radio_yueyou_main_search_btn == v.getId()){
			LocatorListFragment locatorListFragment= new LocatorListFragment()  ;
			// The keyword is passed as typed, including an empty string when the field is blank.
			locatorListFragment.setKeyWord(radio_yueyou_main_search_keyword.getText().toString())  ;
			// With no country chosen the tag is null, and the search runs with no area.
			if(radio_yueyou_main_country.getTag() != null) locatorListFragment.setArea(radio_yueyou_main_country.getTag().toString()) ;
			addFragment(locatorListFragment, parent) ;
		}else if(R.id.radio_yueyou_main_msj == v.getId()){
			try {
				// Each of the four category buttons from the header opens the same list fragment
				// with a fixed category code. The branches differ only in that code.
				LocatorListFragment locatorListFragment= new LocatorListFragment()  ;
				locatorListFragment.setCategory("001002") ;
				addFragment(locatorListFragment, parent) ;
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.radio_yueyou_main_ydz == v.getId()){
			try {
				LocatorListFragment locatorListFragment= new LocatorListFragment()  ;
				locatorListFragment.setCategory("001005") ;
				addFragment(locatorListFragment, parent) ;
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.radio_yueyou_main_dwj == v.getId()){
			try {
				LocatorListFragment locatorListFragment= new LocatorListFragment()  ;
				locatorListFragment.setCategory("001009") ;
				addFragment(locatorListFragment, parent) ;
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.radio_yueyou_main_gwk == v.getId()){
			try {
				LocatorListFragment locatorListFragment= new LocatorListFragment()  ;
				locatorListFragment.setCategory("001004") ;
				addFragment(locatorListFragment, parent) ;
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Pager adapter for the header carousel, backed by advsViews. Each page is a new ImageView
	 * that loads one ad's big image.
	 */
	class FrameviewPageAdatper extends PagerAdapter{
		@Override
		public int getCount() {
			return advsViews.size() ;
		}
		
		// Forces every page to be rebuilt when the ad list changes
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		@Override
		public void finishUpdate(View arg0) {}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {}
		/**
		 * The page view is removed from the pager here, which frees it when it scrolls out of
		 * range or when POSITION_NONE forces a rebuild.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// A new ImageView is built for every page, so nothing is reused across ads.
			ImageView itemImageView = new ImageView(getActivity());
			itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			itemImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			final Adv adv = advsViews.get(position) ;
			itemImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the browser package's launch intent when that package is installed, and
					// a bare Intent otherwise. Either way ACTION_VIEW with the ad's link opens the
					// page.
					Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.android.browser");
					if(intent == null){
						intent = new Intent();
					}
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(adv.getAdHttp())); 
					getActivity().startActivity(intent);
				}
			});
			// The image address joins the service prefix with the ad's attach code. When the
			// result does not start with "http", it is treated as a local path and turned into a
			// file URI.
			String url = QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+adv.getBigAdImg() ;
			if(!url.startsWith("http")){
				final File file = new File(url) ;
				url = Uri.fromFile(file).toString() ;
			}
			imageLoader.displayImage(url, itemImageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Every failure type is caught and ignored, so the options' failure image
					// stays in place.
					switch(failReason.getType()){
					case IO_ERROR:
						break;
					case OUT_OF_MEMORY:
						break;
					case UNKNOWN:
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
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
				}
			});
			// The view is added at index 0 and returned itself, so isViewFromObject matches it by
			// equality.
			view.addView(itemImageView,0) ;
			return itemImageView ;
		}
	
	}
	
	
	/**
	 * List adapter over viewLocators. Row 0 draws the header with carousel and category buttons,
	 * and every other row draws one recommended locator.
	 */
	class LocatorBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return viewLocators.size() ;
		}

		@Override
		public Object getItem(int position) {
			return viewLocators.get(position) ;
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions are mapped instead of failing. With 6 items, 7 becomes 0 and
			// -1 becomes 6, and positions in range are their own id.
			if(position >= viewLocators.size()){
				position = 0 ;
			}else if(position < 0){
				position = viewLocators.size() ;
			}
			return position ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Position decides the row kind: 0 gets a HeadViewHolder and every other row gets a
			// plain ViewHolder. A recycled view whose holder is the wrong kind is dropped, and a
			// new view of the right kind is inflated.
			if (convertView == null) {
				if(position == 0){
					holder = new HeadViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				}else{
					holder = new ViewHolder(convertView, parent);
					convertView = holder.createItemViewGroup();
				}
			} else {
    			holder = (ViewHolder) convertView.getTag();
    			if(holder instanceof HeadViewHolder && position != 0){
    				holder = new ViewHolder(convertView, parent);
    				convertView = holder.createItemViewGroup();
    			}else if(!(holder instanceof HeadViewHolder) && position == 0){
    				holder = new HeadViewHolder(convertView, parent);
    				convertView = holder.createItemViewGroup();
    			}
			}
			try {
				Locator locator = viewLocators.get(position) ;
				if(holder instanceof HeadViewHolder){
					HeadViewHolder headViewHolder = (HeadViewHolder)holder ;
					// The ad frame is 9/16 of the screen width, with the division done first in
					// integers. A 1080 px width gives 1080 / 16 = 67, times 9 = 603.
					int height = ImageGridFragment.getScreenWidth(getMyActivity()) / 16 * 9 ;  
					ViewGroup.LayoutParams params = headViewHolder.yueyou_main_top_adv_frame.getLayoutParams();
					params.height = height ;
					headViewHolder.yueyou_main_top_adv_frame.setLayoutParams(params);
					headViewHolder.radio_yueyou_main_msj.setOnClickListener(RadioYueyouFragment.this);
					headViewHolder.radio_yueyou_main_ydz.setOnClickListener(RadioYueyouFragment.this);
					headViewHolder.radio_yueyou_main_dwj.setOnClickListener(RadioYueyouFragment.this);
					headViewHolder.radio_yueyou_main_gwk.setOnClickListener(RadioYueyouFragment.this);
					
					// Each time the header is bound, the pager gets the adapter again. With two or
					// more ads, a carousel tick is queued 5000 ms away.
					headViewHolder.yueyou_main_top_adv_viewpager.setAdapter(frameviewPageAdatper);
					if(advsViews.size() > 1){
						handler.sendEmptyMessageDelayed(1, 5000);
					}
					
				}else{
					// The head portrait shows icon_head while loading and is drawn round through a
					// CircleDrawable once loaded. A failure leaves icon_head in place.
					imageLoader.displayImage(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+locator.getSmallHeadPortrait(), holder.recommend_locator_item_headPortrait, optionsHead, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							ImageView imageView = (ImageView)view ;
							imageView.setImageResource(R.drawable.icon_head);
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ImageView imageView = (ImageView)view ;
							imageView.setImageDrawable(new CircleDrawable(loadedImage,0));
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
					// The ad image shows the default background while loading and the plain bitmap
					// once loaded.
					imageLoader.displayImage(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+locator.getBigAdImg(), holder.recommend_locator_item_adImg, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							ImageView imageView = (ImageView)view ;
							imageView.setImageResource(R.drawable.recommend_item_default_bg);
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ImageView imageView = (ImageView)view ;
							imageView.setImageBitmap(loadedImage);
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
					try {
						// Cover defaults are #221814 at alpha 0.5, and each config key overrides
						// its own value. A bad color string or a non-numeric alpha throws, and the
						// catch sets the same defaults again.
						String grayColor = "#221814" ;
						String alpha = "0.5f" ;
						if(ybConfigMap != null && ybConfigMap.has("CUSTOM_GUIDEINDEX_GRAY_COLOR")){
							grayColor = ybConfigMap.getString("CUSTOM_GUIDEINDEX_GRAY_COLOR") ;
						}
						if(ybConfigMap != null && ybConfigMap.has("CUSTOM_GUIDEINDEX_GRAY_ALPHA")){
							alpha = ybConfigMap.getString("CUSTOM_GUIDEINDEX_GRAY_ALPHA") ;
						}
						holder.recommend_locator_item_adImg_cover.setBackgroundColor(Color.parseColor(grayColor));
						holder.recommend_locator_item_adImg_cover.setAlpha(Float.parseFloat(alpha));
					} catch (Exception e) {
						e.printStackTrace();
						holder.recommend_locator_item_adImg_cover.setBackgroundColor(0xff221814);
						holder.recommend_locator_item_adImg_cover.setAlpha(Float.parseFloat("0.5f"));
					} 
					holder.recommend_locator_item_nickname.setText(locator.getNickname());
					holder.recommend_locator_item_stdDetailCode.updateLevel(locator.getStdDetailCode());
					// The label view is capped at three labels before the locator's labels are
					// looked up through the dao.
					holder.recommend_locator_item_serviceLable.setMaxLimit(3);
					holder.recommend_locator_item_serviceLable.updateLable(getQuavobexDao(), locator.getServiceLable());
					holder.recommend_locator_item_title.setText(locator.getAdTitle());
				}
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		/**
		 * Holds the views of one locator row. createItemViewGroup inflates the row and stores the
		 * holder as the view's tag, which getView reads back from recycled views.
		 */
		class ViewHolder {
    		ViewGroup itemViewGroup ;
    		ImageView recommend_locator_item_headPortrait;
    		TextView recommend_locator_item_nickname;
    		ServerLevelImageView recommend_locator_item_stdDetailCode;
    		ServiceLableView recommend_locator_item_serviceLable;
    		ImageView recommend_locator_item_adImg;
    		View recommend_locator_item_adImg_cover ;
    		TextView recommend_locator_item_title;
    		ViewGroup mParent ;

    		public ViewHolder(View convertView, ViewGroup parent) {
    			this.mParent = parent; 
    		}
    		public ViewGroup createItemViewGroup(){
    			Activity activity = (Activity) mParent.getContext();
    			LayoutInflater layoutInflater = activity.getLayoutInflater();
    			itemViewGroup = (ViewGroup)layoutInflater.inflate(R.layout.recommend_item, null);
    			
    			// Row height is half the screen width (1080 px gives 540). It applies only when
    			// the inflated view has no layout params of its own.
    			int height = ImageGridFragment.getScreenWidth(activity) / 2;  
    			ViewGroup.LayoutParams params = itemViewGroup.getLayoutParams();
    			if(params == null){
        			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
    			}
    			itemViewGroup.setLayoutParams(params);
    			
    			recommend_locator_item_title = (TextView)itemViewGroup.findViewById(R.id.recommend_locator_item_title);
    			recommend_locator_item_headPortrait = (ImageView)itemViewGroup.findViewById(R.id.recommend_locator_item_headPortrait);
    			recommend_locator_item_nickname = (TextView)itemViewGroup.findViewById(R.id.recommend_locator_item_nickname);
    			recommend_locator_item_stdDetailCode = (ServerLevelImageView)itemViewGroup.findViewById(R.id.recommend_locator_item_stdDetailCode);
    			recommend_locator_item_serviceLable = (ServiceLableView)itemViewGroup.findViewById(R.id.recommend_locator_item_serviceLable);
    			recommend_locator_item_adImg = (ImageView)itemViewGroup.findViewById(R.id.recommend_locator_item_adImg);
    			recommend_locator_item_adImg_cover = itemViewGroup.findViewById(R.id.recommend_locator_item_adImg_cover);
    			itemViewGroup.setTag(this);
    			return  itemViewGroup ;
    		}
    	}
		
		/**
		 * Header variant. It inflates the top layout instead of a locator row and keeps the ad
		 * frame, the pager and the four category buttons.
		 */
		class HeadViewHolder extends ViewHolder{
    		FrameLayout yueyou_main_top_adv_frame;
    		ViewPager yueyou_main_top_adv_viewpager;
    		View  radio_yueyou_main_msj;
    		View  radio_yueyou_main_ydz;
    		View  radio_yueyou_main_dwj;
    		View  radio_yueyou_main_gwk;

			public HeadViewHolder(View convertView, ViewGroup parent) {
				super(convertView, parent);
			}
			@Override
			public ViewGroup createItemViewGroup(){
				Activity activity = (Activity) mParent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
    			itemViewGroup = (ViewGroup)layoutInflater.inflate(R.layout.yueyou_main_top_item, null);
    			yueyou_main_top_adv_frame = (FrameLayout)itemViewGroup.findViewById(R.id.yueyou_main_top_adv_frame);
    			radio_yueyou_main_msj = itemViewGroup.findViewById(R.id.radio_yueyou_main_msj);
    			radio_yueyou_main_ydz = itemViewGroup.findViewById(R.id.radio_yueyou_main_ydz);
    			radio_yueyou_main_dwj = itemViewGroup.findViewById(R.id.radio_yueyou_main_dwj);
    			radio_yueyou_main_gwk = itemViewGroup.findViewById(R.id.radio_yueyou_main_gwk);
    			yueyou_main_top_adv_viewpager = (ViewPager)itemViewGroup.findViewById(R.id.yueyou_main_top_adv_viewpager);
    			// The fragment field now points at this pager, which is the one the carousel
    			// handler scrolls. A newer header replaces it.
    			RadioYueyouFragment.this.yueyou_main_top_adv_viewpager = yueyou_main_top_adv_viewpager ;
    			itemViewGroup.setTag(this);
    			return itemViewGroup ;
    		}
    	}
	}
}
