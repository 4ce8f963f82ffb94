/*
 * Shows one level of a dictionary tree as a list, opens an entry's children when it is tapped, and
 * lets the user pick one entry by radio button or several by check box. initView first fills the
 * rows from getQuavobexDao(), then asks getQuavobexService() in the background and swaps in the
 * service's tree when it arrives; taps are ignored until that load ends. The adapter binds rows
 * from viewDictionarys and records picks in checkedRadioDictionary and
 * checkedCheckBoxDictionaries, which onClick packs into data before going back. The setters are
 * read when the view is built, so they must be called before that.
 */
package cn.quavobex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Dictionary;

import com.dorladex.base.thread.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典数据列表
 */
public class DictionaryFragment extends BackFragment {

	private static final String TAG="DictionaryFragment";
	private ListView dictionary_listview;
	
	/**
	 * Shown as the title bar text and returned as DICTIONARY_TITLE.
	 */
	private String mTitle;
    public void setTitle(String title){
		mTitle = title;
	}
    
    /**
     * True gives multiple choice with check boxes; false gives single choice with radio buttons,
     * and then submitting needs a chosen entry.
     */
    private boolean isCheckBox;
    public void setCheckBox(boolean isCheckBox){
		this.isCheckBox = isCheckBox;
	}
    
	/**
	 * Dictionary type sent to both the DAO and the service lookups and returned as
	 * DICTIONARY_TYPE.
	 */
	private String mDictionary;

	public void setDictionary(String dictionary){
		this.mDictionary = dictionary;
	}
	
	/**
	 * Seq code to select by radio when a row showing it is bound, but only while no radio entry
	 * has been recorded.
	 */
	private String mDefaultRadio;

	public void setDefaultRadio(String defaultRadio){
		this.mDefaultRadio = defaultRadio;
	}
	
	private ArrayList<String> mDefaultChecked;

	public void setDefaultChecked(ArrayList<String> defaultChecked){
		// A copy: each default is taken from it once it is shown, so the caller's list stays as is.
		this.mDefaultChecked = defaultChecked==null?null:new ArrayList<String>(defaultChecked);
	}
	
