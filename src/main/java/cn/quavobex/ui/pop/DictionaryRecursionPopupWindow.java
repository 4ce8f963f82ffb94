/*
 * Lets the user walk a tree of area entries held as nested JSON arrays and confirm one entry,
 * whose SEQ_CODE becomes target's tag. Tapping target resets a stack of parent levels and loads
 * the root level from the service. A row's arrow pushes the current level and shows its children,
 * and the back button pops a level or closes the window at the root. Tapping a row only records it
 * in dictionarySelected; confirming looks up the display name for that code in the full area
 * dictionary. The fields are protected so a subclass shares the same state.
 */
package cn.quavobex.ui.pop;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.ui.userinfo.BaseInfoFragment;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>字典递归器 选择后返回字典seqCode
 * 	 <br>include dictionary_recursion_pop_layout.xml 
 * 		dictionary_recursion_pop_item.xml
 * @see R.layout.dictionary_recursion_pop_layout
 * @see R.layout.dictionary_recursion_pop_item</p>
 *
 */
public class DictionaryRecursionPopupWindow extends PopupWindow {
	
	/**
	 * Levels above the one on screen, most recent on top; null until target is first tapped, and
	 * replaced with an empty stack on each opening.
	 */
	protected Stack<JSONArray> backStack;
	/**
	 * Last row tapped at any level; it is not cleared when the level changes or the window
	 * reopens, so confirming reuses it until another row is tapped.
	 */
	protected JSONObject dictionarySelected;
	/**
	 * The JSON array on screen; the adapter reads NODE_NAME and an optional children array from
	 * each element, and confirm reads SEQ_CODE.
	 */
	protected JSONArray mAreaJSONArray;
	private ListView dictionary_pop_listview;
	protected DictionaryBaseAdapter mDictionaryBaseAdapter;
	protected BaseFragment mBaseFragment;
	public DictionaryRecursionPopupWindow(BaseFragment baseFragment, View showPosition, final TextView target) throws NullServiceException, NullActivityException {
		super (baseFragment.getActivity().getLayoutInflater().inflate(R.layout.dictionary_recursion_pop_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		setBackgroundDrawable(new ColorDrawable(0xffefefef));
		setFocusable(true);
		setOutsideTouchable(true);
		mBaseFragment = baseFragment;
		((ViewGroup)getContentView().findViewById(R.id.dictionary_recursion_pop_item_unlimit)).setVisibility(View.GONE);
		getContentView().findViewById(R.id.dictionary_check_pop_affirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dictionarySelected == null) {
					dismiss();
				} else {
					try {
						String seqCode = dictionarySelected.getString("SEQ_CODE");
						// The label is looked up by seq code over the whole area dictionary rather
						// than read from the selected object; if any of the three exceptions is
						// thrown, target is left unchanged and the window still closes.
						target.setText(BaseInfoFragment.getNodenameBySeqCode(mBaseFragment.getQuavobexService().getAreaDictionary(), seqCode));
						target.setTag(seqCode);
					} catch (NullActivityException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullServiceException e) {
						e.printStackTrace();
					}
					dismiss();
				}
			}
		});
		
		getContentView().findViewById(R.id.btn_pop_title_layout_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty stack means the root level is on screen, so back closes the window. For
				// example, after drilling from the root into a province and then a city, the stack
				// holds the root and the province; two backs return to the root and a third
				// dismisses.
				if (backStack.isEmpty()) {
					dismiss();
				} else {
					mAreaJSONArray = backStack.pop();
					// Checked positions from the old level are dropped, since the same index means
					// a different entry at the new level.
					dictionary_pop_listview.clearChoices();
					mDictionaryBaseAdapter.notifyDataSetChanged();
				}
			}
		});
		
		dictionary_pop_listview = (ListView) getContentView().findViewById(R.id.dictionary_pop_listview);
		dictionary_pop_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Only records the choice; target changes when the confirm button is tapped.
					dictionarySelected = mAreaJSONArray.getJSONObject(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		mDictionaryBaseAdapter = new DictionaryBaseAdapter();
		dictionary_pop_listview.setAdapter(mDictionaryBaseAdapter);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Each opening reloads the root level and resets the stack, so the picker
					// always starts at the top. The stack comes first, so back works even when the
					// service fails.
					backStack = new Stack<JSONArray>();
					showAtLocation(showPosition, Gravity.LEFT | Gravity.TOP, 0, 0);
					//查询基础区域
					mAreaJSONArray = mBaseFragment.getQuavobexService().getAreaDictionary();
					mDictionaryBaseAdapter.notifyDataSetChanged();
					v.setFocusable(false);
				} catch (NullActivityException e1) {
					e1.printStackTrace();
				} catch (NullServiceException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	class DictionaryBaseAdapter extends BaseAdapter {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null && parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater =  activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.dictionary_recursion_pop_item, null);
				TextView dictionary_recursion_item_label = (TextView)itemViewGroup.findViewById(R.id.dictionary_recursion_item_label);
				ImageView dictionary_recursion_item_recursion = (ImageView)itemViewGroup.findViewById(R.id.dictionary_recursion_item_recursion);
				holder = new ViewHolder();
				holder.dictionary_recursion_item_label = dictionary_recursion_item_label;
				holder.dictionary_recursion_item_recursion = dictionary_recursion_item_recursion;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final JSONObject jsonObject;
			try {
				jsonObject = (JSONObject) getItem(position);
				holder.dictionary_recursion_item_label.setText(jsonObject.getString("NODE_NAME"));
				// The arrow shows only for entries with a non-empty children array; a missing key
				// and an empty array both hide it.
				if (!jsonObject.has("children") || jsonObject.getJSONArray("children").length() <= 0) {
					holder.dictionary_recursion_item_recursion.setVisibility(View.GONE);
				} else {
					holder.dictionary_recursion_item_recursion.setVisibility(View.VISIBLE);
				}
				// Keeping the arrow non-focusable lets taps on the rest of the row still reach
				// onItemClick.
				holder.dictionary_recursion_item_recursion.setFocusable(false);
				holder.dictionary_recursion_item_recursion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The children check is repeated at tap time; pushing before replacing
							// mAreaJSONArray is what lets back restore this level.
							if (jsonObject.has("children") && jsonObject.getJSONArray("children").length() > 0) {
								backStack.push(mAreaJSONArray);
								mAreaJSONArray = jsonObject.getJSONArray("children");
								dictionary_pop_listview.clearChoices();
								mDictionaryBaseAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			if (position >= mAreaJSONArray.length()) { 
				return 0;
			} else if (position < 0) {
				return mAreaJSONArray.length();
			}
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			Object jsonObject;
			// Reads from the level on screen, so the same position gives a different entry after
			// drilling down or going back.
			try {
				jsonObject = mAreaJSONArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = position;
			}
			return jsonObject;
		}
		
		@Override
		public int getCount() {
			// Before the first opening mAreaJSONArray is null, so the list shows no rows.
			return mAreaJSONArray == null ? 0 : mAreaJSONArray.length();
		}
		
		class ViewHolder {
			TextView dictionary_recursion_item_label;
			ImageView dictionary_recursion_item_recursion;
		}
	}
}
