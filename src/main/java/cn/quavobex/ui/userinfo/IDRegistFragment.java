/*
 * Shows and submits the user's identity verification: contact fields from the current user plus
 * three document photos, each held in an UploadImageView. Each upload view carries a PicAttach in
 * its tag, and that tag is the shared state that moves through the code: it starts blank, is
 * filled when an upload succeeds, or is replaced by a stored attachment loaded in the background.
 * The submit button starts disabled and is enabled only after the background load finishes or an
 * upload completes. On click, the email is validated, the text fields are saved asynchronously,
 * then the three tags are collected and sent only if every one has a picture address.
 */
package cn.quavobex.ui.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.User;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.thread.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * 类IDRegistFragment的实现描述：身份认证
 */
public class IDRegistFragment extends BackRadioFragment {
	private static final String TAG = "IDRegistFragment";
	
	/**
	 * Title-bar submit button; this fragment enables and disables it to follow loading and
	 * uploads, and its clicks go to onClick.
	 */
	private Button title_layout_submit;
	
	private EditText baseinfo_realname;
	private EditText baseinfo_phoneNo;
	private EditText baseinfo_weixin;
	private EditText baseinfo_email;
	private EditText baseinfo_paperCode;
	
	private UploadImageView myregistinfo_hand_papers;
	private UploadImageView myregistinfo_papers_front;
	private UploadImageView myregistinfo_papers_back;
	
	/**
	 * Current user fetched by initViewByUser to prefill the form; onClick fetches the user again
	 * rather than reading this field.
	 */
	private User user;

    /**
     * Attachments copied from the current user's id record; list index 0, 1 and 2 map to the
     * hand-held, front and back photo views.
     */
    private List<PicAttach> viewAttachs = new ArrayList<PicAttach>();


