package com.wt.calendarcard;

import java.util.Calendar;

/**
 * Stand-in for the calendar-card library, which no registry serves: one day of the shown month,
 * with a slot for the app's own data. A disabled item ignores taps.
 */
public class CardGridItem {

	private final Integer dayOfMonth;
	private final Calendar date;
	private Object data;
	private boolean enabled = true;

	public CardGridItem(Integer dayOfMonth, Calendar date) {
		this.dayOfMonth = dayOfMonth;
		this.date = date;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	/** The day, at midnight. */
	public Calendar getDate() {
		return date;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
