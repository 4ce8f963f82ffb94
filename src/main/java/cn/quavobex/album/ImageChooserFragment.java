/*
 * Lets the user pick up to maxImage pictures from the folders directly under DCIM on external
 * storage. refreshData scans those folders for .jpg and .png files on the service's background
 * executor, then swaps the result into viewDataList on the UI thread and refreshes the grid. Each
 * cell's toggle adds or removes one path, and selectedDataList, hashMap and the thumbnail strip in
 * selectedImageLayout are always changed together. The OK button's label shows how many pictures
 * are chosen out of maxImage.
 */
package cn.quavobex.album;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.utils.ImageManager;

import com.dorladex.base.thread.AsyncRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageChooserFragment extends BackFragment implements View.OnClickListener{
	private ProgressBar image_chooser_progressbar;
	private Button image_chooser_ok_button;
	private HorizontalScrollView image_chooser_scrollview;
	/**
	 * Relative to the external storage root; listAlldir prepends
	 * Environment.getExternalStorageDirectory(), so this resolves to that root's DCIM folder.
	 */
	private String cameraDir = "/DCIM/";

	private LinearLayout selectedImageLayout;
	
	private AlbumGridViewAdapter gridImageAdapter; //gridviewadapter
	/**
	 * Grid positions index into this list; it is replaced as a whole on the UI thread after each
	 * scan.
	 */
	private ArrayList<String> viewDataList = new ArrayList<String>();//view显示list
	/**
	 * Maps a selected path to its thumbnail in selectedImageLayout; a key here means the path is
	 * selected, and removePath uses the stored view to take it out of the strip.
	 */
	private HashMap<String, ImageView> hashMap = new HashMap<String, ImageView>();
	/**
	 * Order of entries is the order of selection; its size drives the limit check and the button
	 * label.
	 */
	private ArrayList<String> selectedDataList = new ArrayList<String>();//照片选择list，不一查等同于viewDataList
	
	/**
	 * The toggle handler refuses a pick once this many paths are selected.
	 */
	private int maxImage = 9;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.image_chooser, null);
		initTitle(fragmentView, "选择图片");
		
		image_chooser_progressbar = (ProgressBar) fragmentView.findViewById(R.id.image_chooser_progressbar);
		image_chooser_progressbar.setVisibility(View.GONE);
		
		GridView gridView = (GridView) fragmentView.findViewById(R.id.image_chooser_gridview);
		gridImageAdapter = new AlbumGridViewAdapter();
		gridView.setAdapter(gridImageAdapter);
		
		selectedImageLayout = (LinearLayout) fragmentView.findViewById(R.id.selected_image_layout);
		
		image_chooser_ok_button = (Button) fragmentView.findViewById(R.id.image_chooser_ok_button);
		image_chooser_scrollview = (HorizontalScrollView) fragmentView.findViewById(R.id.image_chooser_scrollview);
		image_chooser_ok_button.setOnClickListener(this);
		
		// Called last, because the background task and its UI callback use the views bound above.
		refreshData();
		
		return fragmentView;
	}
	
	//return if it remove success
	private boolean removePath(String path){
		if(hashMap.containsKey(path)){
			selectedImageLayout.removeView(hashMap.get(path));
			hashMap.remove(path);
			removeOneData(selectedDataList, path);
			image_chooser_ok_button.setText("完成(" + selectedDataList.size() + "/" + maxImage + ")");
			return true;
		}
		return false;
	} 
	
	/**
	 * Removes only the first equal entry; the add branch checks hashMap first, so a path is never
	 * stored twice.
	 */
	private void removeOneData(ArrayList<String> arrayList, String s) {
		for (int k = 0; k < arrayList.size(); k++) {
			if (arrayList.get(k).equals(s)) {
				arrayList.remove(k);
				break;
			}
		}
	}

	private void refreshData(){
		try {
			// The spinner is shown before the task is queued; if there is no service or no
			// activity, the exception is only printed and the spinner stays visible.
			image_chooser_progressbar.setVisibility(View.VISIBLE);
			getQuavobexService().execute(new AsyncRunnable() {

				@Override
				public void run() {
					// Built off the UI thread and handed over whole, so the adapter never reads a
					// half-filled list.
					final ArrayList<String> tmpList = new ArrayList<String>();
					ArrayList<String> listDirlocal = listAlldir(new File(cameraDir));
					//浅拷贝地址list
					ArrayList<String> listDiranjuke = new ArrayList<String>();
					listDiranjuke.addAll(listDirlocal);
					
					for (int i = 0; i < listDiranjuke.size(); i++){//真正扫描文件夹下图片
						listAllfile(new File(listDiranjuke.get(i)),tmpList);
					}
					
					try {
						// Views and the adapter's backing list may only be touched on the UI
						// thread, so the list swap and the notify happen together here.
						getMyActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								image_chooser_progressbar.setVisibility(View.GONE);
								viewDataList.clear();
								viewDataList.addAll(tmpList);
								gridImageAdapter.notifyDataSetChanged();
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
	
	// 列出所有子目录
	private ArrayList<String> listAlldir(File nowDir) {
		// Only direct subfolders are returned, skipping names that start with a dot; images lying
		// directly in DCIM are not listed. A missing folder or a null listFiles result gives an
		// empty list.
		ArrayList<String> listDir = new ArrayList<String>();
		String pathName = "";
		File nowDir1 = new File(Environment.getExternalStorageDirectory()+ nowDir.getPath());
		if (nowDir1.isDirectory()) {
			File[] files = nowDir1.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().substring(0, 1).equals(".")) continue;
				File file = new File(files[i].getPath());
				if (file.isDirectory()) {
					pathName = files[i].getPath();
					listDir.add(pathName);
				}
			}
		}
		return listDir;
	}
	
	// 将目录下的jpg和png图片路径加入tmpList
	private ArrayList<String> listAllfile(File baseFile,ArrayList<String> tmpList) {

		// Not recursive: folders nested inside baseFile are ignored. The suffix match is
		// case-sensitive, so ".JPG" files are skipped; paths are appended to the caller's list,
		// which is also returned.
		if (baseFile == null || !baseFile.exists()) return tmpList;

		File[] file = baseFile.listFiles();
		if (file == null) return tmpList;
		for (File f : file) {
			if(f.getPath().endsWith(".jpg") || f.getPath().endsWith(".png")) {
				tmpList.add(f.getPath());
			}
		}

		return tmpList;
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Each cell is a square thumbnail with a toggle of the same size laid over it.
	 */
	class AlbumGridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return viewDataList.size();
		}
		@Override
		public Object getItem(int position) {
			return viewDataList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			public ImageView imageView;
			public ToggleButton toggleButton;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.select_imageview, parent, false);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
				holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Any path containing "default" is shown with the my_photo_add drawable instead of
			// being loaded from disk.
			String path = "camera_default";
			if (viewDataList != null  && viewDataList.size() > position) 
				path = viewDataList.get(position);
			
			ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
			// Three columns: each side is a third of the screen width minus 20 px, e.g. a 1080 px
			// wide screen gives 360 - 20 = 340 px for both the image and the toggle.
			params.width = ImageGridFragment.getScreenWidth(parent.getContext())/3 - 20;
			params.height = ImageGridFragment.getScreenWidth(parent.getContext())/3 - 20;
			holder.imageView.setLayoutParams(params);
			params = holder.toggleButton.getLayoutParams();
			params.width = ImageGridFragment.getScreenWidth(parent.getContext())/3 - 20;
			params.height = ImageGridFragment.getScreenWidth(parent.getContext())/3 - 20;
			holder.toggleButton.setLayoutParams(params);
			
			if (path.contains("default"))
				holder.imageView.setImageResource(R.drawable.my_photo_add);
			else{
				ImageManager.from(getActivity()).displayImage(holder.imageView,
						path, R.drawable.my_photo_add,
						params.width, params.width);
			}
			// The listener reads this tag when clicked, so it uses the position of the cell's
			// latest bind.
			holder.toggleButton.setTag(position);
			holder.toggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final ToggleButton toggleButton = ((ToggleButton)view);
					//获取该view代表的路径
					int p = (Integer)toggleButton.getTag();
					if(viewDataList == null || p >= viewDataList.size()) return;
					final String path = viewDataList.get(p);
					// At the cap every click unchecks the toggle: an already selected path is
					// removed, so deselecting still works at 9/9, while a new path only brings up
					// the limit toast.
					if (selectedDataList.size() >= maxImage){
						toggleButton.setChecked(false);//冲突，取消选择
						if(!removePath(path)){//处理成功则忽略下面
							Toast.makeText(getActivity(), "只能选择"+ maxImage + "张图片", 200).show();
						}
						return;
					} else if (toggleButton.isChecked()){
						// Skips adding when hashMap already has the path, so the strip never shows
						// it twice.
						if (!hashMap.containsKey(path)){//添加
							final ImageView selectListItemImageView = 
									(ImageView)LayoutInflater
									.from(getActivity())
									.inflate(R.layout.choose_imageview, selectedImageLayout, false);
							selectedImageLayout.addView(selectListItemImageView);
							
							//延时滚动到最新添加的图片
							selectListItemImageView.postDelayed(new Runnable() {
								@Override
								public void run() {
									int offset = selectedImageLayout.getMeasuredWidth() - image_chooser_scrollview.getWidth();
									if(offset > 0)
										image_chooser_scrollview.smoothScrollTo(offset, 0);
								}
							}, 100);
							
							hashMap.put(path, selectListItemImageView);//存到view地址，方便去除
							ViewGroup.LayoutParams layoutParams = toggleButton.getLayoutParams();
							// The thumbnail is decoded at the grid cell's width for both sides.
							ImageManager.from(getActivity()).displayImage(selectListItemImageView,
									path, R.drawable.my_photo_add,
									layoutParams.width, layoutParams.width);
							// Tapping a thumbnail in the strip deselects it: it unchecks the
							// captured toggle and runs removePath.
							selectListItemImageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									toggleButton.setChecked(false);
									removePath(path);
								}
							});
							selectedDataList.add(path);//存入该地址
							image_chooser_ok_button.setText("完成(" + selectedDataList.size() + "/" + maxImage + ")");
						}
					} else {
						removePath(path);
					}
				}
			});
			
			// The checked state is taken from selectedDataList on every bind, so a reused toggle
			// does not keep another cell's state; setChecked does not call the OnClickListener, so
			// binding never changes the selection.
			if(isInSelectedDataList(path))
				holder.toggleButton.setChecked(true);
			else 
				holder.toggleButton.setChecked(false);
			
			return convertView;
		}
		
		/**
		 * Linear scan, at most maxImage comparisons since the list never grows past the cap.
		 */
		private boolean isInSelectedDataList(String selectedString){
			for (int i = 0; i < selectedDataList.size(); i++)
				if (selectedDataList.get(i).equals(selectedString))  return true;
			return false;
		}
	}
	
}
