/*
 * Displays picture attachments as square thumbnails loaded by Universal Image Loader from a
 * download URL built from each attachment's small-picture code. Callers fill the list returned by
 * getViewAttaches and then notify the adapter. getView sizes each image to the current width of
 * the given UploadImageView and reuses row views through a ViewHolder kept in the row's tag.
 */
package cn.quavobex.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.model.PicAttach;
import cn.quavobex.view.UploadImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageAttachesAdapter extends BaseAdapter {
	public ImageAttachesAdapter(com.nostra13.universalimageloader.core.ImageLoader imageLoader,UploadImageView uploadImageView) {
		this.imageLoader = imageLoader;
		this.uploadImageView = uploadImageView;
	}

	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private DisplayImageOptions options;
	private UploadImageView uploadImageView;
	private List<PicAttach> viewAttaches = new ArrayList<PicAttach>();

	/**
	 * Returns the adapter's own list, so changes to it show up after notifyDataSetChanged.
	 */
	public List<PicAttach> getViewAttaches() {
		return viewAttaches;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null && parent.getContext() instanceof Activity) {
			Activity activity = (Activity) parent.getContext();
			LayoutInflater layoutInflater = activity.getLayoutInflater();

			ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.custom_data_view,null);
			
			// Rows wrap their content horizontally and fill the parent's height.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT);
			viewGroup.setLayoutParams(layoutParams);
			
			ImageView custom_data_imageview = (ImageView) viewGroup.findViewById(R.id.custom_data_imageview);

			holder = new ViewHolder();
			holder.custom_data_imageview = custom_data_imageview;

			convertView = viewGroup;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PicAttach attach = viewAttaches.get(position);
		ViewGroup.LayoutParams layoutParams = holder.custom_data_imageview.getLayoutParams();
		// Width and height both take uploadImageView's width, giving a square: a 240-pixel-wide
		// view yields 240 by 240; before that view is laid out getWidth returns 0.
		layoutParams.width=uploadImageView.getWidth();
		layoutParams.height=uploadImageView.getWidth();
		holder.custom_data_imageview.setLayoutParams(layoutParams);
		
		// The attachment's small-picture code is passed as the attachCode query parameter.
		imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="+ attach.getSmallPicAddr(), holder.custom_data_imageview, options);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Same mapping as the dictionary adapter: with 3 items, position 5 gives 0 and -1 gives 3.
		if (position >= viewAttaches.size())
			position = 0;
		else if (position < 0)
			position = viewAttaches.size();
		return position;
	}

	@Override
	public Object getItem(int position) {
		return viewAttaches.get(position);
	}

	@Override
	public int getCount() {
		return viewAttaches.size();
	}

	class ViewHolder {
		ImageView custom_data_imageview;
	}
}
