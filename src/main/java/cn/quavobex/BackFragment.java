/*
 * A fragment base that builds its view through initView and settles where a back press leads.
 * onCreateView calls initView and catches each of its checked exceptions, printing the stack trace
 * and returning a null view. When the fragment is being recreated from saved state, initView
 * queues a back-stack pop and throws, so creation stops. onBackPressed passes the pending data
 * Intent to the parent fragment, found by tag, and tells the caller whether the press should
 * continue.
 */
package cn.quavobex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.ui.frame.LocatorMainFragment;

public class BackFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * When true and the parent is a LocatorMainFragment, a back press opens the parent's menu and
	 * onBackPressed returns false.
	 */
	protected boolean fromSetting;
	/**
	 * Result handed to the parent once in onBackPressed, then cleared so it is not delivered
	 * again.
	 */
	protected Intent data;
	protected Handler handler = new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = null;
		try {
			view = initView(inflater, container, savedInstanceState);
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		} catch (UnLoginException e) {
			e.printStackTrace();
		} catch (BussinessException e) {
			e.printStackTrace();
		}
		return view;
	}
	/**
	 * The pop is posted rather than run here, so it executes from the handler's queue after this
	 * creation call has returned.
	 */
	protected View initView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
		if (savedInstanceState != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					backPressed();
				}
			});
			throw new BussinessException("恢复");
		}
		return null;
	}

	@Override
	public void onClick(View v) {

	}

	public boolean onBackPressed() {
		boolean ret = false;
		// Parent tag is everything before the last "|", the format addFragment builds:
		// "main|ListFragment|DetailFragment" gives "main|ListFragment". The tag must contain "|".
		String parentTag = getTag().substring(0, getTag().lastIndexOf("|"));
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(parentTag);
		if (fragment != null && fragment instanceof BaseFragment) {
			BaseFragment backFragment = (BaseFragment) fragment;
			backFragment.onFragmentResult(data);
			data = null;
		}
		// Returns true in every case except a LocatorMainFragment parent with fromSetting set.
		if (fragment instanceof LocatorMainFragment) {
			if (fromSetting) {
				((LocatorMainFragment) fragment).showMenu();
			} else {
				ret = true;
			}
		} else {
			ret = true;
		}
		return ret;
	}

	public void setFromSetting(boolean fromSetting) {
		this.fromSetting = fromSetting;
	}

}
