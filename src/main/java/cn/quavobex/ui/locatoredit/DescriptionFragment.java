/*
 * Lets a logged-in user edit a description text and a strip of attached images. Before the view is
 * built, a caller must call setLocator, because initView reads that object at once. The view is
 * filled with the locator's current description and then reloaded from the service in the
 * background. Pressing the edit button saves the text through the service and closes the screen.
 * Picked images go through UploadImageView, whose callbacks add entries to the adapter's attach
 * list; that same list feeds the horizontal strip, the full-screen viewer and long-press removal.
 */
package cn.quavobex.ui.locatoredit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import cn.quavobex.model.Locator;
import cn.quavobex.model.PicAttach;
import cn.quavobex.ui.ImageAttachesAdapter;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.thread.AsyncRunnable;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 关于我
 *
 */
public class DescriptionFragment extends LoginNeedFragment {

    /**
     * Holds the description being edited; its text is what gets saved and copied back into
     * mLocator.
     */
    private EditText decription_layout_description;
    /**
     * Acts as both the save trigger and a busy flag: it stays disabled while a load or save task
     * is running.
     */
    private View btn_description_edit;
    /**
     * Shared with the caller, so a successful save that writes the new description here is seen by
     * whoever passed it in.
     */
    private Locator mLocator;
    private UploadImageView add_appraise_image_item;
    /**
     * Its attach list is the single source of images for the strip, the viewer and removals; every
     * change is followed by notifyDataSetChanged.
     */
    private ImageAttachesAdapter imageAttachesAdapter;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        // The text is set from mLocator straight away, so the stored description shows before the
        // background reload ends; a null mLocator fails here.
        super.initView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.description_layout, null);
        initTitle(fragmentView, "我的描述");
        add_appraise_image_item = (UploadImageView) fragmentView.findViewById(R.id.add_appraise_image_item);
        final HorizontalListView appraise_add_imageList = (HorizontalListView) fragmentView.findViewById(R.id.appraise_add_imageList);
        // Hands the upload view to the adapter, and the strip is driven only by the adapter's
        // attach list.
        imageAttachesAdapter = new ImageAttachesAdapter(imageLoader, add_appraise_image_item);
        appraise_add_imageList.setAdapter(imageAttachesAdapter);
        appraise_add_imageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press drops the attach at the pressed position with no confirmation;
                // returning true consumes the event, so no normal click fires as well.
                imageAttachesAdapter.getViewAttaches().remove(position);
                imageAttachesAdapter.notifyDataSetChanged();
                return true;
            }
        });
        appraise_add_imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a download URL for each attachment from its big-picture code, in strip
                // order, so the tapped position picks the matching image in the viewer.
                List<String> images = new ArrayList<String>();
                for(PicAttach attach : imageAttachesAdapter.getViewAttaches()){
                    images.add( QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + attach.getBigPicAddr());
                }

                ViewImageFragment viewImageFragment = new ViewImageFragment();
                viewImageFragment.setImages(images);
                viewImageFragment.setPosition(position);
                addFragment(viewImageFragment);
            }
        });
        // Setting notifyImageViewDelay to true is passed to the upload view; the listener below
        // re-enables the image view itself in onUploadImageFinish.
        add_appraise_image_item.setNotifyImageViewDelay(true);
        add_appraise_image_item.setOnUploadListener(new UploadImageView.OnUploadListener() {

            @Override
            public void onUploadImageFinish(final ImageView imageView) {
                try {
                    // The finish, result and failure callbacks post their work to the UI thread
                    // because they touch views; if there is no activity, the work is dropped and
                    // only logged.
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
            public void onUploadImageStart(ImageView imageView) {
                // Disables the image view while an upload runs, so a second pick cannot start
                // until onUploadImageFinish turns it back on.
                imageView.setEnabled(false);
            }

            @Override
            public void onUploadImage(ImageView imageView, final String url) {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each uploaded URL becomes a new attach holding only picAddr, added
                            // to the end of the strip.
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
                return DescriptionFragment.this;
            }
        });
        btn_description_edit = fragmentView.findViewById(R.id.btn_description_edit);
        btn_description_edit.setOnClickListener(this);
        btn_description_edit.setVisibility(View.VISIBLE);
        decription_layout_description = (EditText)fragmentView.findViewById(R.id.decription_layout_description);
        decription_layout_description.setText(mLocator.getDescription());
        // Starts the background reload once the views exist, because its callbacks write into
        // decription_layout_description and btn_description_edit.
        initView();
        return fragmentView;
    }

    /**
     * Disables the button, asks the service for the guide description of mLocator, and then shows
     * whatever description mLocator holds. onFinally turns the button back on whether the task
     * worked or not.
     */
    private void initView() throws NullServiceException, NullActivityException {
        btn_description_edit.setEnabled(false);
        getQuavobexService().execute(new AsyncRunnable() {

            @Override
            public void run() {
                try {
                    getQuavobexService().getGuideDesc(mLocator);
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
                            // Reads the description back from mLocator, so the text shown is what
                            // the service call left in that shared object.
                            decription_layout_description.setText(mLocator.getDescription());
                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                // Service failures go to alertErrorOrGoLogin, which handles both plain errors and
                // a login redirect.
                alertErrorOrGoLogin(e);
            }

            @Override
            public void onFinally() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_description_edit.setEnabled(true);
                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_description_edit == v.getId()) {
            // Empty text only shows a toast and sends nothing; whitespace-only text is not empty
            // and is still saved.
            if( TextUtils.isEmpty(decription_layout_description.getText())){
                showToast( "描述为空！");
            }else {
                // Disabling the button before the task starts blocks a double submit; onFinally
                // enables it again.
                btn_description_edit.setEnabled(false);
                try {
                    getQuavobexService().execute(new AsyncRunnable() {

                        @Override
                        public void run() {
                            try {
                                getQuavobexService().editGuideDesc(mLocator, decription_layout_description.getText().toString());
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
                                        // Only after the service call finishes is the local
                                        // locator updated and the screen closed. If onError fires,
                                        // the text stays in the editor and the screen stays open.
                                        mLocator.setDescription(decription_layout_description.getText().toString());
                                        backPressed();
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

                        @Override
                        public void onFinally() {
                            try {
                                getMyActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn_description_edit.setEnabled(true);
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
        }
    }

    public void setLocator(Locator mLocator) {
        this.mLocator = mLocator;
    }

    /**
     * Every activity result goes to the upload view whatever its request code, so it can pick up
     * the image chosen by the user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        add_appraise_image_item.onActivityResult(requestCode, resultCode, data);
    }
}
