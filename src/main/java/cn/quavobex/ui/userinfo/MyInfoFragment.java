/*
 * Hosts the user-info pages in a swipeable pager tied to a tab bar: two pages (basic info,
 * identity) for tourists, four for other users. Tab changes set the pager item and page selection
 * sets the tab, so either control keeps the other in step. Page fragments are created once per
 * position, cached, and given this fragment as parent; the cache is also used to forward activity
 * and fragment results to every created page. While attached, the pager is registered as an
 * ignored view of the main locator fragment's menu and the ignored views are cleared on detach.
 */
package cn.quavobex.ui.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.frame.RadioFragment;
import cn.quavobex.view.CCPCustomViewPager;

import java.util.HashMap;
import java.util.Map;

public class MyInfoFragment extends LoginNeedFragment{
	/**
	 * Pager holding the page fragments; mTabViewCache maps each position to the fragment created
	 * for it and reused on later getItem calls.
	 */
	private CCPCustomViewPager mCustomViewPager;
	private TabHost mTabHost;
	
	//缓存
	private Map<Integer,RadioFragment> mTabViewCache = new HashMap<Integer,RadioFragment>();
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.my_info_layout, null);
		initTitle(fragmentView, "我的信息");
		
		// 初始化页面容器
		mCustomViewPager = (CCPCustomViewPager) fragmentView.findViewById(R.id.my_info_layout_pager);
		// A limit of 3 keeps all four pages alive when the current one is at either end.
		mCustomViewPager.setOffscreenPageLimit(3);
		mCustomViewPager.setSlideEnabled(true);
		LauncherViewPagerAdapter mLauncherViewPagerAdapter = new LauncherViewPagerAdapter(getActivity());
		mCustomViewPager.setAdapter(mLauncherViewPagerAdapter);
		mCustomViewPager.setOnPageChangeListener(mLauncherViewPagerAdapter);
		
		//初始化tab
		mTabHost = (TabHost) fragmentView.findViewById(R.id.my_info_layout_tabs);
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(getMenuItem(0, "基本信息")).setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(getMenuItem(0, "身份认证")).setContent(R.id.tab2));
		// The tab count must match getCount: 2 for tourists, 4 otherwise.
		if(!isTourist){//不是游客，添加多余tab
			mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(getMenuItem(0, "资质认证")).setContent(R.id.tab3));
			mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator(getMenuItem(0, "收款信息")).setContent(R.id.tab4));
		}
		
		
		// Maps tab ids to pager positions, e.g. "tab3" selects item 2; unknown ids are ignored.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if("tab1".equals(tabId)){
                    mCustomViewPager.setCurrentItem(0);
                }else if("tab2".equals(tabId)){
                    mCustomViewPager.setCurrentItem(1);
                }else if("tab3".equals(tabId)){
                    mCustomViewPager.setCurrentItem(2);
                }else if("tab4".equals(tabId)){
                    mCustomViewPager.setCurrentItem(3);
                }
            }
		});
		
		// 关联到slidingLayer的忽略区域
        MainActivity mainActivity = (MainActivity) getActivity();
        // Only a LocatorMainFragment main fragment gets the pager added to its menu's ignored
        // views.
        if (mainActivity.getMainFragment() instanceof LocatorMainFragment) {
            LocatorMainFragment locatorMainFragment = (LocatorMainFragment) mainActivity
                    .getMainFragment();
            locatorMainFragment.getMenu().addIgnoredView(mCustomViewPager);
        }
		
		return fragmentView;
	}
	
	/**
     * 生成tab选项视图
     */
    public View getMenuItem(int imgID, String textID) {
        LinearLayout ll = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_item, null);
        TextView textView = (TextView) ll.findViewById(R.id.name);
        textView.setText(textID);
        return ll;
    }
    
    /**
     * Advances one page from the current item; IDRegistFragment calls this after a non-tourist
     * identity submit.
     */
    public void nextPage(){
    	mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem()+1);
    }
	
	/**
	 * ViewPager 适配
	 */
	private class LauncherViewPagerAdapter extends FragmentStatePagerAdapter
			implements ViewPager.OnPageChangeListener {

		public LauncherViewPagerAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return isTourist ? 2 : 4;
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			// Returns the cached instance when present so each position keeps one fragment, and
			// the result-forwarding loops below reach exactly the fragments that were created.
			if (position >= 0) {
				if (mTabViewCache.containsKey(Integer.valueOf(position))) {
					fragment = mTabViewCache.get(Integer.valueOf(position));
				} else {
					RadioFragment mFragment = null;
					switch (position) {
					case 0:
						mFragment = (RadioFragment) Fragment.instantiate(
								getActivity(),
								BaseInfoFragment.class.getName(), null);
						break;
					case 1:
						mFragment = (RadioFragment) Fragment.instantiate(
								getActivity(),
								IDRegistFragment.class.getName(), null);
						break;
					case 2:
						mFragment = (RadioFragment) Fragment.instantiate(
								getActivity(),
								CompetencyFragment.class.getName(), null);
						break;
					case 3:
						mFragment = (RadioFragment) Fragment.instantiate(
								getActivity(),
								AccountFragment.class.getName(), null);
						break;

					default:
						break;
					}
					
					// Setting the parent lets a page such as IDRegistFragment reach this fragment
					// and call nextPage.
					mFragment.setParent(MyInfoFragment.this);
					fragment = mFragment;
					mTabViewCache.put(Integer.valueOf(position), mFragment);
				}
			}
			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the tab bar in step when the user swipes.
			mTabHost.setCurrentTab(position);
		}


	}
	
	@Override
	public void onDetach() {
		// 取消关联到slidingLayer的忽略区域
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.getMainFragment() instanceof LocatorMainFragment) {
            LocatorMainFragment locatorMainFragment = (LocatorMainFragment) mainActivity
                    .getMainFragment();
            // Clears all ignored views of the menu, not only this pager.
            locatorMainFragment.getMenu().clearIgnoredViews();
        }
		super.onDetach();
	}
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Only pages already created and cached receive the result.
	        for(RadioFragment fragment : mTabViewCache.values()){
	        	fragment.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	 
	 @Override
		public void onFragmentResult(Intent data) {
			super.onFragmentResult(data);
			for(RadioFragment fragment : mTabViewCache.values()){
	        		fragment.onFragmentResult(data);
			}
		}
}
