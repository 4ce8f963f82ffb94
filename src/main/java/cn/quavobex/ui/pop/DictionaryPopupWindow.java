/*
 * Shows a full-screen single-choice list of Dictionary entries that opens under showPosition when
 * target is tapped. Tapping a row writes its node name as target's text, stores the chosen
 * Dictionary object itself as target's tag, and closes the window. The adapter only draws each
 * entry's node name, from a list filled once at construction.
 */
package cn.quavobex.ui.pop;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.model.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * <br>include dictionary_pop_layout.xml
 * 		dictionary_pop_item.xml
 * @see R.layout#dictionary_pop_layout
 * @see R.layout#dictionary_pop_item
 *
 */
public class DictionaryPopupWindow extends PopupWindow {

	private List<Dictionary> viewDictionarys = new ArrayList<Dictionary>();
	private ListView dictionary_pop_listview;
	private DictionaryBaseAdapter mDictionaryBaseAdapter;
	/**
	 * The constructor installs its own click listener on target, replacing any earlier one, so
	 * creating the window is enough to make target open the list.
	 */
	public DictionaryPopupWindow(BaseFragment baseFragment, View showPosition, final TextView target, List<Dictionary> dictionaries) {
		super (baseFragment.getActivity().getLayoutInflater().inflate(R.layout.dictionary_pop_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		setBackgroundDrawable(new ColorDrawable(0xffefefef));
		setFocusable(true);
		setOutsideTouchable(true);
		dictionary_pop_listview = (ListView) getContentView().findViewById(R.id.dictionary_pop_listview);
		mDictionaryBaseAdapter = new DictionaryBaseAdapter();
		dictionary_pop_listview.setAdapter(mDictionaryBaseAdapter);
		dictionary_pop_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Dictionary dictionary = viewDictionarys.get(position);
				// The ListView also keeps the last chosen entry in its own tag.
				parent.setTag(dictionary);
				// An entry whose seq code is null shows as empty text while the tag still holds
				// the entry; any other entry shows its node name.
				target.setText(dictionary.getSeqCode() == null ? "" : dictionary.getNodeName());
				// Unlike the other pickers here, the tag holds the whole Dictionary rather than a
				// seq code string, so readers of the tag get a Dictionary.
				target.setTag(dictionary);
				dismiss();
			}
		});
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAsDropDown(showPosition);
			}
		});
		// Rows are added after the adapter is attached, and notifyDataSetChanged makes the list
		// redraw with them.
		viewDictionarys.addAll(dictionaries);
		mDictionaryBaseAdapter.notifyDataSetChanged();
	}
	
	class DictionaryBaseAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled through the ViewHolder kept in the view's tag; a new row is
			// inflated only when convertView is null.
			if (convertView == null && parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater =  activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.dictionary_pop_item, null);
				TextView dictionary_item_label = (TextView)itemViewGroup.findViewById(R.id.dictionary_item_label);
				holder = new ViewHolder();
				holder.dictionary_item_label = dictionary_item_label;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Dictionary dictionary = viewDictionarys.get(position);
			holder.dictionary_item_label.setText(dictionary.getNodeName());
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
			return viewDictionarys.size();
		}
		class ViewHolder {
			TextView dictionary_item_label;
		}
	}
}
