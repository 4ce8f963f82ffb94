/*
 * Serves as the base for screens that need a signed-in user. Its initView checks the service's
 * login state and, when the user is signed out, queues a jump to LoginFragment and throws
 * UnLoginException so the subclass stops building its view.
 */
package cn.quavobex.ui.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.BackFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.ui.frame.MainFragment;

public class LoginNeedFragment extends BackFragment {
	Handler handler = new Handler();

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		if (!getQuavobexService().isLogin()) {
			// This is posted rather than run now, so the back navigation and the LoginFragment
			// push happen after the exception has left initView.
			handler.post(new Runnable() {
				@Override
				public void run() {
					backPressed();
					MainActivity mainActivity = (MainActivity) getActivity();
					MainFragment yueyouFragment = mainActivity.getMainFragment();
					addFragment(new LoginFragment(), yueyouFragment);
				}
			});
			throw new UnLoginException("未登录");
		}

		// Subclasses call this only for the check and inflate their own view, as
		// ChangePassFragment does.
		return null;
	}

}
