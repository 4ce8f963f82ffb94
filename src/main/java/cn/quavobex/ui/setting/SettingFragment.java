/*
 * Drives a settings panel with a header for the current user's portrait, nickname and level, four
 * menu rows, and a ViewPager of ads that advances on its own. onCreateView wires the rows, sets
 * the adapter, fills the header and starts a background service call whose result replaces
 * advsViews on the UI thread. A Handler sends itself message 1 every five seconds to step the
 * pager while more than one ad exists. An AUTO_REFRESH broadcast, received from onCreate to
 * onDestroy, redraws the header.
 */
package cn.quavobex.ui.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.BaseFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.model.Adv;
import cn.quavobex.model.Locator;
import cn.quavobex.model.User;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import cn.quavobex.ui.userinfo.MyInfoFragment;
import cn.quavobex.view.ServerLevelImageView;

import com.dorladex.base.thread.AsyncRunnable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager.OnClickListener resolves to View.OnClickListener, so this single onClick serves all
 * four rows and the portrait.
 */
public class SettingFragment extends BaseFragment implements
		ViewPager.OnClickListener {

	private ViewPager setting_adv_viewpager;

	private ImageView setting_layout_headPortrait;
	private TextView setting_layout_nickname;
	private ServerLevelImageView setting_layout_stdDetailCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_layout, null);
		// 本页面的内容
		view.findViewById(R.id.setting_layout_appraise).setOnClickListener(this);
		view.findViewById(R.id.setting_layout_main).setOnClickListener(this);
		view.findViewById(R.id.setting_layout_common).setOnClickListener(this);
		view.findViewById(R.id.setting_layout_about).setOnClickListener(this);

		setting_layout_headPortrait = (ImageView) view
				.findViewById(R.id.setting_layout_headPortrait);
		setting_layout_nickname = (TextView) view
				.findViewById(R.id.setting_layout_nickname);
		setting_layout_stdDetailCode = (ServerLevelImageView) view
				.findViewById(R.id.setting_layout_stdDetailCode);

		setting_layout_headPortrait.setOnClickListener(this);
		setting_adv_viewpager = (ViewPager) view
				.findViewById(R.id.setting_adv_viewpager);

		// A new adapter is made for each view, but it reads the shared advsViews list, so pages
		// from an earlier fetch show at once.
		frameviewPageAdatper = new FrameviewPageAdatper();
		setting_adv_viewpager.setAdapter(frameviewPageAdatper);
		// advsViews is a field, so it outlives this view. On first creation it is empty and
		// auto-advance starts when the ads arrive.
		if (advsViews.size() > 1) {
			// Message 1 is the only one the handler acts on; 5000 is in milliseconds, so pages
			// turn every five seconds.
			handler.sendEmptyMessageDelayed(1, 5000);
		}
		MainActivity mainActivity = (MainActivity) getActivity();
		MainFragment mainFragment = mainActivity
				.getMainFragment();
		// Only a LocatorMainFragment exposes the menu; the pager is added to its ignored views
		// here, and the list is cleared again in onDetach.
		if (mainFragment instanceof LocatorMainFragment) {
			LocatorMainFragment locatorMainFragment = (LocatorMainFragment) mainFragment;
			locatorMainFragment.getMenu().addIgnoredView(
					setting_adv_viewpager);
		}
		autoRefresh();
		try {
			initView();

		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * The request runs on the service executor. onPostExecute posts its work with runOnUiThread
	 * before touching advsViews, the adapter and the handler, and onError goes to
	 * alertErrorOrGoLogin.
	 */
	private void initView() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void onPostExecute(final Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						public void run() {
							// The result is cast to User, and its ad list replaces advsViews
							// wholesale; clear followed by addAll keeps the same list object the
							// adapter reads.
							User user = (User) result;
							List<Adv> advs = user.getAdvs();
							advsViews.clear();
							advsViews.addAll(advs);
							// Because getItemPosition returns POSITION_NONE, this rebuilds every
							// page instead of keeping stale ImageViews.
							frameviewPageAdatper.notifyDataSetChanged();
							if (advsViews.size() > 1) {
								// Dropping any pending message 1 first keeps a single timer, so
								// repeated fetches do not speed up the rotation.
								handler.removeMessages(1);
								handler.sendEmptyMessageDelayed(1, 5000);
							}
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void run() {
				try {
					getQuavobexService().getAdInfoList(
							Adv.Type.TYPE_GUIDE_SIDE.getKey());
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(final Exception e) {
				alertErrorOrGoLogin(e);
			}
		});

	}

	@Override
	public void onDetach() {
		// Clears every ignored view of the menu, not only this pager, under the same instanceof
		// guard as in onCreateView.
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity.getMainFragment() instanceof LocatorMainFragment) {
			LocatorMainFragment locatorMainFragment = (LocatorMainFragment) mainActivity
					.getMainFragment();
			locatorMainFragment.getMenu().clearIgnoredViews();
		}
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Unlike in onCreateView, the main fragment is cast here without a check, and its content
		// is shown before any sub page is pushed.
		MainActivity mainActivity = (MainActivity) getActivity();
		LocatorMainFragment mainFragment = (LocatorMainFragment) mainActivity
				.getMainFragment();
		mainFragment.showContent();

		// Stays null when no row matches or when reading the current user throws, so the final
		// block adds nothing in those cases.
		BackFragment subFragment = null;
		if (v.getId() == R.id.setting_layout_appraise) {
			// 跳转到评价界面
			try {
				AppraiseFragment appraiseFragment = new AppraiseFragment();
				appraiseFragment
						.setUser(getQuavobexService().getCurrentUser());
				subFragment = appraiseFragment;
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.setting_layout_main) {
			// 编辑我的主页
			try {
				LocatorInfoFragment locatorInfoFragment = new LocatorInfoFragment();
				locatorInfoFragment
						.setLocator((Locator) getQuavobexService().getCurrentUser());
				subFragment = locatorInfoFragment;
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}

		} else if (v.getId() == R.id.setting_layout_common) {
			// 通用
			subFragment = new CommonFragment();
		} else if (v.getId() == R.id.setting_layout_about) {
			// 关于
			subFragment = new AboutFragment();
		} else if (v.getId() == R.id.setting_layout_headPortrait) {
			// 编辑
			subFragment = new MyInfoFragment();
		}
		if (subFragment != null) {
			// Every page opened here is flagged as coming from settings and is added relative to
			// the main fragment. The other screens use the one-argument addFragment instead.
			subFragment.setFromSetting(true);
			addFragment(subFragment, mainFragment);
		}
	}

	/**
	 * Kept across view recreation and read by getCount and instantiateItem; each change here is
	 * followed by notifyDataSetChanged, as PagerAdapter expects.
	 */
	private List<Adv> advsViews = new ArrayList<Adv>();
	private FrameviewPageAdatper frameviewPageAdatper;

	/**
	 * Index the handler last moved to. It is advanced from its own value and not read back from
	 * the pager, so a manual swipe does not change it.
	 */
	private int currentPosition;
	/**
	 * Each message 1 steps one page forward and wraps. With three ads, position 2 becomes 3, which
	 * exceeds size minus one, so it resets to 0. It re-arms only while more than one ad exists.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				currentPosition++;
				if (currentPosition > advsViews.size() - 1) {
					currentPosition = 0;
				}
				setting_adv_viewpager.setCurrentItem(currentPosition);
				if (advsViews.size() > 1) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 5000);
				}
				break;
			default:
				break;
			}
		};
	};

	class FrameviewPageAdatper extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return advsViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Pages are plain ImageViews built for each position; a click opens the Adv captured
			// when the page was built.
			ImageView itemImageView = new ImageView(getActivity());
			itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			itemImageView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			final Adv adv = advsViews.get(position);
			itemImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tries the stock browser package first; setAction and setData then turn
					// whichever intent results into a view request for the ad's link.
					Intent intent = getActivity().getPackageManager()
							.getLaunchIntentForPackage("com.android.browser");
					// the stock browser may be missing; let the system pick a handler
					if (intent == null) {
						intent = new Intent();
					}
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(adv.getAdHttp()));
					getActivity().startActivity(intent);

				}
			});

			// The image URL is the shared prefix plus the download endpoint and the ad's big image
			// code. If the prefix is not an http address, the string is treated as a local path
			// and turned into a file URI.
			String url = QuavobexNao.PREFIXURL
					+ "/quavobex/otherApi/downloadfile.do?attachCode="
					+ adv.getBigAdImg();
			if (!url.startsWith("http")) {
				File file = new File(url);
				url = Uri.fromFile(file).toString();
			}
			imageLoader.displayImage(url, itemImageView, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							switch (failReason.getType()) {
							case IO_ERROR:
								break;
							case DECODING_ERROR:
								break;
							case NETWORK_DENIED:
								break;
							case OUT_OF_MEMORY:
								break;
							case UNKNOWN:
								break;
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view,
								int current, int total) {
						}
					});
			((ViewPager) view).addView(itemImageView, 0);
			// The view was added at index 0 of the pager and is itself the key object, which
			// isViewFromObject matches by equality.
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
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes the pager drop and recreate every page on notifyDataSetChanged, since
			// positions are not tracked.
			return POSITION_NONE;
		}
	}

	/**
	 * Reads the current user as a Locator. When one is present, it loads the small portrait
	 * through the download endpoint and sets the nickname and level; with no user, the header
	 * keeps its old contents.
	 */
	protected void autoRefresh() {
		try {
			Locator locator = (Locator) getQuavobexService().getCurrentUser();
			if (locator != null) {
				imageLoader.displayImage(QuavobexNao.PREFIXURL
						+ "/quavobex/otherApi/downloadfile.do?attachCode="
						+ locator.getSmallHeadPortrait(),
						setting_layout_headPortrait, optionsHead);
				setting_layout_nickname.setText(locator.getNickname());
				setting_layout_stdDetailCode.updateLevel(locator.getStdDetailCode());
			}
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Registered for the fragment's whole lifetime, before any view exists, and paired
			// with unregisterReceiver in onDestroy.
			getMyActivity().registerReceiver(broadcastReceiver,
					new IntentFilter("AUTO_REFRESH"));
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the pending rotation first, so the handler does not touch the pager after
		// destruction.
		handler.removeMessages(1);
		try {
			getMyActivity().unregisterReceiver(broadcastReceiver);
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			autoRefresh();
		}
	};

}
