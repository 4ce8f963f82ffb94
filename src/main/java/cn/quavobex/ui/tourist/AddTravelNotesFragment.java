/*
 * Shows a form where a logged-in user writes a travel note with a title, body text and a
 * horizontal strip of uploaded pictures, then publishes it. The upload view reports each upload
 * through a listener, and each uploaded URL is appended as a PicAttach to the adapter's list. That
 * list is the single set of attachments: long-press removes an entry, tap opens a full-screen
 * viewer, and publishing sends it. Tapping publish copies the text fields into the shared
 * OrderShow, and sumit then fills in the images and calls addArticle on the service's executor. On
 * success it sets the result intent and navigates back.
 */
package cn.quavobex.ui.tourist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.OrderShow;
import cn.quavobex.model.PicAttach;
import cn.quavobex.ui.ImageAttachesAdapter;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.thread.AsyncRunnable;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class AddTravelNotesFragment extends LoginNeedFragment {

	/**
	 * Picks and uploads pictures; results from the picker must be forwarded to it through
	 * onActivityResult.
	 */
	private UploadImageView add_travel_notes_image_item;
	private ImageAttachesAdapter imageAttachesAdapter;
	private EditText add_travel_notes_title;
	private EditText add_travel_notes_content;
	/**
	 * One order object is reused across publishes: each click overwrites its title and content,
	 * and sumit clears and refills its image list.
	 */
	private OrderShow mShowOrder = new OrderShow();
	private View appraise_publish;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.add_travel_notes, null);
		initTitle(fragmentView, "添加游记");
		add_travel_notes_title = (EditText) fragmentView
				.findViewById(R.id.add_travel_notes_title);
		add_travel_notes_content = (EditText) fragmentView
				.findViewById(R.id.add_travel_notes_content);

		add_travel_notes_image_item = (UploadImageView) fragmentView
				.findViewById(R.id.add_travel_notes_image_item);
		HorizontalListView add_travel_notes_imageList = (HorizontalListView) fragmentView
				.findViewById(R.id.add_travel_notes_imageList);
		// The adapter's getViewAttaches() list is shared with the listeners below and with sumit,
		// so every change goes through that list followed by notifyDataSetChanged.
		imageAttachesAdapter = new ImageAttachesAdapter(imageLoader,
				add_travel_notes_image_item);
		add_travel_notes_imageList.setAdapter(imageAttachesAdapter);

		add_travel_notes_imageList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returning true consumes the long press, so removing the item here does
						// not also open the viewer.
						imageAttachesAdapter.getViewAttaches().remove(position);
						imageAttachesAdapter.notifyDataSetChanged();
						return true;
					}
				});
		add_travel_notes_imageList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// URLs are built in list order, so the tapped position indexes the same
						// picture in the viewer; for example, tapping the third thumbnail opens
						// index 2 of this list.
						List<String> images = new ArrayList<String>();
						for (PicAttach picAttach : imageAttachesAdapter
								.getViewAttaches()) {
							images.add(QuavobexNao.PREFIXURL
									+ "/quavobex/otherApi/downloadfile.do?attachCode="
									+ picAttach.getBigPicAddr());
						}
						ViewImageFragment viewImageFragment = new ViewImageFragment();
						viewImageFragment.setImages(images);
						viewImageFragment.setPosition(position);
						addFragment(viewImageFragment);
					}
				});

		appraise_publish = fragmentView.findViewById(R.id.appraise_publish);
		appraise_publish.setOnClickListener(this);
		appraise_publish.setVisibility(View.VISIBLE);

		add_travel_notes_image_item.setNotifyImageViewDelay(true);
		add_travel_notes_image_item.setNoScale(true);
		add_travel_notes_image_item.setOnUploadListener(new UploadImageView.OnUploadListener() {

			@Override
			public void onUploadImageFinish(final ImageView imageView) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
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
			public void onUploadImageStart(final ImageView imageView) {
				// Disabled for the duration of the upload so it cannot be triggered again until
				// onUploadImageFinish runs.
				imageView.setEnabled(false);
			}

			@Override
			public void onUploadImage(final ImageView imageView, final String url) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is changed on the UI thread, the same thread on which the
							// adapter reads it, so the list and the notify call stay in step.
							PicAttach picAttach = new PicAttach();
							picAttach.setPicAddr(url);
							imageAttachesAdapter.getViewAttaches().add(
									picAttach);
							imageAttachesAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onUploadImageFailed() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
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
				return AddTravelNotesFragment.this;
			}

		});
		return fragmentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the request and result codes through unchanged so the upload view can handle the
		// picture it requested.
		super.onActivityResult(requestCode, resultCode, data);
		add_travel_notes_image_item.onActivityResult(requestCode, resultCode,
				data);
	}

	@Override
	public void onClick(View v) {
		// Only the publish button is handled; any other view routed here is ignored.
		if (R.id.appraise_publish == v.getId()) {
			try {
				// The text is read on the UI thread before the background task starts, so the
				// worker only touches the order object.
				mShowOrder.setTitle(add_travel_notes_title.getText().toString());
				mShowOrder.setContent(add_travel_notes_content.getText()
						.toString());
				sumit();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}

	private void sumit() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					// Clearing before addAll keeps a second publish from sending the same images
					// twice.
					mShowOrder.getImageList().clear();
					mShowOrder.getImageList().addAll(
							imageAttachesAdapter.getViewAttaches());
					getQuavobexService().addArticle(mShowOrder);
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
							// service方法调用事务完成在UI线程执行该方法
							data = new Intent();
							// The result is set before simulateBackPressed, so the tag and a true
							// RESULT are already in place when this fragment is removed.
							data.putExtra("REQUESTCODE", getTag());
							data.putExtra("RESULT", true);
							showToast("发布成功！");
							simulateBackPressed();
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
	}

}
