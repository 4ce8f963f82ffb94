/*
 * Lets the user score the guide of an order, write a text, attach uploaded pictures and publish
 * all of it as one review. setOrder must be called before the view is built, because initView
 * reads the order's guide details and its ids straight away. Every input is gathered into one
 * shared Appraise: the rating bar sets the score as it changes, upload callbacks add attachments
 * to the adapter's list, and a tap on publish adds the text. sumit then sends the review on the
 * service's background executor and, on success, leaves the fragment with a result intent.
 */
package cn.quavobex.ui.appraise;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Order;
import cn.quavobex.model.PicAttach;
import cn.quavobex.ui.ImageAttachesAdapter;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.view.ServerLevelImageView;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.thread.AsyncRunnable;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class AddAppraiseFragment extends LoginNeedFragment {

	/**
	 * Filled step by step and sent as a whole: score while rating, order fields at the end of
	 * initView, content and images on publish.
	 */
	private Appraise appraise = new Appraise();

	/**
	 * Set through setOrder before initView runs; initView dereferences it with no null check.
	 */
	private Order mOrder;
	private EditText add_appraise_content;
	private UploadImageView add_appraise_image_item;
	private View appraise_publish;
	private ImageAttachesAdapter imageAttachesAdapter;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.add_appraise, null);
		initTitle(view, "点评");
		RatingBar add_appraise_score = (RatingBar) view.findViewById(R.id.add_appraise_score);
		add_appraise_score.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The cast drops any fraction, so a rating of 3.5 is stored as score 3.
				appraise.setScore((int) rating);
			}
		});
		ImageView add_appraise_locator_headPortrait = (ImageView) view.findViewById(R.id.add_appraise_locator_headPortrait);
		TextView add_appraise_locator_nickname = (TextView) view.findViewById(R.id.add_appraise_locator_nickname);
		ServerLevelImageView add_appraise_locator_stdDetailCode = (ServerLevelImageView) view
				.findViewById(R.id.add_appraise_locator_stdDetailCode);

		add_appraise_content = (EditText) view.findViewById(R.id.add_appraise_content);
		add_appraise_image_item = (UploadImageView) view.findViewById(R.id.add_appraise_image_item);
		HorizontalListView appraise_add_imageList = (HorizontalListView) view.findViewById(R.id.appraise_add_imageList);

		imageAttachesAdapter = new ImageAttachesAdapter(imageLoader, add_appraise_image_item);
		appraise_add_imageList.setAdapter(imageAttachesAdapter);
		appraise_add_imageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Removes the attachment at the pressed position from the adapter's own list, so
				// it is also left out of the next publish; returning true consumes the long press.
				imageAttachesAdapter.getViewAttaches().remove(position);
				imageAttachesAdapter.notifyDataSetChanged();
				return true;
			}
		});
		appraise_add_imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// One download URL is built per attachment in adapter order, so the tapped
				// position points the viewer at the same picture.
				List<String> images = new ArrayList<String>();
				for (PicAttach attach : imageAttachesAdapter.getViewAttaches()) {
					images.add(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + attach.getBigPicAddr());
				}
				ViewImageFragment viewImageFragment = new ViewImageFragment();
				viewImageFragment.setImages(images);
				viewImageFragment.setPosition(position);
				addFragment(viewImageFragment);
			}
		});
		appraise_publish = view.findViewById(R.id.appraise_publish);
		appraise_publish.setOnClickListener(this);
		appraise_publish.setVisibility(View.VISIBLE);
		// The guide's portrait is fetched through the download endpoint, keyed by the order's
		// small portrait code.
		imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + mOrder.getSmallGuideHeadPortrait(),
				add_appraise_locator_headPortrait, optionsHead);
		add_appraise_locator_nickname.setText(mOrder.getGuideNickname());
		add_appraise_locator_stdDetailCode.updateLevel(mOrder.getStdDetailCode());
		add_appraise_image_item.setNotifyImageViewDelay(true);
		add_appraise_image_item.setNoScale(true);
		// Start disables the upload view; only the finish callback enables it again, so after a
		// failed upload it stays disabled.
		add_appraise_image_item.setOnUploadListener(new UploadImageView.OnUploadListener() {

			@Override
			public void onUploadImageStart(ImageView imageView) {
				imageView.setEnabled(false);
			}

			@Override
			public void onUploadImageFinish(ImageView imageView) {
				try {
					// Finish, failure and success callbacks post their work with runOnUiThread,
					// because they change views or the adapter's list.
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
			public void onUploadImage(ImageView imageView, final String url) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A new attachment holds only the URL returned by the upload, as its
							// picture address.
							PicAttach attach = new PicAttach();
							attach.setPicAddr(url);
							imageAttachesAdapter.getViewAttaches().add(attach);
							imageAttachesAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}

			}

			@Override
			public BaseFragment getBaseFragment() {
				return AddAppraiseFragment.this;
			}
		});
		// Filled once the views are built, so order id, receiver code and type are already set for
		// any publish.
		appraise.setOrderId(mOrder.getId());
		appraise.setToUserCode(mOrder.getLocatorCode());
		// isTourist, from the superclass, chooses between the tourist and the locator review type.
		if (isTourist) {
			appraise.setAppraiseType(Appraise.Type.type_tourist.getKey());
		} else {
			appraise.setAppraiseType(Appraise.Type.type_locator.getKey());
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results on so the upload view can take the picture the user picked.
		add_appraise_image_item.onActivityResult(requestCode, resultCode, data);
	}

	public void setOrder(Order mOrder) {
		this.mOrder = mOrder;
	}

	@Override
	public void onClick(View v) {
		// Only the publish button is handled; clicks from other views are ignored.
		if (R.id.appraise_publish == v.getId()) {
			try {
				// The text is read at tap time, so edits made after a failed publish go into the
				// next attempt.
				appraise.setContent(add_appraise_content.getText().toString());
				sumit();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}

	private void sumit() throws NullServiceException, NullActivityException {
		// Copied on the UI thread, which alone changes the adapter's list.
		final List<PicAttach> attaches = new ArrayList<PicAttach>(imageAttachesAdapter.getViewAttaches());
		// The copied attachments are written into the Appraise and addReview is called inside run.
		getQuavobexService().execute(new AsyncRunnable() {

			@Override
			public void run() {
				try {
					// Clearing first keeps a repeated publish from sending the same attachments
					// twice; the list was copied when publish was tapped.
					appraise.getImageList().clear();
					appraise.getImageList().addAll(attaches);

					// An exception thrown by addReview is not caught here, so it presumably
					// reaches onError and not onPostExecute.
					getQuavobexService().addReview(appraise);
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
							// Stores the fragment's tag and a true result in data, then leaves the
							// fragment as a back press would.
							data = new Intent();
							data.putExtra("REQUESTCODE", getTag());
							data.putExtra("RESULT", true);
							simulateBackPressed();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(final Exception e) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast(e.getMessage());
						}
					});
				} catch (NullActivityException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
}