    /**
     * Builds the form, wires the three upload views, prefills the user's fields and starts the
     * background attachment load.
     */
    @Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		LinearLayout fragmentView = (LinearLayout) inflater.inflate(
				R.layout.id_regist_layout, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		fragmentView.setLayoutParams(layoutParams);
		title_layout_submit = (Button) fragmentView
				.findViewById(R.id.title_layout_submit);
		title_layout_submit.setOnClickListener(this);
		title_layout_submit.setVisibility(View.VISIBLE);
        title_layout_submit.setEnabled(false);//先禁用，等图片加载完成
        // Tourists get a fixed submit label; other users keep the layout's text.
        if(isTourist){
            title_layout_submit.setText("提交");
        }

		
		
		baseinfo_realname = (EditText) fragmentView.findViewById(R.id.baseinfo_realname);
		baseinfo_phoneNo = (EditText) fragmentView.findViewById(R.id.baseinfo_phoneNo);
		baseinfo_weixin = (EditText) fragmentView.findViewById(R.id.baseinfo_weixin);
		baseinfo_email = (EditText) fragmentView.findViewById(R.id.baseinfo_email);
		baseinfo_paperCode = (EditText) fragmentView.findViewById(R.id.baseinfo_paperCode);
		
		myregistinfo_hand_papers = (UploadImageView) fragmentView.findViewById(R.id.myregistinfo_hand_papers);
		myregistinfo_papers_front = (UploadImageView) fragmentView.findViewById(R.id.myregistinfo_papers_front);
		myregistinfo_papers_back = (UploadImageView) fragmentView.findViewById(R.id.myregistinfo_papers_back);
		// Each view's tag must hold a PicAttach before any upload, because the upload callback and
		// onClick cast the tag and read it.
		myregistinfo_hand_papers.setTag(new PicAttach());
		myregistinfo_papers_front.setTag(new PicAttach());
		myregistinfo_papers_back.setTag(new PicAttach());
		// The order values 1, 2 and 3 match the list positions 0, 1 and 2 used by
		// initViewByAttachs and onClick.
		setUploadListener(myregistinfo_hand_papers,"手持证件",1,1);
		setUploadListener(myregistinfo_papers_front,"证件正面",1,2);
		setUploadListener(myregistinfo_papers_back,"证件背面",1,3);
		
		// A failed user or service lookup is only logged, so the form is still returned, empty and
		// with submit disabled.
		try {
			initViewByUser();
			loadAttachs();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return fragmentView;
	}

	/**
	 * 初始化用户信息
	 */
	private void initViewByUser() throws NullServiceException, NullActivityException {
		// Null-safe: with no current user the fields stay empty.
		user = getQuavobexService().getCurrentUser();
		if(user != null){
			baseinfo_realname.setText(user.getRealname());
			baseinfo_phoneNo.setText(user.getPhoneNo());
			baseinfo_weixin.setText(user.getWeixin());
			baseinfo_email.setText(user.getEmail());
			baseinfo_paperCode.setText(user.getPaperCode());
		}
	}
	
	/**
	 * Makes the upload view record its result in its own tagged PicAttach and keeps the submit
	 * button disabled while any upload runs.
	 */
	private void setUploadListener(UploadImageView uploadImageView,final String name,final int type,final int order){
		uploadImageView.setNoScale(true);
		uploadImageView.setOnUploadListener(new UploadImageView.OnUploadListener() {
			
			@Override
			public void onUploadImageFinish(final ImageView imageView) {
				try {
					// UI changes are posted to the activity's UI thread; if the activity is gone
					// the exception is only printed and the button stays disabled.
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageView.setEnabled(true);
                            title_layout_submit.setEnabled(true);//上传完成启用
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onUploadImageStart(final ImageView imageView) {
				// Runs in the calling thread, unlike the other callbacks, and blocks both the
				// image view and submission until the finish callback re-enables them.
				imageView.setEnabled(false);
                title_layout_submit.setEnabled(false);//上传过程禁用
			}

			@Override
			public void onUploadImage(final ImageView imageView, final String url) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The tag is filled in place, so whatever PicAttach the view holds,
							// blank or loaded from the server, is the one onClick later collects.
							PicAttach attach = (PicAttach)imageView.getTag();
							attach.setAttachName(name);
							attach.setPicAddr(url);
							attach.setPicType(type);
							attach.setPicOrder(order);
							// The preview is loaded through the download endpoint using the
							// attachment's small picture address, not the raw url passed in.
							imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="+ attach.getSmallPicAddr(), imageView, options);
							Log.d(TAG, "url:" + QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="+ attach.getSmallPicAddr());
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
				return IDRegistFragment.this;
			}
		});
	}
	
	/**
	 * Posts an async task: onPreExecute shows the attachments already on the current user's id
	 * record, run calls getIdentifyInfo with type 1, and onFinally enables submit whether or not
	 * the call succeeded.
	 */
	protected void loadAttachs() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable(){
			@Override
			public void run() {
				try {
					getQuavobexService().getIdentifyInfo(1);
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPreExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Both the user and its id record must exist; otherwise the views
								// keep their blank tags.
								if(getQuavobexService().getCurrentUser() != null && getQuavobexService().getCurrentUser().getIdRecord() != null){
                                    List<PicAttach> attachs = getQuavobexService().getCurrentUser().getIdRecord().getAttachs();
                                    // Clear before adding so a repeated load does not append
                                    // duplicates after the earlier three entries.
                                    viewAttachs.clear();
                                    viewAttachs.addAll(attachs);
                                    initViewByAttachs();
								}
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (NullActivityException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            title_layout_submit.setEnabled(true);//后台获取完图片后启用
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				// Errors go to the shared handler, which may send the user to login.
				alertErrorOrGoLogin(e, true);
			}
			
		});
	}

    /**
     * Each slot is guarded on its own: with only two stored attachments, get(2) throws, the back
     * view keeps its blank tag, and the first two still show.
     */
    private void initViewByAttachs(){
        try{
            PicAttach attach = viewAttachs.get(0);
            myregistinfo_hand_papers.setTag(attach);
            imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + attach.getSmallPicAddr(), myregistinfo_hand_papers, options);
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            PicAttach attach = viewAttachs.get(1);
            myregistinfo_papers_front.setTag(attach);
            imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + attach.getSmallPicAddr(), myregistinfo_papers_front, options);
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            PicAttach attach = viewAttachs.get(2);
            myregistinfo_papers_back.setTag(attach);
            imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + attach.getSmallPicAddr(), myregistinfo_papers_back, options);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public void onClick(View v) {
		// Only the submit button is handled; other clicks routed here are ignored.
		if (R.id.title_layout_submit == v.getId()) {
			try {
				// The user-info save is posted before the photo check below, so the text fields
				// are sent even when the photo check then stops submission.
				if(checkEditView()){
					//提交用户信息
                    getQuavobexService().execute(new AsyncRunnable(){

                        @Override
                        public void run() {
                            try {
                                // Fetched again inside the task and edited in place; the phone
                                // number field is not copied back.
                                User user = getQuavobexService().getCurrentUser();
                                if(user != null){
                                    user.setRealname(baseinfo_realname.getText().toString());
                                    user.setWeixin(baseinfo_weixin.getText().toString());
                                    user.setEmail(baseinfo_email.getText().toString());
                                    user.setPaperCode(baseinfo_paperCode.getText().toString());

                                    getQuavobexService().editUserInfo();
                                }
                            } catch (NullServiceException e) {
                                e.printStackTrace();
                            } catch (NullActivityException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPostExecute() {
                        }

                        @Override
                        public void onError(Exception e) {
                            alertErrorOrGoLogin(e, true);
                        }

                    });
                    // Collected in hand, front, back order, the same order the picture order
                    // values 1 to 3 describe.
                    List<PicAttach> attachs = new ArrayList<PicAttach>();
                    attachs.add((PicAttach) myregistinfo_hand_papers.getTag());
                    attachs.add((PicAttach) myregistinfo_papers_front.getTag());
                    attachs.add((PicAttach) myregistinfo_papers_back.getTag());
                    for(PicAttach attach: attachs){
                        // A blank tag, never uploaded and not loaded from the server, has an empty
                        // picture address and stops submission after the toast.
                        if(TextUtils.isEmpty(attach.getPicAddr())){//三张证件照都需有效才可提交
                            showToast("请选择有效证件！");
                            return;
                        }
                    }
                    sumit(attachs);
				}
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}

	 /**
	  * Returns false and shows a toast only for a non-empty email that fails the pattern; an empty
	  * email passes.
	  */
	 private boolean checkEditView() {
		    if(!TextUtils.isEmpty(baseinfo_email.getText())
		    		&& !baseinfo_email.getText().toString().matches("[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+((\\.[a-zA-Z0-9_-]+)+)")){
		    	Toast.makeText(getActivity(), "请输入有效的email！", 500).show();
		    	return false;
		    }
		    return true;
		  }

    /**
     * Every result is passed to all three upload views, each of which decides whether the result
     * concerns it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        myregistinfo_hand_papers.onActivityResult(requestCode, resultCode, data);
        myregistinfo_papers_front.onActivityResult(requestCode, resultCode, data);
        myregistinfo_papers_back.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the three attachments with type 1 in the background; the callbacks then react on the
     * UI thread according to the tourist flag.
     */
    private void sumit(final List<PicAttach> attachs) throws NullServiceException, NullActivityException {
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    getQuavobexService().updateIdentifyInfo(attachs, 1);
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
                            if(isTourist){
                                // Tourists leave the page once the update finishes without error.
                                simulateBackPressed();
                            }
                        }
                    });
                }catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final Exception e) {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The exception's message is shown as is.
                            showToast(e.getMessage());
                        }
                    });
                } catch (NullActivityException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFinally() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //设置自动刷新
                            if(!isTourist){
                                try {
                                    // Non-tourists trigger an AUTO_REFRESH broadcast and move the
                                    // parent pager to the next tab; this runs in onFinally, so it
                                    // also happens after a failed update.
                                    getMyActivity().sendBroadcast(new Intent("AUTO_REFRESH"));
                                    // The parent is set by MyInfoFragment when it creates this
                                    // page, so the cast holds when the fragment is hosted there.
                                    MyInfoFragment myInfoFragment = (MyInfoFragment) parent;
                                    myInfoFragment.nextPage();
                                } catch (NullActivityException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	  
}
