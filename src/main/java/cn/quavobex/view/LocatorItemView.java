/*
 * A list row that shows one Locator: round head portrait, nickname, decade-of-birth label, hourly
 * price, service level, rating and a has-car marker. The row layout is inflated once in the
 * constructor and kept in fields. updateLocator fills those fields and can be called again for
 * another Locator, as a recycled list row would be. Images are fetched by attach code from the
 * server's download endpoint through the ImageLoader the caller passes in.
 */
package cn.quavobex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.QuavobexNao;
import cn.quavobex.QuavobexService;
import cn.quavobex.model.Locator;
import cn.quavobex.model.User;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.utils.CircleDrawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocatorItemView extends LinearLayout {

	private ImageView locator_item_headPortrait;
	private TextView locator_item_nickname;
	private TextView locator_item_age_level;
	private ServiceLableView locator_item_serviceLable;
	private TextView locator_item_locService_price;
	private ServerLevelImageView locator_item_stdDetailCode;
	private RatingBar appraise_item_score;
	private LinearLayout locator_item_locService_hasCar;

	public LocatorItemView(Context context) {
		super(context);
		initView(context);
	}

	public LocatorItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The context is cast to Activity, so this view can only be built from an Activity
		// context.
		LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
		ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(cn.quavobex.R.layout.locator_item_view, null);
		locator_item_headPortrait = (ImageView) itemViewGroup.findViewById(cn.quavobex.R.id.locator_item_headPortrait);
		locator_item_nickname = (TextView) itemViewGroup.findViewById(cn.quavobex.R.id.locator_item_nickname);
		locator_item_age_level = (TextView) itemViewGroup.findViewById(cn.quavobex.R.id.locator_item_age_level);
		locator_item_serviceLable = (ServiceLableView) itemViewGroup
				.findViewById(cn.quavobex.R.id.locator_item_serviceLable);
		locator_item_locService_price = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.locator_item_locService_price);
		locator_item_stdDetailCode = (ServerLevelImageView) itemViewGroup
				.findViewById(cn.quavobex.R.id.locator_item_stdDetailCode);
		appraise_item_score = (RatingBar) itemViewGroup.findViewById(cn.quavobex.R.id.appraise_item_score);
		locator_item_locService_hasCar = (LinearLayout) itemViewGroup
				.findViewById(cn.quavobex.R.id.locator_item_locService_hasCar);
		// The inflated row is added as the only child and fills this layout.
		addView(itemViewGroup, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public void updateLocator(QuavobexService quavobexService, Locator locator, ImageLoader imageLoader,
			DisplayImageOptions options) {
		// A placeholder shows while the image loads, and the loaded bitmap is drawn as a circle;
		// on failure or cancel the view keeps whatever it already shows.
		imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="
				+ locator.getSmallHeadPortrait(), locator_item_headPortrait, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				ImageView imageView = (ImageView) view;
				imageView.setImageResource(cn.quavobex.R.drawable.icon_head);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView imageView = (ImageView) view;
				imageView.setImageDrawable(new CircleDrawable(loadedImage,0));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		locator_item_nickname.setText(locator.getNickname());
		if (locator.getSex() == 0 || locator.getSex() == 1) {
		}
		int age = 0;
		if (!TextUtils.isEmpty(locator.getBirthday())) {
			// The pattern needs a four-digit year, a month and a day joined by one repeated
			// separator (-, / or .; \1 repeats the first one), followed by a midnight time.
			if (locator.getBirthday().matches("\\d{4}(\\-|\\/|\\.)\\d{1,2}\\1\\d{1,2} 00:00:00")) {
				java.util.Calendar c = java.util.Calendar.getInstance();
				c.setTime(new java.util.Date());
				// the pattern guarantees a four-digit year, whatever the separator
				String year = locator.getBirthday().substring(0, 4);
				// The age is the current year minus the birth year, without regard to month or
				// day.
				age = java.util.Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(year);
			}
		}
		locator_item_age_level.setText(age + "");
		try {
			String ageString = "";
			if (!TextUtils.isEmpty(locator.getBirthday())) {
				if (locator.getBirthday().matches("\\d{4}(\\-|\\/|\\.)\\d{1,2}\\1\\d{1,2} 00:00:00")) {
					// The third character of the year is its decade digit, so a year 198x gives
					// 80后; an empty or non-matching birthday leaves the field empty, replacing the
					// age set above.
					ageString = locator.getBirthday().substring(2, 3);
					ageString += "0后";
				}
			}
			locator_item_age_level.setText(ageString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The price is shown per hour with the yuan unit.
		locator_item_locService_price.setText(locator.getHourPrice() + "元/小时");
		locator_item_stdDetailCode.updateLevel(locator.getStdDetailCode());
		appraise_item_score.setRating(locator.getReviewScore());
		if (locator.isHasCar()) {
			locator_item_locService_hasCar.setVisibility(View.VISIBLE);
		} else {
			// GONE, not INVISIBLE, so the row keeps no space for a missing car.
			locator_item_locService_hasCar.setVisibility(View.GONE);
		}
	}

	public ImageView getLocator_item_headPortrait() {
		return locator_item_headPortrait;
	}

	/**
	 * Sets, or replaces, the portrait's click action: the tap opens the user's big head portrait
	 * in a ViewImageFragment added by the given fragment. A null user makes the tap do nothing.
	 */
	public void locator_item_headPortrait_Click(final BaseFragment baseFragment, final User user) {
		locator_item_headPortrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user != null) {
					List<String> images = new ArrayList<String>();
					images.add(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="
							+ user.getBigHeadPortrait());
					ViewImageFragment viewImageFragment = new ViewImageFragment();
					viewImageFragment.setImages(images);
					baseFragment.addFragment(viewImageFragment);
				}
			}

		});

	}

	public ServiceLableView getLocator_item_serviceLable() {
		return locator_item_serviceLable;
	}

}
