/*
 * Shows the first bank counter of the current user in three text fields when that user is a
 * Locator, and saves the edited values back through the service. initView builds the view and
 * fills the fields from the user the service already holds. It then starts a background task that
 * requests the bank cards, refills the fields in onPreExecute and enables submit in onFinally.
 * Clicking submit starts a second task that writes the field text into the first counter, or into
 * a new one, and calls addOrEditBankCard. On success it navigates back; on error it hands the
 * exception to alertErrorOrGoLogin.
 */
package cn.quavobex.ui.userinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.BankCounter;
import cn.quavobex.model.Locator;
import cn.quavobex.model.User;

import com.dorladex.base.thread.AsyncRunnable;

public class AccountFragment extends BackRadioFragment {
	private EditText baseinfo_counter_name,baseinfo_counter_bank,baseinfo_counter_counter;
	private View title_layout_submit;
	private User user;
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			throws NullServiceException,NullActivityException,UnLoginException, BussinessException {
		// For a restored instance the base method throws BussinessException, so none of the setup
		// below runs and onCreateView returns null.
		super.initView(inflater,container, savedInstanceState);
		LinearLayout fragmentView = (LinearLayout) inflater.inflate(R.layout.account_layout, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentView.setLayoutParams(layoutParams);
        
        title_layout_submit = fragmentView.findViewById(R.id.title_layout_submit);
		title_layout_submit.setOnClickListener(this);
		title_layout_submit.setVisibility(View.VISIBLE);
		// Submit stays disabled until the load task's onFinally enables it, so no save can start
		// before the card request has ended.
		title_layout_submit.setEnabled(false);
        
		baseinfo_counter_name = (EditText) fragmentView.findViewById(R.id.baseinfo_counter_name);
        baseinfo_counter_bank = (EditText) fragmentView.findViewById(R.id.baseinfo_counter_bank);
        baseinfo_counter_counter = (EditText) fragmentView.findViewById(R.id.baseinfo_counter_counter);
        try {
        	// Fills the fields at once from the user the service already caches, so they are not
        	// blank while the request runs.
        	initBankCounter();
        	getQuavobexService().execute(new AsyncRunnable(){
				@Override
				public void run() {
					try {
						getQuavobexService().getBankCard(null);
					} catch (NullServiceException e) {
						e.printStackTrace();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onPreExecute() {
					try {
						// Hops to the UI thread because initBankCounter writes to EditText views.
						getMyActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try {
									initBankCounter();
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
								// Runs from onFinally, so submit is re-enabled whatever the result
								// of the card request.
								title_layout_submit.setEnabled(true);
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
		return fragmentView;
	}
	/**
	 * Reads the current user into the field and copies only index 0 of its counters; a user that
	 * is not a Locator or has an empty list leaves the field text unchanged.
	 */
	private void initBankCounter() throws NullServiceException,NullActivityException{
		user = getQuavobexService().getCurrentUser();
		if(user != null && user instanceof Locator){
			Locator locator = ((Locator) user);
			BankCounter counter = locator.getBankCounters().size() > 0 ?
					locator.getBankCounters().get(0) : null;
			if(counter != null){
				baseinfo_counter_name.setText(counter.getName());
				baseinfo_counter_bank.setText(counter.getBank());
				baseinfo_counter_counter.setText(counter.getCounter());
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Only the submit view is handled; clicks from other views do nothing.
		if(R.id.title_layout_submit == v.getId()){
			try {
				sumit();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}
	private void sumit() throws NullServiceException,NullActivityException{
		getQuavobexService().execute(new AsyncRunnable(){
			@Override
			public void run() {
				try {
					User user = getQuavobexService().getCurrentUser();
					if(user != null){
						Locator locator = ((Locator) user);
						BankCounter counter = locator.getBankCounters().size() > 0 ?
								locator.getBankCounters().get(0) : null;
						// With no stored counter a new BankCounter is built, so addOrEditBankCard
						// receives either an existing counter changed in place or a new one.
						if(counter == null)
							counter = new BankCounter();
						counter.setName(baseinfo_counter_name.getText().toString());
						counter.setBank(baseinfo_counter_bank.getText().toString());
						counter.setCounter(baseinfo_counter_counter.getText().toString());
						getQuavobexService().addOrEditBankCard(counter);
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPostExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Leaves the screen once the save has run without error; failures take
							// the onError path instead.
							simulateBackPressed();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e,true);
			}
		});
	}
}
