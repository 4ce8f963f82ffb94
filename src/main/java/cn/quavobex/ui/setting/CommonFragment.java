/*
 * Shows the general settings page: two rows push a ChangePassFragment or a MyInfoFragment onto the
 * back stack, and the quit row logs the user out through the service and closes MainActivity.
 */
package cn.quavobex.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.BackFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.ui.account.ChangePassFragment;
import cn.quavobex.ui.userinfo.MyInfoFragment;

public class CommonFragment extends BackFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.common_layout, null);
		initTitle(view,"通用");
		// 本页面的内容
		view.findViewById(R.id.common_layout_changepass).setOnClickListener(this);
		view.findViewById(R.id.common_layout_account).setOnClickListener(this);
		view.findViewById(R.id.radio_yueyou_me_quit).setOnClickListener(this);
		return view;
	}

	

	@Override
	public void onClick(View v) {
		// Ids are checked in turn; views that match none of them are ignored.
		if(R.id.common_layout_changepass == v.getId()) {
			// 修改密码
			ChangePassFragment changePassFragment = new ChangePassFragment();
			addFragment(changePassFragment);
		} else if(R.id.common_layout_account == v.getId()) {
			// 账户明细
			MyInfoFragment myInfoFragment = new MyInfoFragment();
			addFragment(myInfoFragment);
		} else if(v.getId()==R.id.radio_yueyou_me_quit){
			//退出当前用户
			try {
				// Logout is queued on the service's executor. The runnable looks the service up
				// again when it runs and catches the same two exceptions itself, since run cannot
				// throw them.
				getQuavobexService().execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							getQuavobexService().logout();
						} catch (NullServiceException e) {
							e.printStackTrace();
						} catch (NullActivityException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (NullServiceException e1) {
				e1.printStackTrace();
			} catch (NullActivityException e1) {
				e1.printStackTrace();
			}
			// Reached whether or not queuing succeeded, and without waiting for logout to finish;
			// the cast assumes this fragment is hosted by MainActivity.
			MainActivity activity  = (MainActivity) getActivity();
			activity.finish();
		}
	}
	
}
