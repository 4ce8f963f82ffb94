/*
 * Shows a grid of image thumbnails loaded from AlbumHelper, lets the user pick images by tapping
 * them, and returns the chosen paths when the confirm button is pressed. viewImageItems backs the
 * grid and viewContentList backs a popup list of buckets; picking a bucket in the popup rebuilds
 * viewImageItems and refreshes the grid. The selection lives in selectPaths, keyed by image path,
 * and every bind and click reads or updates it. Confirming copies the paths into an Intent and
 * goes back; going back by any route clears the selection.
 */
package cn.quavobex.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexApplication;
import cn.quavobex.utils.ImageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImageGridFragment extends BackFragment implements OnClickListener {

	public static final String EXTRA_IMAGE_LIST = "imagelist";

	private AlbumHelper helper;
	private GridView image_grid_gridview;
	private Button image_grid_sure;
	private ViewGroup titleLayout;
	private Button btn_open_choose_dir;
	/**
	 * Buckets shown in the popup; after onCreateView, index 0 holds the combined bucket whose
	 * imageList is the same list object as viewImageItems.
	 */
	private List<ImageBucket> viewContentList = new ArrayList<ImageBucket>();

	private ImageGridAdapter imageGridAdapter;
	/**
	 * Images currently shown in the grid; it is cleared and refilled in place, so the combined
	 * bucket's alias to it stays valid.
	 */
	private List<ImageItem> viewImageItems = new ArrayList<ImageItem>();

	/**
	 * Paths of the selected images, the source of truth for selection; each ImageItem's isSelected
	 * flag is recomputed from it on every bind.
	 */
	private HashSet<String> selectPaths = new HashSet<String>();

	private ListView popListView;

	private PopupWindow popupWindow;

	/**
	 * Cached screen size in pixels; 0 means it has not been measured yet.
	 */
	private static int screenWidth,screenHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.image_gird_layout, null);
		titleLayout = initTitle(fragmentView, "相册");
		btn_open_choose_dir = (Button) fragmentView
				.findViewById(R.id.btn_open_choose_dir);
		btn_open_choose_dir.setVisibility(View.VISIBLE);
		image_grid_gridview = (GridView) fragmentView
				.findViewById(R.id.image_grid_gridview);
		image_grid_sure = (Button) fragmentView
				.findViewById(R.id.image_grid_sure);

		image_grid_gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		imageGridAdapter = new ImageGridAdapter();
		image_grid_gridview.setAdapter(imageGridAdapter);
		image_grid_gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the cell itself only redraws the grid; selection is toggled by the
				// image's own click listener set in getView.
				imageGridAdapter.notifyDataSetChanged();
			}
		});

		image_grid_sure.setOnClickListener(this);
		btn_open_choose_dir.setOnClickListener(this);
		LinearLayout popupWindowLayout = new LinearLayout(getActivity());
		popListView = new ListView(getActivity());
		popupWindowLayout.addView(popListView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		popupWindow = new PopupWindow(popupWindowLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				0xffefefef));
		popupWindow.setFocusable(true);
		// With a background drawable set, focusable and outside-touchable let a tap outside the
		// popup dismiss it.
		popupWindow.setOutsideTouchable(true);

		MyAdapter myAdapter = new MyAdapter();
		popListView.setAdapter(myAdapter);

		popListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// When position 0 is chosen, the combined bucket's imageList is this same list,
				// which was just cleared, so it adds nothing and the loop rebuilds the list from
				// the real buckets after it.
				viewImageItems.clear();
				// position 0 is the "all images" bucket
				if (position == 0) {
					for (int i = 0; i < viewContentList.size(); i++) {
						viewImageItems.addAll(viewContentList.get(i).imageList);
					}
				} else {
					// Popup positions map straight to viewContentList indexes because the combined
					// bucket occupies index 0.
					viewImageItems.addAll(viewContentList.get(position).imageList);
				}
				imageGridAdapter.notifyDataSetChanged();

				popupWindow.dismiss();

			}
		});

		helper = AlbumHelper.getHelper();
		List<ImageBucket> contentList = helper.getImagesBucketList(true);
		viewContentList.clear();
		viewContentList.addAll(contentList);
		viewImageItems.clear();
		// This runs before the combined bucket is inserted at index 0, so only the real buckets
		// are merged.
		for (int i = 0; i < viewContentList.size(); i++) {
			viewImageItems.addAll(viewContentList.get(i).imageList);
		}
		imageGridAdapter.notifyDataSetChanged();

		ImageBucket imageBucket = new ImageBucket();
		imageBucket.bucketName = "所有图片";
		imageBucket.imageList = viewImageItems;
		// count is fixed at load time and is not updated when viewImageItems is later refilled.
		imageBucket.count = imageBucket.imageList.size();

		viewContentList.add(0, imageBucket);
		myAdapter.notifyDataSetChanged();
		return fragmentView;
	}

	@Override
	public void onClick(View v) {
		if (v == image_grid_sure) {
			if (selectPaths.size() > 0) {
				// The paths are copied into a new list, so clearing selectPaths in onBackPressed
				// does not empty what was put into the Intent; the order follows the HashSet and
				// is not defined.
				ArrayList<String> list = new ArrayList<String>();
				for (String each : selectPaths) {
					list.add(each);
				}
				// If nothing is selected, no Intent is built here and the fragment still goes
				// back.
				data = new Intent();
				data.putStringArrayListExtra("list",list);
				data.putExtra("REQUESTCODE", getTag());
			}
			onBackPressed();
		}else if (v.getId() == R.id.btn_open_choose_dir) {
			popupWindow.showAsDropDown(titleLayout);
		}

	}

	@Override
	public boolean onBackPressed() {
		// Clearing first means a fragment that is shown again starts with no selection.
		selectPaths.clear();
		return super.onBackPressed();
	}

	/**
	 * Caches a grid cell's views in the cell's tag so recycled cells skip the findViewById calls.
	 */
	class ViewHolder {
		ImageView image_grid_item_image;
		ImageView image_grid_item_imageTag;
		ViewGroup itemViewGroup;
	}

	class ImageGridAdapter extends BaseAdapter {
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null
					&& parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater mInflater = activity.getLayoutInflater();
				final ViewGroup temp = (ViewGroup) mInflater.inflate(
						R.layout.image_grid_item, null);
				final ImageView image_grid_item_image = (ImageView) temp
						.findViewById(R.id.image_grid_item_image);
				final ImageView image_grid_item_imageTag = (ImageView) temp
						.findViewById(R.id.image_grid_item_imageTag);
				holder = new ViewHolder();
				holder.itemViewGroup = temp;
				holder.image_grid_item_image = image_grid_item_image;
				holder.image_grid_item_imageTag = image_grid_item_imageTag;
				convertView = temp;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

            // The cast requires the thumbnail's parent to be a FrameLayout; each cell is made
            // square at a third of the screen width, for example 360 by 360 on a 1080-pixel-wide
            // screen.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)holder.image_grid_item_image.getLayoutParams();
            layoutParams.width = getScreenWidth(parent.getContext())/3;
            layoutParams.height = getScreenWidth(parent.getContext())/3;
            holder.image_grid_item_image.setLayoutParams(layoutParams);

            // Recycled cells may have shown another image, so the flag is reset and then set from
            // selectPaths by path.
            viewImageItems.get(position).isSelected = false;
			if (!selectPaths.contains(viewImageItems
					.get(position).imagePath)) {
				viewImageItems.get(position).isSelected = false;
			}else{
				viewImageItems.get(position).isSelected = true;
			}

			final ImageItem item = viewImageItems.get(position);
			ImageManager.from(getActivity()).displayImage(holder.image_grid_item_image,item.imagePath,R.drawable.my_photo_add,100,100);
			holder.image_grid_item_image.setTag(item.imagePath);

			// The listener below needs a final reference to this cell's views.
			final ViewHolder selectedHolder = holder;
			if (item.isSelected) {
				holder.image_grid_item_imageTag.setVisibility(View.VISIBLE);
				holder.image_grid_item_imageTag.setImageResource(R.drawable.checkbox_selected);
			} else {
				holder.image_grid_item_imageTag.setVisibility(View.INVISIBLE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.image_grid_item_image
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String path = viewImageItems.get(
									position).imagePath;
							System.out.println("----picpath----" + path);
							// A tap may select only while fewer than two paths are held, and may
							// always deselect; for example, with two selected, tapping an
							// unselected image leaves the selection unchanged and posts message 0
							// instead.
							if(selectPaths.size()<2 || item.isSelected){
								item.isSelected = !item.isSelected;

								if (item.isSelected) {
									selectedHolder.image_grid_item_imageTag
											.setVisibility(View.VISIBLE);
									viewImageItems
											.get(position).setSelected(true);
									selectPaths.add(viewImageItems.get(
											position).imagePath);
									selectedHolder.image_grid_item_imageTag
											.setImageResource(R.drawable.checkbox_selected);

									// Marks the selected cell with a 3-pixel black border, square
									// corners and a transparent fill.
									GradientDrawable gd = new GradientDrawable();
									gd.setColor(Color.TRANSPARENT);
									gd.setStroke(3, Color.BLACK);
									gd.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0,
											0, 0 });
									selectedHolder.itemViewGroup.setBackgroundDrawable(gd);
									// The confirm button label shows how many paths are now
									// selected.
									image_grid_sure.setText("完成("+ selectPaths.size() + ")");
								} else if (!item.isSelected) {
									selectedHolder.image_grid_item_imageTag
											.setVisibility(View.INVISIBLE);
									viewImageItems
											.get(position).setSelected(false);
									selectPaths.remove(viewImageItems.get(position).imagePath);
									selectedHolder.itemViewGroup.setBackgroundColor(Color.TRANSPARENT);
									image_grid_sure.setText("完成("+ selectPaths.size() + ")");
								}
							}else{
								// Message.obtain(handler, what) sets what to 0, which mHandler
								// turns into a toast.
								Message message = Message.obtain(mHandler, 0);
								message.sendToTarget();
							}
						}
					});

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions are clamped and the position itself becomes the id: a
			// position at or past the end gives 0, and a negative one gives the size.
			if (position >= viewImageItems.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewImageItems.size();
			}
			return position;
		}

		@Override
		public Object getItem(int position) {
			return viewImageItems.get(position);
		}

		@Override
		public int getCount() {
			return viewImageItems.size();
		}
	}

	/**
	 * Backs the popup list; each row is a plain TextView reading bucketName(count).
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			if (position >= viewContentList.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewContentList.size();
			}
			return position;
		}

		@Override
		public Object getItem(int position) {
			return viewContentList.get(position);
		}

		@Override
		public int getCount() {
			return viewContentList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are built in code rather than inflated, and they keep their holder in the
			// view's tag like the grid cells.
			if (convertView == null
					&& parent.getContext() instanceof Activity) {
				TextView view = new TextView(parent.getContext());
				view.setTextColor(Color.BLACK);
				view.setTextSize(18);
				holder = new ViewHolder();
				holder.textView = view;
				convertView = view;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(viewContentList.get(position).bucketName
					+ "(" + viewContentList.get(position).count + ")");

			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment; the
	 * toast uses the application context, so it does not depend on the fragment still being
	 * attached.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(QuavobexApplication.getInstance(), "最多选择1张图片",
						500).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Measures the default display once per process and caches it in the static field, so later
	 * calls ignore their context; with a null context before the first measurement it returns 0
	 * and caches nothing.
	 */
	public static int getScreenWidth(Context mContext) {
		if(screenWidth==0){
			if (mContext==null) return 0;
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			display.getMetrics(dm);
			screenWidth = dm.widthPixels;
		}

		return screenWidth;
	}

	/**
	 * Works like getScreenWidth but caches heightPixels instead.
	 */
	public static int getScreenHeight(Context mContext) {
		if(screenHeight==0){
			if (mContext==null) return 0;
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			display.getMetrics(dm);
			screenHeight = dm.heightPixels;
		}
		return screenHeight;
	}
}