	private DictionaryBaseAdapter mDictionaryBaseAdapter;
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container,savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.dictionary_layout, null);
		initTitle(fragmentView,mTitle);
		dictionary_listview = (ListView) fragmentView.findViewById(R.id.dictionary_listview);
		mDictionaryBaseAdapter = new DictionaryBaseAdapter();
		dictionary_listview.setAdapter(mDictionaryBaseAdapter);
		dictionary_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// finishLoad turns true only in the load's onFinally, so taps made while the first
				// load is running do nothing.
				if(finishLoad){
					Log.d(TAG,"onItemClick");
					//重新载入
					Dictionary dictionary = viewDictionarys.get(position);
					// Kept even for a leaf; the request built in initView passes its seq code, or
					// null when nothing has been tapped.
					currentDictionary = dictionary;
					// Only an entry with children is opened; tapping a leaf leaves the rows as
					// they are, and nothing in this list goes back up a level.
					if(dictionary.getChildren()!=null&&dictionary.getChildren().size()>0){
						viewDictionarys.clear();
						viewDictionarys.addAll(dictionary.getChildren());
						mDictionaryBaseAdapter.notifyDataSetChanged();
						//重置按钮状态
						resetCheckButton(dictionary_listview);
					}
				}
			}
		});
		
		btn_checked_selects=fragmentView.findViewById(R.id.btn_checked_selects);
		btn_checked_selects.setOnClickListener(this);
		
		try {
			// A synchronous read fills the list before the background request answers; a null tree
			// leaves the rows empty.
			Dictionary treeDictionary = getQuavobexDao().findTreeTypeDictionaryTree(mDictionary);
			if(treeDictionary!=null&&treeDictionary.getChildren().size()>0){
				viewDictionarys.clear();
				viewDictionarys.addAll(treeDictionary.getChildren());
				mDictionaryBaseAdapter.notifyDataSetChanged();
			}
			initView();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return fragmentView;
	}
	
	private void initView() throws NullServiceException, NullActivityException {
		//--初始化数据----------------------------------------------------
		getQuavobexService().execute(new AsyncRunnable(){

			@Override
			public void run() {
				try {
					super.run();
					// Nothing is returned here; onPostExecute reads the fetched tree back through
					// getTreeDictionary().
					getQuavobexService().getDictionary(currentDictionary==null?null:currentDictionary.getSeqCode(),mDictionary);
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExecute() {
				try {
					// Only a tree with children replaces the rows, so an empty answer keeps what
					// the DAO gave.
					if(getQuavobexService().getTreeDictionary()!=null &&getQuavobexService().getTreeDictionary().getChildren().size()>0){
						getMyActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try {
									viewDictionarys.clear();
									viewDictionarys.addAll(getQuavobexService().getTreeDictionary().getChildren());
									mDictionaryBaseAdapter.notifyDataSetChanged();
								} catch (NullServiceException e) {
									e.printStackTrace();
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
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
				// Set on success and on error alike, so the list becomes tappable either way.
				finishLoad = true;
			}
		});
	}

	private View btn_checked_selects;
	
	/**
	 * 重置已选按钮
	 * The boxes' listeners are cleared first, so the reset keeps the checked codes; the rows get
	 * new listeners when they are bound again.
	 */
	public void resetCheckButton(ViewGroup viewGroup){
		for (int i = 0; i<viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if(child instanceof CheckBox){
				CheckBox checkBox = ((CheckBox) child);
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(false);
			}
			else if(child instanceof RadioButton){
				RadioButton radioButton = ((RadioButton) child);
				radioButton.setChecked(false);
			}else if(child instanceof ViewGroup){
				resetCheckButton((ViewGroup)child);
			}
		}
	}
	
	/**
	 * 检查点击按钮
	 */
	public void checkRadioButton(ViewGroup viewGroup,RadioButton checkedRadioButton){
		// Each row's radio button sits in its own item layout, so this walk over the visible rows
		// unchecks all but the chosen one; the other buttons' listeners ignore being unchecked.
		for (int i = 0; i<viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if(child instanceof RadioButton){
				RadioButton radioButton = ((RadioButton) child);
				Log.d(TAG,"radioButton.isChecked()"+radioButton.isChecked());
				if(checkedRadioButton!=radioButton){
					radioButton.setChecked(false);
				}else{
					radioButton.setChecked(true);
				}
			}else if(child instanceof ViewGroup){
				checkRadioButton((ViewGroup)child,checkedRadioButton);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_checked_selects) {

			// Check-box mode submits even with nothing checked; radio mode submits only after a
			// radio entry has been recorded.
			if((!isCheckBox&&checkedRadioDictionary!=null)||isCheckBox){
				data = new Intent();
				data.putExtra("REQUESTCODE",getTag());
				data.putExtra("RESULT",true);
				// SEQ_CODE is present only when a radio entry has been recorded; the check-box
				// code list is always put, possibly empty.
				if(checkedRadioDictionary!=null)
				data.putExtra("SEQ_CODE",checkedRadioDictionary.getSeqCode());
				data.putStringArrayListExtra("CHECKEDCHECKBOX_SEQ_CODE",checkedCheckBoxDictionaries);
				data.putExtra("DICTIONARY_TITLE",mTitle);
				data.putExtra("DICTIONARY_TYPE",mDictionary);
				simulateBackPressed();
			}
		}
	}
	
	private Dictionary currentDictionary;
	private boolean finishLoad;
	
	/**
	 * Rows of the level currently shown; each change clears and refills it, followed by
	 * notifyDataSetChanged.
	 */
	private List<Dictionary> viewDictionarys = new ArrayList<Dictionary>();
	
	class DictionaryBaseAdapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated only when there is none to reuse; a reused row brings its
			// ViewHolder in its tag.
			if (convertView == null && parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();

				convertView = layoutInflater.inflate(R.layout.dictionary_item,
						null);

				ViewGroup viewGroup = (ViewGroup) convertView;

				final TextView dictionary_item_label = (TextView) viewGroup.findViewById(R.id.dictionary_item_label);
				final CheckBox dictionary_item_checkBox=(CheckBox) viewGroup.findViewById(R.id.dictionary_item_checkBox);
				final RadioButton dictionary_item_radioButton=(RadioButton) viewGroup.findViewById(R.id.dictionary_item_radioButton);
				holder = new ViewHolder();
				holder.dictionary_item_label = dictionary_item_label;
				holder.dictionary_item_checkBox = dictionary_item_checkBox;
				holder.dictionary_item_radioButton = dictionary_item_radioButton;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Dictionary dictionary = viewDictionarys.get(position);

			holder.dictionary_item_label.setText(dictionary.getNodeName());
			
			if(isCheckBox){
				holder.dictionary_item_radioButton.setVisibility(View.GONE);
			}else{
				holder.dictionary_item_checkBox.setVisibility(View.GONE);
			}
			
			// Listeners are rebound on every call so they refer to this position's dictionary.
			// The old ones are cleared first, while the controls show this row's recorded state.
			// They are set before the default checks below, so those defaults get recorded.
			holder.dictionary_item_checkBox.setOnCheckedChangeListener(null);
			holder.dictionary_item_checkBox.setChecked(checkedCheckBoxDictionaries.contains(dictionary.getSeqCode()));
			holder.dictionary_item_radioButton.setOnCheckedChangeListener(null);
			holder.dictionary_item_radioButton.setChecked(checkedRadioDictionary!=null&&TextUtils.equals(checkedRadioDictionary.getSeqCode(),dictionary.getSeqCode()));
			holder.dictionary_item_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked){
						checkedCheckBoxDictionaries.add(dictionary.getSeqCode());
					}else{
						checkedCheckBoxDictionaries.remove(dictionary.getSeqCode());
					}
				}
			});

			holder.dictionary_item_radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked){
						checkedRadioDictionary = dictionary;
						// Recording comes first; the walk then unchecks the other visible radio
						// buttons so only one stays on.
						checkRadioButton(dictionary_listview,(RadioButton)buttonView);
					}
				}
			});

			//判断默认选中
			if(checkedRadioDictionary==null&&mDefaultRadio!=null&&mDefaultRadio.equals(dictionary.getSeqCode())){
				//默认选中
				holder.dictionary_item_radioButton.setChecked(true);
			}
			//判断默认选中: each default is checked once, so the user can uncheck it
			if(mDefaultChecked!=null&&mDefaultChecked.remove(dictionary.getSeqCode())&&!checkedCheckBoxDictionaries.contains(dictionary.getSeqCode())){
				//默认选中
				holder.dictionary_item_checkBox.setChecked(true);
			}
			
			return convertView;
		}
		
		
		@Override
		public long getItemId(int position) {
			// Out-of-range positions are mapped rather than rejected: with 4 rows, position 7
			// gives 0, -1 gives 4, and 2 gives 2.
			if(position>=viewDictionarys.size())
				position = 0;
			else if(position<0)
				position = viewDictionarys.size();
			return position;
		}

		@Override
		public Object getItem(int position) {
			return viewDictionarys.get(position);
		}

		@Override
		public int getCount() {
			return viewDictionarys.size();
		}

		class ViewHolder {
			TextView dictionary_item_label;
			CheckBox dictionary_item_checkBox;
			RadioButton dictionary_item_radioButton;
		}
	}
	
    /**
     * Set by a radio check and never cleared by unchecking, so a choice lasts across levels until
     * another entry is picked.
     */
    private Dictionary checkedRadioDictionary;
    /**
     * Seq codes of checked boxes across every level visited; sent as CHECKEDCHECKBOX_SEQ_CODE.
     */
    private ArrayList<String> checkedCheckBoxDictionaries=new ArrayList<String>();
	
}
