/*
 * Base for the main screen's tab pages. It keeps a parent fragment, hides the back and message
 * buttons in the title bar, and gets the service from a MainActivity, throwing if none is there.
 * From onCreate to onDestroy it listens for AUTO_REFRESH broadcasts and passes each to
 * autoRefresh, which does nothing here and is meant to be overridden.
 */
package cn.quavobex.ui.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.QuavobexService;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;

public class RadioFragment extends BaseFragment implements View.OnClickListener {
    /**
     * MainFragment sets this before each tab is shown.
     */
    protected Fragment parent;
    public static final String AUTO_REFRESH = "AUTO_REFRESH";


    @Override
    public void onClick(View v) {
    }

    public Fragment getParent() {
        return parent;
    }

    public void setParent(Fragment parent) {
        this.parent = parent;
    }

    @Override
    public ViewGroup initTitle(View fragmentView, String title) {
        ViewGroup titleLayout = (ViewGroup) fragmentView.findViewById(R.id.main_layout_title);
        TextView lableTextView = ((TextView) fragmentView.findViewById(R.id.title_lable));
        // A null or empty title shows as empty text.
        lableTextView.setText(TextUtils.isEmpty(title) ? "" : title);
        fragmentView.findViewById(R.id.btn_title_layout_back).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.btn_open_message).setVisibility(View.GONE);
        return titleLayout;
    }

    @Override
    public QuavobexService getQuavobexService() throws NullServiceException, NullActivityException {
        // The activity must be a MainActivity, or the cast throws ClassCastException.
        MainActivity mainActivity = (MainActivity) getMyActivity();
        if (mainActivity.getQuavobexService() == null) {
            throw new NullServiceException();
        }
        return mainActivity.getQuavobexService();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and autoRefresh may touch
     * views.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            autoRefresh();
        }
    };

    protected void autoRefresh() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If no activity is there, nothing is registered and the exception is only printed;
            // onDestroy then hits the same path.
            getMyActivity().registerReceiver(broadcastReceiver, new IntentFilter(AUTO_REFRESH));
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered from the same activity it was registered with, before super.onDestroy
            // runs.
            getMyActivity().unregisterReceiver(broadcastReceiver);
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
