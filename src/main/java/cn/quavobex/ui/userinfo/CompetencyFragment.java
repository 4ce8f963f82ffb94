/*
 * Shows the user's supplementary certificate attachments as a list of rows, and lets the user add,
 * remove, rename and upload an image for each one, then submit the list. initView builds the page
 * with the submit and add buttons disabled. loadAttachs fills the rows from the current user's
 * other record, runs getIdentifyInfo(2) in the background, and then enables both buttons. Each row
 * is an OtherAttachItemView tagged with its PicAttach, and an upload writes the returned address
 * into that attachment. Submit gathers the rows from the container, copies their names, sends
 * updateIdentifyInfo(attachs, 2), broadcasts AUTO_REFRESH and moves the parent MyInfoFragment to
 * its next page.
 */
package cn.quavobex.ui.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.PicAttach;
import cn.quavobex.view.OtherAttachItemView;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.thread.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * 专业能力
 */
public class CompetencyFragment extends BackRadioFragment{
	
	  /**
	   * Log tag, used only for the line that logs an uploaded image's address.
	   */
	  private static final String TAG = "BaseFragment";
	private ScrollView rocompetency_layout_scrollview;
	/**
	 * Holds the rows made by addOtherPapers; a row's remove button takes it out again, and
	 * onActivityResult forwards picker results to every row listed here.
	 */
	private List<OtherAttachItemView> otherAttachItemViews=new ArrayList<OtherAttachItemView>();


	/**
	 * 整个界面
	 */
	private LinearLayout competency_layout_scrollview_root;
	/**
	 * 辅工证list
	 */
	private LinearLayout layout_myregistinfo_other_attach_items;
	/**
	 * 添加辅工证按钮
	 */
	private ImageButton btn_myregistinfo_add_other_papers;
	/**
	 * 需要被显示的附件
	 */
	private List<PicAttach> viewAttachs=new ArrayList<PicAttach>();
	/**
	 * 提交按钮
	 */
	private View title_layout_submit;

