/*
 * Shows the signed-in user's messages in a pull-to-refresh list, with two tabs that switch between
 * the "User" and "Sys" message kinds. Pulling down or switching tabs calls refresh, which starts a
 * new page cursor and asks the service for the first page of the selected kind on its worker.
 * Pulling up calls append, which asks for the next page using the cursor that refresh left behind.
 * Both copy the current user's message list from the service into viewMessages, which
 * MessageBaseAdapter renders, and both stop their spinner in onFinally. The cursor splitPage and
 * the tag messageTag are shared between the UI listeners and the background tasks.
 */
package cn.quavobex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.QuavobexMessage;
import cn.quavobex.ui.account.LoginNeedFragment;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends LoginNeedFragment {
	/**
	 * Message kind sent to the service, "User" or "Sys"; the tab listener changes it and each
	 * later refresh or append reads it.
	 */
	private String messageTag;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View messageView = inflater.inflate(R.layout.message_layout,
				null);
		initTitle(messageView,"消息");
		mAbPullListView = (AbPullListView)messageView.findViewById(R.id.message_listview);
		messageTag = "User";
		// Both gestures are enabled: pull down is wired to refresh and pull up to append through
		// the listener set below.
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		// The adapter is kept in a field so the background callbacks can notify it after changing
		// viewMessages.
		mAbPullListView.setAdapter(messageBaseAdapter = new MessageBaseAdapter());
		mAbPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				viewMessages.get(position-1);
			}
		});
		// Checked exceptions thrown while starting a task are only printed; the gesture is
		// otherwise ignored.
		mAbPullListView.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				try {
					MessageFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onLoadMore() {
				try {
					MessageFragment.this.append();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		final RadioGroup radioGroup = (RadioGroup)messageView.findViewById(R.id.message_tab_group);
		// Each tab change repaints all buttons grey and then the checked one blue, picks the
		// message kind from the checked id and reloads from the first page; an id matching neither
		// tab keeps the previous kind.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				resetRadioButtons(group);
				selectedRadioButton(group, checkedId);
				if (R.id.message_tab_mymessage == checkedId) {
					messageTag = "User";
				} else if (R.id.message_tab_system == checkedId) {
					messageTag = "Sys";
				}
				try {
					MessageFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		// Initial colouring; the null check is needed because getCheckedRadioButtonId returns -1
		// when no button is checked, findViewById then returns null, and selectedRadioButton would
		// dereference it.
		resetRadioButtons(radioGroup);
		RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
		if(radioButton!=null){
			selectedRadioButton(radioGroup, radioGroup.getCheckedRadioButtonId());
		}
		try {
			// Starts on the user tab and requests the first page before the view is returned.
			messageTag = "User";
			MessageFragment.this.refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return messageView;
	}

	/**
	 * Every child of the group is cast to RadioButton, so the group must hold nothing else; each
	 * gets the unselected grey and an empty click listener that replaces any earlier one.
	 */
	private void resetRadioButtons(RadioGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton radioButton = (RadioButton) group.getChildAt(i);
			radioButton.setTextColor(0xff939393);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	/**
	 * Expects checkedId to be a child of group; an id that is not found yields null and a
	 * NullPointerException.
	 */
	private void selectedRadioButton(RadioGroup group, int checkedId) {
		RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
		radioButton.setTextColor(0xff36c2f0);
	}
	/**
	 * Paging cursor: null until the first refresh task runs, then replaced by the page the service
	 * returns or advanced in place. append reads it, so a refresh must have run first.
	 */
	private SplitPage splitPage;

	/**
	 * Loads the next page of messageTag on the service's worker. When getMessage returns null, the
	 * current page number is bumped by one instead (page 2 becomes 3), so the next call still
	 * moves forward; otherwise the returned cursor replaces splitPage. In onPostExecute the
	 * current user's message list is added to the end of viewMessages, errors go to
	 * alertErrorOrGoLogin, and the load-more footer is stopped in onFinally.
	 */
	protected void append() throws NullServiceException, NullActivityException{
		getQuavobexService().execute(new AsyncRunnable(){
			@Override
			public void run() {
				SplitPage temp;
				try {
					temp = getQuavobexService().getMessage(messageTag, splitPage);
					if(temp==null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else{
						splitPage = temp;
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
					// Adapter data is changed only on the UI thread, because the list reads
					// viewMessages while drawing.
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								List<QuavobexMessage> quavobexMessages = getQuavobexService().getCurrentUser().getQuavobexMessages();
								viewMessages.addAll(quavobexMessages);
								messageBaseAdapter.notifyDataSetChanged();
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
			public void onError(Exception exception) {
				alertErrorOrGoLogin(exception);
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAbPullListView.stopLoadMore();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	/**
	 * Restarts paging with a fresh cursor of four items per page and fetches it for messageTag,
	 * using the same null rule as append. Its onPreExecute clears viewMessages and refills it with
	 * the current user's message list, so the list is replaced rather than extended. Errors go to
	 * the two-argument alertErrorOrGoLogin, and the header spinner is stopped in onFinally.
	 */
	protected void refresh() throws NullServiceException, NullActivityException{
		getQuavobexService().execute(new AsyncRunnable(){
			@Override
			public void run() {
				try {
					// A new cursor each time, so a refresh discards any position that append had
					// reached.
					splitPage = new SplitPage();
					splitPage.setPageSize(4);
					SplitPage temp = getQuavobexService().getMessage(messageTag, splitPage);
					if(temp==null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else{
						splitPage = temp;
					}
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
								List<QuavobexMessage> quavobexMessages = getQuavobexService().getCurrentUser().getQuavobexMessages();
								viewMessages.clear();
								viewMessages.addAll(quavobexMessages);
								messageBaseAdapter.notifyDataSetChanged();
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
			public void onError(Exception exception) {
				alertErrorOrGoLogin(exception,true);
			}
			
			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAbPullListView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			
			
		});
	}
	private MessageBaseAdapter messageBaseAdapter;
	private AbPullListView mAbPullListView;
	/**
	 * Backing list for MessageBaseAdapter; the task callbacks clear and fill it only inside
	 * runOnUiThread.
	 */
	List<QuavobexMessage> viewMessages = new ArrayList<QuavobexMessage>();
	/**
	 * Renders viewMessages as one row per message, reusing a recycled row and the ViewHolder in
	 * its tag to skip inflation and view lookups.
	 */
	class MessageBaseAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				// The cast requires the list to be hosted in an Activity context.
				Activity activity = (Activity)parent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup)layoutInflater.inflate(R.layout.message_item, null);
				TextView msg_date_time = (TextView)itemViewGroup.findViewById(R.id.msg_date_time);
				TextView msg_message_content = (TextView)itemViewGroup.findViewById(R.id.msg_message_content);
				holder = new ViewHolder();
				holder.msg_date_time = msg_date_time;
				holder.msg_message_content = msg_message_content;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Both texts are set on every call, reused rows included, so text left over from
			// another position is overwritten.
			holder.msg_date_time.setText(viewMessages.get(position).getMsgTime());
			holder.msg_message_content.setText(viewMessages.get(position).getContent());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Clamps out-of-range positions: with three messages, position 5 gives 0 and position
			// -1 gives 3; any other position is returned as its own id.
			if(position>=viewMessages.size()){
				position = 0;
			}else if(position<0){
				position = viewMessages.size();
			}
			return position;
		}
		@Override
		public Object getItem(int position) {
			return viewMessages.get(position);
		}

		@Override
		public int getCount() {
			return viewMessages.size();
		}
		
		class ViewHolder{
			TextView msg_date_time;
			TextView msg_message_content;
		}
	}
}
