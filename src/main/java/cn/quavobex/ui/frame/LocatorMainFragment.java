/*
 * Turns the main screen into one with a left sliding menu that holds the settings screen.
 * onCreateView builds the base tab layout, then bindSetting either reuses the menu already on the
 * activity or creates and attaches one. It then puts a SettingFragment into the menu frame and
 * sets an open listener. The menu field is the only shared state, and the back, show and query
 * methods do nothing while it is null.
 */
package cn.quavobex.ui.frame;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.R;
import cn.quavobex.ui.setting.SettingFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class LocatorMainFragment extends MainFragment {
    private SlidingMenu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView=super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the base view is built; the menu is attached once per activity.
        bindSetting();
        return fragmentView;
    }

    public void bindSetting(){
        // The activity keeps one menu: a main screen made again (after a new login) takes the one
        // already attached instead of wrapping it in another.
        View content = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof SlidingMenu) {
            menu = (SlidingMenu) content;
            // A reused menu may have been left open, so it is closed to show the new main screen.
            menu.showContent();
        } else {
            menu=new SlidingMenu(getActivity());
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            menu.setShadowWidthRes(R.dimen.shadow_width);
            menu.setShadowDrawable(R.drawable.shadow);
            menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            menu.setFadeDegree(0.35f);
            menu.attachToActivity(getActivity(),SlidingMenu.SLIDING_CONTENT);
            menu.setMenu(R.layout.sliding_menu_menu);
        }

        // Replace, rather than add, so a reused menu frame holds one SettingFragment and not a
        // stack of them.
        FragmentTransaction transaction=getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SettingFragment();
        transaction.replace(R.id.main_menu_frame, fragment);
        transaction.commit();

        // The listener is set on every call, so the newest fragment's backAllPressed runs each
        // time the menu opens.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener(){
            @Override
            public void onOpen() {
                backAllPressed();
            }
        });
    }

     /**
      * Returns true only when it closed an open menu, so the first back press closes the menu and
      * later ones fall through.
      */
     @Override
     public boolean onBackPressed() {
         boolean handled =false;
         if(menu!=null && menu.isMenuShowing()){
             menu.showContent();
             handled = true;
         }
         return handled;
     }

    public void showContent(){
        if(menu!=null && menu.isMenuShowing()){
            menu.showContent();
        }
    }

    public void showMenu(){
        if(menu!=null && !menu.isMenuShowing()){
            menu.showMenu();
        }
    }

    public boolean isMenuShowing(){
        return menu!=null && menu.isMenuShowing();
    }

    public SlidingMenu getMenu() {
        return menu;
    }

}