	/**
	 * Both buttons start disabled so nothing can be added or submitted until the load's onFinally
	 * enables them; a NullServiceException or NullActivityException from starting the load is
	 * printed, and the view is still returned.
	 */
	@Override
	protected View initView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		// The layout is inflated without a parent, so its MATCH_PARENT layout params are set by
		// hand.
		LinearLayout fragmentView = (LinearLayout) inflater.inflate(R.layout.competency_layout,null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		fragmentView.setLayoutParams(layoutParams);
		
		title_layout_submit = fragmentView.findViewById(R.id.title_layout_submit);
		title_layout_submit.setOnClickListener(this);
		title_layout_submit.setVisibility(View.VISIBLE);
		title_layout_submit.setEnabled(false);
		
		rocompetency_layout_scrollview = (ScrollView)fragmentView.findViewById(R.id.competency_layout_scrollview);
		competency_layout_scrollview_root = (LinearLayout) fragmentView.findViewById(R.id.competency_layout_scrollview_root);
		layout_myregistinfo_other_attach_items = (LinearLayout) fragmentView.findViewById(R.id.layout_myregistinfo_other_attach_items);
		btn_myregistinfo_add_other_papers = (ImageButton) fragmentView.findViewById(R.id.btn_myregistinfo_add_other_papers);
		btn_myregistinfo_add_other_papers.setOnClickListener(this);
		
		try {
			btn_myregistinfo_add_other_papers.setEnabled(false);
			loadAttachs();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		
		return fragmentView;
	}
	/**
	 * 读取辅助证件
	 * @throws NullActivityException 
	 * @throws NullServiceException 
	 */
	protected void loadAttachs() throws NullServiceException, NullActivityException {
		// The runnable's hooks can run off the main thread, so every view change inside them is
		// posted through runOnUiThread.
		getQuavobexService().execute(new AsyncRunnable(){

			@Override
			public void run() {
				try {
					// Type 2 is the same value sumit passes to updateIdentifyInfo, so this
					// fragment loads and saves the same kind of identify info.
					getQuavobexService().getIdentifyInfo(2);
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			// Builds the list from the record getCurrentUser holds before run starts the request.
			@Override
			public void onPreExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							try {
								if(getQuavobexService().getCurrentUser()!=null){
									if(getQuavobexService().getCurrentUser().getOtherRecord()!=null){
										List<PicAttach> attachs=getQuavobexService().getCurrentUser().getOtherRecord().getAttachs();
										// Clearing both the list and the row views first means a
										// repeated load replaces the rows instead of adding to
										// them.
										viewAttachs.clear();
										layout_myregistinfo_other_attach_items.removeAllViews();
										viewAttachs.addAll(attachs);
										initViewByAttachs();
									}
								}
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// These are the two buttons that initView disabled.
							title_layout_submit.setEnabled(true);
							btn_myregistinfo_add_other_papers.setEnabled(true);
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e, true);
			}});
	}
	/**
	 * Makes one row per entry in viewAttachs, sets its name text, and loads its thumbnail from the
	 * download endpoint, with getSmallPicAddr as the attachCode.
	 */
	private void initViewByAttachs() {
		// Collects the rows already in the container into the field list; findItem appends and
		// never clears it.
		findItem(layout_myregistinfo_other_attach_items,otherAttachItemViews);
		for(final PicAttach attach:viewAttachs){
			final OtherAttachItemView otherAttachItemView = addOtherPapers(attach);
			otherAttachItemView.getOther_attach_item_attachName().setText(attach.getAttachName());
			imageLoader.displayImage(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+attach.getSmallPicAddr(), otherAttachItemView.getOther_attach_item_imagview(), options);
		}
	}

	/**
	 * The submit path builds the list from the views in the container, so a removed row is never
	 * sent. Each row's tagged PicAttach gets the name typed in its text field. If any attachment's
	 * picAddr is null or empty, a toast is shown and nothing is sent; for example, with three rows
	 * where the second has no uploaded image, no request is made.
	 */
	@Override
	public void onClick(View v) {
		if(R.id.title_layout_submit == v.getId()){
			try {
				// This local list hides the field, so collecting rows here adds nothing to the
				// field list.
				List<OtherAttachItemView> otherAttachItemViews = new ArrayList<OtherAttachItemView>();
				findItem(layout_myregistinfo_other_attach_items,otherAttachItemViews);
				List<PicAttach> attachs = new ArrayList<PicAttach>();
				for(OtherAttachItemView otherAttachItemView:otherAttachItemViews){
					PicAttach attach=(PicAttach) otherAttachItemView.getTag();
					attach.setAttachName(otherAttachItemView.getOther_attach_item_attachName().getText().toString());
					attachs.add(attach);
				}
				for(PicAttach attach:attachs){
					if(TextUtils.isEmpty(attach.getPicAddr())){
						showToast("请选择有效证件！");
						return;
					}
				}
				sumit(attachs);
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.btn_myregistinfo_add_other_papers == v.getId()){
			// A new blank PicAttach has no picAddr, so submit refuses it until an image has been
			// uploaded into that row.
			addOtherPapers(new PicAttach());
		}
	}
	private void sumit(final List<PicAttach> attachs) throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable(){

			@Override
			public void run() {
				try {
					// Sends the whole edited list with the same type 2 that loadAttachs reads.
					getQuavobexService().updateIdentifyInfo(attachs, 2);
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			// Only after a saved update; a refused one shows its message and stays on this page.
			@Override
			public void onPostExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							try {
								getMyActivity().sendBroadcast(new Intent("AUTO_REFRESH"));
								// parent must be a MyInfoFragment here, since it is cast without a
								// check.
								MyInfoFragment myInfoFragment=((MyInfoFragment)parent);
								myInfoFragment.nextPage();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(final Exception e) {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// The exception's own message is shown to the user as the toast text.
							showToast(e.getMessage());
						}
					});
				} catch (NullActivityException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	/**
	 * Builds a row for the given attachment, wires its remove button and image upload listener,
	 * tags it with the attachment, adds it to both the field list and the container, and scrolls
	 * toward the bottom.
	 */
	private OtherAttachItemView addOtherPapers(final PicAttach attach) {
		final OtherAttachItemView otherAttachItemView = new OtherAttachItemView(getActivity());
		otherAttachItemView.getBtn_other_attach_item_remove().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Removing the row from the list stops it getting activity results; removing it
				// from the container keeps submit from collecting it.
				otherAttachItemViews.remove(otherAttachItemView);
				layout_myregistinfo_other_attach_items.removeView(otherAttachItemView);
			}});
		otherAttachItemView.getOther_attach_item_imagview().setNoScale(true);
		otherAttachItemView.getOther_attach_item_imagview().setOnUploadListener(new UploadImageView.OnUploadListener(){

			public void onUploadImageFinish(final ImageView imageView) {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						public void run() {
							// Re-enables the image and the submit button that onUploadImageStart
							// disabled.
							imageView.setEnabled(true);
							title_layout_submit.setEnabled(true);
						}});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			public void onUploadImageStart(ImageView imageView) {
				imageView.setEnabled(false);
				// Submit stays disabled while an upload runs, so the attachment cannot be sent
				// before its address is set.
				title_layout_submit.setEnabled(false);
			}

			public void onUploadImage(final ImageView imageView, final String url) {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						public void run() {
							// The uploaded url becomes the attachment's picAddr, which is the
							// field the submit check tests; the thumbnail is then fetched by
							// getSmallPicAddr, while the log line uses the raw url.
							attach.setPicAddr(url);
							imageLoader.displayImage(QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+attach.getSmallPicAddr(), imageView, options);
							Log.d(TAG, "url:" + QuavobexNao.PREFIXURL+"/quavobex/otherApi/downloadfile.do?attachCode="+url);
						}});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			public void onUploadImageFailed() {
				try {
					getMyActivity().runOnUiThread(new Runnable(){

						public void run() {
							// On failure the attachment keeps whatever picAddr it had before.
							showToast("上传失败！");
						}});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public BaseFragment getBaseFragment() {
					return CompetencyFragment.this;
			}});
		// The tag links the row to its PicAttach; onClick reads it back to build the submit list.
		otherAttachItemView.setTag(attach);
		otherAttachItemViews.add(otherAttachItemView);
		layout_myregistinfo_other_attach_items.addView(otherAttachItemView);
		
		// Content height minus the visible height gives the scroll offset of the bottom; for
		// example, 1200 minus 800 scrolls to y = 400, and if the content fits (zero or less) no
		// scroll is done.
		final int scorllViewContentHeight=competency_layout_scrollview_root.getMeasuredHeight();
		final int scorllViewHeight=rocompetency_layout_scrollview.getHeight();
		final int theHeight=scorllViewContentHeight-scorllViewHeight;
		
		if(theHeight>0){
			rocompetency_layout_scrollview.scrollTo(0, theHeight);
		}
		
		return otherAttachItemView;
	}
	/**
	 * Walks the view tree depth first and appends each OtherAttachItemView it finds, without
	 * looking inside those rows; other ViewGroups are searched recursively.
	 */
	public static  void findItem(ViewGroup viewGroup,List<OtherAttachItemView> otherAttachItemViews){
		for(int i=0;i<viewGroup.getChildCount();i++){
			View child = viewGroup.getChildAt(i);
			if(child instanceof OtherAttachItemView){
				otherAttachItemViews.add((OtherAttachItemView) child);
			}else if(child instanceof ViewGroup){
				findItem((ViewGroup)child,otherAttachItemViews);
			}
		}
	}
	/**
	 * 图片选择回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every listed row's image view gets the result, whichever row started the image pick.
		for(OtherAttachItemView otherAttachItemView:otherAttachItemViews){
			otherAttachItemView.getOther_attach_item_imagview().onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
