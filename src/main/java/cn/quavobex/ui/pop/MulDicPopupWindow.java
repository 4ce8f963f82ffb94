/*
 * Shows a dictionary list with a checkbox on each row as a drop-down and, on confirm, writes the
 * combined choice to a target TextView. Checked rows are kept in checkedCheckBoxDictionaries. The
 * adapter both fills that list from checkbox changes and reads it to restore each row's state when
 * rows are recycled. The confirm button joins the chosen codes with commas, asks the DAO for the
 * display text of that code string, and stores the code string itself as the target's tag.
 */
package cn.quavobex.ui.pop;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.model.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class MulDicPopupWindow extends PopupWindow {
	private DictionaryBaseAdapter mDictionaryBaseAdapter;
	/**
	 * Rows to show, copied from the constructor's list, so later changes to the caller's list do
	 * not reach the adapter.
	 */
	private List<Dictionary> viewDictionarys = new ArrayList<Dictionary>();
	/**
	 * Selections persist across openings of the popup. Entries are added and removed by the row
	 * checkbox listener and matched with equals.
	 */
	private List<Dictionary> checkedCheckBoxDictionaries = new ArrayList<Dictionary>();
	private BaseFragment mBaseFragment;

	private ListView dictionary_pop_listview;

	public MulDicPopupWindow(final BaseFragment baseFragment, final View showPosition, final TextView target, List<Dictionary> dictionaries) {
		super(baseFragment.getActivity().getLayoutInflater().inflate(R.layout.mul_dic_pop_layout, null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);

		setBackgroundDrawable(new ColorDrawable(0xFFEFEFEF));
		setFocusable(true);
		setOutsideTouchable(true);

		mBaseFragment = baseFragment;

		dictionary_pop_listview = (ListView) getContentView().findViewById(R.id.dictionary_pop_listview);
		mDictionaryBaseAdapter = new DictionaryBaseAdapter();
		dictionary_pop_listview.setAdapter(mDictionaryBaseAdapter);

		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAsDropDown(showPosition);
			}
		});

		// The list is filled after the adapter is attached, so the adapter must be told to
		// refresh.
		viewDictionarys.addAll(dictionaries);
		mDictionaryBaseAdapter.notifyDataSetChanged();

		getContentView().findViewById(R.id.mul_dic_pop_affirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					StringBuilder stringBuilder = new StringBuilder();
					// Codes join in the order they were checked: checking 3 then 7 builds ",3,7",
					// trimmed to "3,7" below. With nothing checked the result is null.
					for (int i = 0; checkedCheckBoxDictionaries != null && i < checkedCheckBoxDictionaries.size(); i++) {
						stringBuilder.append("," + checkedCheckBoxDictionaries.get(i).getSeqCode());
					}
					String s;
					if (stringBuilder.length() > 0) {
						s = stringBuilder.substring(1);
					} else {
						s = null;
					}
					// The text comes from the DAO for the joined codes, while the tag keeps the
					// raw code string, not Dictionary objects. If NullActivityException is thrown,
					// the target keeps its old text and tag.
					target.setText(mBaseFragment.getQuavobexDao().findServiceTagsDictionary(s));
					target.setTag(s);
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});

	}

	class DictionaryBaseAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when there is no view to reuse and the parent's context is an
			// Activity. The holder stored in the tag caches the row's two child views.
			if (convertView == null && parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();

				ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.mul_dic_pop_item, null);

				TextView dictionary_item_label = (TextView) itemViewGroup.findViewById(R.id.dictionary_item_label);
				CheckBox dictionary_item_checkBox = (CheckBox) itemViewGroup.findViewById(R.id.dictionary_item_checkBox);

				holder = new ViewHolder();
				holder.dictionary_item_label = dictionary_item_label;
				holder.dictionary_item_checkBox = dictionary_item_checkBox;

				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Dictionary dictionary = viewDictionarys.get(position);
			holder.dictionary_item_label.setText(dictionary.getNodeName());
			// A new listener is set on every bind, so a recycled checkbox updates only the
			// dictionary now shown in its row. The old one is cleared before the box shows this
			// row's state from the checked list.
			holder.dictionary_item_checkBox.setOnCheckedChangeListener(null);
			holder.dictionary_item_checkBox.setChecked(checkedCheckBoxDictionaries.contains(dictionary));
			holder.dictionary_item_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedCheckBoxDictionaries.add(dictionary);
					} else {
						checkedCheckBoxDictionaries.remove(dictionary);
					}
				}
			});

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions are remapped instead of raising an error: with 5 items,
			// position 7 gives id 0 and -1 gives id 5. In-range positions are their own id.
			if (position >= viewDictionarys.size()) {
				position = 0;
			} else if (position < 0) {
				position = viewDictionarys.size();
			}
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
		}

	}
}
