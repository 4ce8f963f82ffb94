/*
 * Fills this horizontal layout with tag labels fetched through the DAO for one tag string, one
 * inflated TextView per dictionary entry, up to an optional maximum count.
 */
package cn.quavobex.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavobex.QuavobexDao;
import cn.quavobex.model.Dictionary;

import java.util.List;

public class ServiceLableView extends LinearLayout {
	
	/**
	 * Defaults to no practical cap, so every fetched tag is shown until setMaxLimit lowers it; a
	 * limit of 0 or less shows none.
	 */
	private int maxLimit = Integer.MAX_VALUE;

	public ServiceLableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServiceLableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMaxLimit(int maxLimit){
		this.maxLimit = maxLimit;
	}
	
	public void updateLable(QuavobexDao quavobexDao, String serverLable){
		// Clears earlier labels first, so each call replaces the row instead of appending to it.
		removeAllViews();
		List<Dictionary> dictionaries = quavobexDao.findServiceTagsDictionarys(serverLable);
		// Backgrounds cycle by index modulo 3: entries 0, 1, 2, 3 get the first, second, third and
		// again the first drawable.
		int[] resIds = new int[] {cn.quavobex.R.drawable.btn_overseas_student, cn.quavobex.R.drawable.btn_zsch, cn.quavobex.R.drawable.btn_ydyz};
		// A null list adds nothing and leaves the row empty.
		for(int i = 0; dictionaries != null && i < dictionaries.size() && i < maxLimit; i++ ){
			Dictionary lableDictionary = dictionaries.get(i);
			// The cast needs the view to sit in an Activity context; any other context throws
			// ClassCastException here.
			LayoutInflater layoutInflater = ((Activity)getContext()).getLayoutInflater();
			TextView service_lable_item = (TextView) layoutInflater.inflate(cn.quavobex.R.layout.service_lable_item, null);
			service_lable_item.setText(lableDictionary.getNodeName());
			service_lable_item.setBackgroundResource(resIds[i%3]);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only labels after the first get a gap, so the row starts flush; the margin is in
			// pixels.
			if(i > 0){
				layoutParams.leftMargin = 15;
			}
			addView(service_lable_item, layoutParams);
		}
	}

}
