/*
 * Turns the area picker into a local-person filter: it shows the no-limit row, sets the title, and
 * replaces the inherited confirm and opening listeners with its own. Choosing the no-limit row
 * writes that label with a null tag. Confirming a picked node writes its NODE_NAME and SEQ_CODE
 * straight from the selected JSON object. Both target and the extra click view open the window at
 * the root level.
 */
package cn.quavobex.ui.pop;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class CityFilterPopupWindow extends DictionaryRecursionPopupWindow {

	public CityFilterPopupWindow(BaseFragment baseFragment, View showPosition, final TextView target,
			View click) throws NullServiceException, NullActivityException {
		super(baseFragment, showPosition, target);
		
		ViewGroup dictionary_recursion_pop_item_unlimit = (ViewGroup)getContentView().findViewById(R.id.dictionary_recursion_pop_item_unlimit);
		// The parent constructor hides this row with GONE, so making it visible here offers the
		// no-limit choice in this subclass only.
		dictionary_recursion_pop_item_unlimit.setVisibility(View.VISIBLE);
		((TextView)getContentView().findViewById(R.id.title_lable)).setText("【当地人】");
		((TextView)dictionary_recursion_pop_item_unlimit.findViewById(R.id.dictionary_recursion_item_label)).setText("不限");
		((ImageView)dictionary_recursion_pop_item_unlimit.findViewById(R.id.dictionary_recursion_item_recursion)).setVisibility(View.INVISIBLE);
		dictionary_recursion_pop_item_unlimit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String seqCode = null;
				target.setText("不限");
				// A null tag stands for no limit, the same tag value the check window gives when
				// nothing is ticked.
				target.setTag(seqCode);
				dismiss();
			}
		});
		
		// A view keeps one click listener, so this replaces the parent's confirm handler; the
		// label comes from NODE_NAME directly instead of a lookup in the full area dictionary.
		getContentView().findViewById(R.id.dictionary_check_pop_affirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dictionarySelected == null) {
					dismiss();
				} else {
					try {
						String seqCode = dictionarySelected.getString("SEQ_CODE");
						target.setText(dictionarySelected.getString("NODE_NAME"));
						target.setTag(seqCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dismiss();
				}
			}
		});
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A new stack on every opening makes each session start at the root level, so
					// the back button closes the window from the root, even when the service fails.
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
		};
		// Both views share one listener, so tapping either one opens the same fresh root level; on
		// target this replaces the listener the parent installed.
		target.setOnClickListener(onClickListener);
		click.setOnClickListener(onClickListener);
	
	}
}
