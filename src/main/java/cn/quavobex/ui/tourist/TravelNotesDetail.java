/*
 * Shows one travel note in a fragment that requires login: its title, creation time, read count,
 * HTML content and first attached image. It also lets the user delete or share the note.
 * setOrderShow must be called before the view is built, because initView reads mOrderShow
 * directly. Deletion runs through the service's async executor; afterwards, on the UI thread, it
 * fills a result Intent and simulates a back press. onStop empties the image loader's disk and
 * memory caches.
 */
package cn.quavobex.ui.tourist;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.QuavobexApplication;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.OrderShow;
import cn.quavobex.model.PicAttach;
import cn.quavobex.ui.account.LoginNeedFragment;

import com.dorladex.base.thread.AsyncRunnable;

import java.util.List;

public class TravelNotesDetail extends LoginNeedFragment {

	private TextView travel_note_detail_title;
	private TextView travel_note_detail_createTime;
	private TextView travel_note_detail_readCount;
	private TextView travel_note_detail_content;
	private ImageView travel_note_detail_imageList_attach0;

	/**
	 * Set only through setOrderShow; it and its image list must be non-null by the time initView
	 * runs.
	 */
	private OrderShow mOrderShow;

	@SuppressWarnings("deprecation")
	@Override
	protected View initView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {

		// Base setup runs first; its returned view is discarded and this method returns its own
		// inflated layout.
		super.initView(inflater, container, savedInstanceState);

		final View fragmentView = inflater.inflate(R.layout.travel_notes_detail,
				null);

		// The title bar gets empty text here; the note's title goes in the body view instead.
		initTitle(fragmentView, "");

		fragmentView.findViewById(R.id.travel_notes_likeCount_layout).setVisibility(
				View.VISIBLE);
		

		fragmentView.findViewById(R.id.travel_notes_share).setVisibility(
				View.VISIBLE);
		// This fragment is the listener for both share and delete; onClick tells them apart by
		// view id.
		fragmentView.findViewById(R.id.travel_notes_share)
				.setOnClickListener(this);

		// 绑定控件id
		travel_note_detail_title = (TextView) fragmentView
				.findViewById(R.id.travel_note_detail_title);
		travel_note_detail_createTime = (TextView) fragmentView
				.findViewById(R.id.travel_note_detail_createTime);
		travel_note_detail_readCount = (TextView) fragmentView
				.findViewById(R.id.travel_note_detail_readCount);
		travel_note_detail_content = (TextView) fragmentView
				.findViewById(R.id.travel_note_detail_content);
		travel_note_detail_imageList_attach0 = (ImageView) fragmentView
				.findViewById(R.id.travel_note_detail_imageList_attach0);
		
		fragmentView.findViewById(R.id.travel_note_detail_btn_delete).setOnClickListener(this);
		

		// Title and content go through Html.fromHtml, so markup in them is rendered rather than
		// shown literally.
		travel_note_detail_title.setText(Html.fromHtml(mOrderShow.getTitle()));
		travel_note_detail_createTime.setText(mOrderShow.getCreateTime());
		// For example, a read count of 12 is displayed as "12人读过".
		travel_note_detail_readCount.setText(mOrderShow.getReadCount() + "人读过");
		travel_note_detail_content.setText(Html.fromHtml(mOrderShow.getContent()));

		// 添加图片
		List<PicAttach> imageList = mOrderShow.getImageList();

		// Only the first attachment is shown. Its URL is PREFIXURL plus the download path, with
		// attachCode set to the big picture address. An empty list hides the image view.
		if (imageList.size() > 0) {
			PicAttach attach = imageList.get(0);
			imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="
					+ attach.getBigPicAddr(),
					travel_note_detail_imageList_attach0, options);
			travel_note_detail_imageList_attach0.setVisibility(View.VISIBLE);
		} else {
			travel_note_detail_imageList_attach0.setVisibility(View.GONE);
		}
		return fragmentView;
	}

	@Override
	public void onClick(View v) {

		if (R.id.travel_note_detail_btn_delete == v.getId()) {

			try {
				// delArticle is a service call, so it runs in the AsyncRunnable's run rather than
				// in the click handler.
				getQuavobexService().execute(new AsyncRunnable() {
					@Override
					public void run() {
						try {
							getQuavobexService().delArticle(mOrderShow);
						} catch (NullServiceException e) {
							e.printStackTrace();
						} catch (NullActivityException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPostExecute() {
						try {
							// The result Intent and back navigation are done inside runOnUiThread.
							getMyActivity().runOnUiThread(new Runnable() {
								public void run() {
									// REQUESTCODE carries this fragment's tag and RESULT is true,
									// so the receiving screen can tell which fragment finished and
									// that the note was deleted.
									data = new Intent();
									// 把返回数据存入Intent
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
					public void onError(Exception e) {
						alertErrorOrGoLogin(e);
					}
				});

			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}

			// Returning here keeps a delete click from also reaching the share check below.
			return;
		}
		if (R.id.travel_notes_share == v.getId()) {
			QuavobexApplication application = QuavobexApplication.getInstance();
			application.showShare();
		}

	}

	/**
	 * @param orderShow
	 *            the orderShow to set
	 */
	public void setOrderShow(OrderShow orderShow) {
		this.mOrderShow = orderShow;
	}

	 @Override
     public void onStop() {
             super.onStop();
             // Both caches are emptied every time the fragment stops, so images are fetched again
             // on the next display.
             imageLoader.clearDiskCache();
             imageLoader.clearMemoryCache();
     }
}
