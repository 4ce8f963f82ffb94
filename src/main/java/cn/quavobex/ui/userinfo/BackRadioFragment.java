/*
 * Base fragment whose onCreateView delegates to an overridable initView and catches its four
 * checked exceptions. Any of them is printed, and the fragment then returns a null view.
 */
package cn.quavobex.ui.userinfo;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.ui.frame.RadioFragment;

public class BackRadioFragment extends RadioFragment {
	protected Handler handler = new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		try {
			view = initView(inflater,container, savedInstanceState);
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
	protected View initView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) throws NullServiceException, 
		NullActivityException, UnLoginException, BussinessException{
		// A restored fragment is not rebuilt; it leaves via back navigation instead
		if(savedInstanceState != null){
			// Posting through the handler defers backPressed until after onCreateView has
			// returned.
			handler.post(new Runnable(){
				@Override
				public void run() {
					backPressed();
				}
			});
			// Throwing stops any subclass initView that calls super first from building its views;
			// onCreateView catches the exception.
			throw new BussinessException("恢复");
		}
		return null;
	}

}
