package com.wt.calendarcard;

import android.view.View;

/**
 * Stand-in for the calendar-card library, which no registry serves: a tap on an enabled day
 * cell; v is the cell's CheckableLayout.
 */
public interface OnCellItemClick {

	void onCellClick(View v, CardGridItem item);
}
