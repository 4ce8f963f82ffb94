/*
 * Builds the tourist's "me" tab. It inflates the layout and makes this fragment the click listener
 * for the avatar and six entry views. It then fills the nickname and avatar when a logged-in
 * Tourist is the current user. onClick maps each view id to a new screen, opened through
 * addFragment with this.parent. autoRefresh repeats the header fill so it follows later changes to
 * the current user. In both paths, NullServiceException and NullActivityException are only
 * printed, and the header keeps what the layout shows.
 */
package cn.quavobex.ui.frame.tourist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.MessageFragment;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.RadioFragment;
import cn.quavobex.ui.setting.AboutFragment;
import cn.quavobex.ui.setting.CommonFragment;
import cn.quavobex.ui.tourist.TouristNotecaseFragment;
import cn.quavobex.ui.tourist.TravelNotesFragment;
import cn.quavobex.ui.userinfo.MyInfoFragment;

/**
 * 游客"我的"页面的Fragment
 *
 */
public class RadioYueyouMEFragment extends RadioFragment {
    /**
     * Set in onCreateView and written again by autoRefresh, so autoRefresh depends on onCreateView
     * having run first.
     */
    private ImageView radio_yueyou_me_headPortrait;
    /**
     * Filled from Tourist.getNickname, both when the view is created and on each autoRefresh.
     */
    private TextView radio_yueyou_me_nickname; //  # 昵称

    /************************** 生命周期 Lifecycle *******************************/
    /***
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's own layout_* attributes are ignored. The next
        // lines give it MATCH_PARENT in both directions explicitly.
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.radio_yueyou_me, null);
        LinearLayout.LayoutParams rootViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(rootViewLP);

        radio_yueyou_me_headPortrait = (ImageView) rootView.findViewById(R.id.radio_yueyou_me_headPortrait); // # 头像
        // The fragment is the single listener for every clickable view here, and onClick tells
        // them apart by view id. The nickname view gets no listener.
        radio_yueyou_me_headPortrait.setOnClickListener(this);
        radio_yueyou_me_nickname = (TextView) rootView.findViewById(R.id.radio_yueyou_me_nickname); // # 昵称

        View btnNotecase = rootView.findViewById(R.id.btn_tourist_me_notecase);
        btnNotecase.setOnClickListener(this);

        View btnAppraise = rootView.findViewById(R.id.btn_tourist_me_appraise);
        btnAppraise.setOnClickListener(this);

        View btnTravelNotes = rootView.findViewById(R.id.btn_tourist_me_travelnotes);
        btnTravelNotes.setOnClickListener(this);
        rootView.findViewById(R.id.radio_yueyou_me_message).setOnClickListener(this);
        rootView.findViewById(R.id.radio_yueyou_me_common).setOnClickListener(this);
        rootView.findViewById(R.id.radio_yueyou_me_about).setOnClickListener(this);
        // The header is filled only when a user is logged in and that user is a Tourist. Any other
        // user type leaves the nickname and avatar as the layout shows them.
        try {
            if (getQuavobexService().isLogin()) {
                if (getQuavobexService().getCurrentUser() instanceof Tourist) {
                    Tourist tu = (Tourist) getQuavobexService().getCurrentUser();
                    radio_yueyou_me_nickname.setText(tu.getNickname());
                    // The avatar URL is PREFIXURL, then the download endpoint, then the
                    // small-portrait attach code as the query value. For example, code "abc" ends
                    // in "downloadfile.do?attachCode=abc". imageLoader and optionsHead are
                    // inherited.
                    imageLoader.displayImage(QuavobexNao.PREFIXURL
                            + "/quavobex/otherApi/downloadfile.do?attachCode="
                            + tu.getSmallHeadPortrait(), radio_yueyou_me_headPortrait, optionsHead);
                }
            }
        } catch (NullServiceException e1) {
            // A missing service or activity is only logged, and the view is still returned with an
            // empty header.
            e1.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each branch creates a fresh instance of the target screen and adds it with this.parent.
        // An id that matches no branch does nothing.
        if (R.id.btn_tourist_me_notecase
                == v.getId()) {
            this.addFragment(new TouristNotecaseFragment(), this.parent);
        } else if (v.getId() == R.id.btn_tourist_me_appraise) {
            try {
                AppraiseFragment af = new AppraiseFragment();
                // The appraise screen gets whatever getCurrentUser returns, without the Tourist check
                // used for the header.
                af.setUser(this.getQuavobexService().getCurrentUser());
                this.addFragment(af, this.parent);
            } catch (NullServiceException e) {
                e.printStackTrace();
            } catch (NullActivityException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.btn_tourist_me_travelnotes) {
            this.addFragment(new TravelNotesFragment(), this.parent);
        } else if (v.getId() == R.id.radio_yueyou_me_message) {
            this.addFragment(new MessageFragment(), this.parent);
        } else if (v.getId() == R.id.radio_yueyou_me_common) {
            this.addFragment(new CommonFragment(), this.parent);
        } else if (v.getId() == R.id.radio_yueyou_me_about) {
            this.addFragment(new AboutFragment(), this.parent);
        } else if (R.id.radio_yueyou_me_headPortrait == v.getId()) { // 点击头像
            this.addFragment(new MyInfoFragment(), this.parent);
        }
    }

    /************************** 自动刷新头像和昵称 ***********************************/

    @Override
    protected void autoRefresh() {
        try {
            // Unlike onCreateView, there is no isLogin check here. A current user that is a
            // Tourist is enough, since instanceof is false for null.
            if (this.getQuavobexService().getCurrentUser() != null && getQuavobexService().getCurrentUser() instanceof Tourist) {
                Tourist tu = (Tourist) getQuavobexService().getCurrentUser();
                radio_yueyou_me_nickname.setText(tu.getNickname());
                imageLoader.displayImage(QuavobexNao.PREFIXURL
                        + "/quavobex/otherApi/downloadfile.do?attachCode="
                        + tu.getSmallHeadPortrait(), radio_yueyou_me_headPortrait, optionsHead);
            }
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
    }

}
