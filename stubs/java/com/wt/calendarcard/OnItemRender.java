package com.wt.calendarcard;

/**
 * Stand-in for the calendar-card library, which no registry serves: draws one day cell (the
 * views of card_item_simple inside v) for item.
 */
public interface OnItemRender {

	void onRender(CheckableLayout v, CardGridItem item);
}
