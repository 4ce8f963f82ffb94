/*
 * A full-screen image viewer that pages through a list of image URLs or local file paths. Each
 * page is a zoomable TouchImageView filled by the inherited imageLoader, and one centred
 * percentage label per image sits over the pager, with only the current page's label shown while
 * it loads. setImages and setPosition must be called before initView, which builds one label per
 * image at that moment. The pager is registered as ignored by the side menu while attached, and
 * both image caches are cleared on stop.
 */
package cn.quavobex.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.view.GalleryViewPager;

import com.dorladex.base.view.TouchImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewImageFragment extends BackFragment{
	private GalleryViewPager pager;

	private static final String TAG = "ViewImageFragment";

	/**
	 * Entries starting with "http" are loaded as URLs; all others are treated as local file paths.
	 */
	private List<String> viewImages = new ArrayList<String>();

	/**
	 * Starting page index; setPrimaryItem then overwrites it with the page currently shown.
	 */
	private int position;

	private ImagePagerAdapter adapter;
	
	/**
	 * Indexed like viewImages; a label's tag is set to 0 once its image finishes or fails, marking
	 * it as done.
	 */
	private List<TextView> percentageTxs = new ArrayList<TextView>();
	
	public void setImages(List<String> images){
		this.viewImages = images;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.browser_image, null);
		initTitle(fragmentView, "图片浏览");
		RelativeLayout relat_browser_image_galleryviewpage = (RelativeLayout) fragmentView.findViewById(R.id.relat_browser_image_galleryviewpage);
		pager = (GalleryViewPager) fragmentView.findViewById(R.id.browser_image_galleryviewpage);
		//设置侧滑菜单忽略该控件的手势侧滑
		MainActivity mainActivity = (MainActivity)getActivity();
		MainFragment mainFragment = mainActivity.getMainFragment();
		if(mainFragment instanceof LocatorMainFragment){
			LocatorMainFragment locatorMainFragment = (LocatorMainFragment)mainFragment;
			locatorMainFragment.getMenu().addIgnoredView(pager);
		}
		adapter = new ImagePagerAdapter();
		pager.setAdapter(adapter);
		pager.setCurrentItem(position);
		// All labels share the same centred spot in the parent, so visibility alone decides which
		// one is seen.
		for(int i = 0;i < viewImages.size();i++){
			TextView percentageTx = new TextView(getActivity());
			percentageTx.setVisibility(View.GONE);
			percentageTx.setTextColor(Color.WHITE);
			percentageTx.setTextSize(20);
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
			relat_browser_image_galleryviewpage.addView(percentageTx,p);
			percentageTxs.add(percentageTx);
		}
		// An out-of-range position, for example with an empty image list, throws here and is only
		// logged.
		try{
			percentageTxs.get(position).setVisibility(View.VISIBLE);
		}catch(Exception e ){
			e.printStackTrace();
		}
		return fragmentView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		//解除侧滑菜单忽略该控件的手势侧滑
		MainActivity mainActivity = (MainActivity)getActivity();
		MainFragment mainFragment = mainActivity.getMainFragment();
		if(mainFragment instanceof LocatorMainFragment){
			LocatorMainFragment locatorMainFragment = (LocatorMainFragment)mainFragment;
			// Clears every ignored view on the menu, not just this pager.
			locatorMainFragment.getMenu().clearIgnoredViews();
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewImages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			
			TouchImageView touchImageView= new TouchImageView (getActivity());
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			touchImageView.setLayoutParams(layoutParams);
			String url = viewImages.get(position);
			if(!url.startsWith("http")){
				File file = new File(url);
				url = Uri.fromFile(file).toString();
			}
			imageLoader.displayImage(url,
					touchImageView, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Every failure type takes the default branch, so all failures are
							// handled alike.
							switch(failReason.getType()){
							default:
								// Tag 0 tells setPrimaryItem to keep this label hidden when its
								// page becomes current.
								percentageTxs.get(position).setTag(0);
								percentageTxs.get(position).setVisibility(View.GONE);
								break;
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							percentageTxs.get(position).setTag(0);
							percentageTxs.get(position).setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					} , new ImageLoadingProgressListener() {

						@Override
						public void onProgressUpdate(String imageUri, View view,
								int current, int total) {
							// A negative total means the size is unknown; e.g. current 512 and
							// total 2048 gives 0.25 * 100 = "25%".
							if(total>-1){
								percentageTxs.get(position).setText((int)((float)current/total*100)+"%");
							}
						}
					});
			((ViewPager) view).addView(touchImageView, 0);
			return touchImageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so notifyDataSetChanged rebuilds all pages.
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// The field still holds the previous page here, so this hides the label of the page
			// being left.
			percentageTxs.get(ViewImageFragment.this.position).setVisibility(View.GONE);
			ViewImageFragment.this.position = position;
			// A label with no tag is still loading and is shown; a tagged one is finished and
			// stays hidden.
			percentageTxs.get(position).setVisibility(percentageTxs.get(position).getTag()!=null?View.GONE:View.VISIBLE);
			((GalleryViewPager)container).mCurrentView = (TouchImageView)object;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, so images are fetched again the next time they are viewed.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
	}
}
