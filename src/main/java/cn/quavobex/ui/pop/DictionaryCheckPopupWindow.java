/*
 * Shows a full-screen popup list of Dictionary entries with a check box on each row, and writes
 * the ticked entries back to a TextView when confirmed. The caller opens it through
 * showAsDropDown(anchor, codes), which rebuilds the ticked set from the given seq codes. The
 * adapter draws ticks from that set, and each box's listener adds or removes its own entry. The
 * confirm button joins the names into target's text and the seq codes into its tag, both
 * comma-separated, and then dismisses.
 */
package cn.quavobex.ui.pop;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.model.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>字典检查器
 * 	 <br>include dictionary_check_pop_layout.xml 
 * 		dictionary_check_pop_item.xml
 * @see R.layout.dictionary_check_pop_layout
 * @see R.layout.dictionary_check_pop_item</p>
 *
 */
public class DictionaryCheckPopupWindow extends PopupWindow {
	
	/**
	 * Rows shown by the adapter, filled once in the constructor, so the row order is the order of
	 * the constructor's list.
	 */
	private List<Dictionary> viewDictionarys = new ArrayList<Dictionary>();
	/**
	 * The caller's list, scanned by showAsDropDown to pick the preselected entries.
	 */
	private List<Dictionary> dictionaries;
	private List<String> defaultLables;
	private ListView dictionary_pop_listview;
	private DictionaryBaseAdapter mDictionaryBaseAdapter;
	/**
	 * Entries currently ticked, in the order they were added; this order, not the row order,
	 * decides the order of the joined text and tag.
	 */
	private List<Dictionary> checkedCheckBoxDictionaries = new ArrayList<Dictionary>();
	public DictionaryCheckPopupWindow(BaseFragment baseFragment, final TextView target, List<Dictionary> dictionaries) {
		super (baseFragment.getActivity().getLayoutInflater().inflate(R.layout.dictionary_check_pop_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		setBackgroundDrawable(new ColorDrawable(0xffefefef));
		setFocusable(true);
		setOutsideTouchable(true);
		this.dictionaries = dictionaries;
		getContentView().findViewById(R.id.dictionary_check_pop_affirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with entries named X and Y and codes 1 and 2 ticked, each append adds a
				// leading comma, giving ",X,Y" and ",1,2"; substring(1) drops the first comma to
				// give "X,Y" and "1,2". With nothing ticked, both buffers stay empty and text and
				// tag become null.
				StringBuffer nodenames = new StringBuffer();
				StringBuffer seqCodes = new StringBuffer();
				for (Dictionary dictionary : checkedCheckBoxDictionaries) {
					nodenames.append("," + dictionary.getNodeName());
					seqCodes.append("," + dictionary.getSeqCode());
				}
				target.setText(nodenames.length() > 0 ? nodenames.substring(1) : null);
				target.setTag(seqCodes.length() > 0 ? seqCodes.substring(1) : null);
				dismiss();
			}
		});
		dictionary_pop_listview = (ListView) getContentView().findViewById(R.id.dictionary_pop_listview);
		mDictionaryBaseAdapter = new DictionaryBaseAdapter();
		dictionary_pop_listview.setAdapter(mDictionaryBaseAdapter);
		viewDictionarys.addAll(dictionaries);
		mDictionaryBaseAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens the window under anchor with every entry ticked whose seq code is in defaultLables;
	 * the strings are matched against getSeqCode. Clearing first discards ticks from an earlier
	 * opening that was closed without confirming.
	 */
	public void showAsDropDown(View anchor, List<String> defaultLables) {
		this.defaultLables = defaultLables;
		checkedCheckBoxDictionaries.clear();
		for (Dictionary dictionary : dictionaries) {
			if (defaultLables.contains(dictionary.getSeqCode())) {
				checkedCheckBoxDictionaries.add(dictionary);
			}
		}
		super.showAsDropDown(anchor);
	}
	
	class DictionaryBaseAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated only when there is nothing to recycle; otherwise the holder
			// stored in the view's tag supplies the label and box without another findViewById.
			if (convertView == null && parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater =  activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.dictionary_check_pop_item, null);
				TextView dictionary_item_label = (TextView)itemViewGroup.findViewById(R.id.dictionary_check_item_label);
				CheckBox dictionary_check_item_checkBox = (CheckBox)itemViewGroup.findViewById(R.id.dictionary_check_item_checkBox);
				holder = new ViewHolder();
				holder.dictionary_item_label = dictionary_item_label;
				holder.dictionary_check_item_checkBox = dictionary_check_item_checkBox;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Dictionary dictionary = viewDictionarys.get(position);
			holder.dictionary_item_label.setText(dictionary.getNodeName());
			// A row's checked state comes from checkedCheckBoxDictionaries, which showAsDropDown
			// fills from defaultLables and the user's ticks then change. The recycled view's
			// listener is cleared first, so showing this row does not change the earlier entry.
			holder.dictionary_check_item_checkBox.setOnCheckedChangeListener(null);
			if (checkedCheckBoxDictionaries.contains(dictionary)) {
				holder.dictionary_check_item_checkBox.setChecked(true);
			} else {
				holder.dictionary_check_item_checkBox.setChecked(false);
			}
			// The listener captures this row's entry, so a tick updates the shared set for that
			// entry only; the contains checks keep the set free of duplicates, and remove drops
			// the first entry that Dictionary.equals matches.
			holder.dictionary_check_item_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!checkedCheckBoxDictionaries.contains(dictionary)) {
							checkedCheckBoxDictionaries.add(dictionary);
						}
					} else {
						if (checkedCheckBoxDictionaries.contains(dictionary)) {
							checkedCheckBoxDictionaries.remove(dictionary);
						}
					}
				}
			});
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			if (position >= viewDictionarys.size()) { 
				return 0;
			} else if (position < 0) {
				return viewDictionarys.size();
			}
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return viewDictionarys.get(position);
		}
		
		@Override
		public int getCount() {
			// The row count follows viewDictionarys, which changes only in the constructor.
			return viewDictionarys.size();
		}
		class ViewHolder {
			TextView dictionary_item_label;
			CheckBox dictionary_check_item_checkBox;
		}
	}
}
