package com.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the calendar-card library, which no registry serves: the frame of one day cell
 * (layout card_cell), holding the views of card_item_simple.
 */
public class CheckableLayout extends FrameLayout {

	public CheckableLayout(Context context) {
		super(context);
	}

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
