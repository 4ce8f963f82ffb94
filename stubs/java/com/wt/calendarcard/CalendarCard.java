package com.wt.calendarcard;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wt.calendar_card.R;

/**
 * Stand-in for the calendar-card library, which no registry serves: a month grid (layout
 * card_view) with a title, the weekday names and six rows of seven day cells (card_row,
 * card_cell holding card_item_simple). Cells outside the shown month stay blank; the days are
 * drawn by the OnItemRender and tapped through the OnCellItemClick.
 */
public class CalendarCard extends RelativeLayout {

	private static final int ROWS = 6;
	private static final int COLUMNS = 7;

	private final TextView cardTitle;
	private final TextView[] cardDays = new TextView[COLUMNS];
	private final LinearLayout[] rows = new LinearLayout[ROWS];
	private final CheckableLayout[] cells = new CheckableLayout[ROWS * COLUMNS];
	private Calendar dateDisplay = Calendar.getInstance();
	private OnCellItemClick onCellItemClick;
	private OnItemRender onItemRender;

	private final OnClickListener cellClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CardGridItem item = (CardGridItem) v.getTag();
			if (item != null && item.isEnabled() && onCellItemClick != null) {
				onCellItemClick.onCellClick(v, item);
			}
		}
	};

	public CalendarCard(Context context) {
		this(context, null);
	}

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.card_view, this, true);
		cardTitle = (TextView) findViewById(R.id.cardTitle);
		int[] dayIds = { R.id.cardDay1, R.id.cardDay2, R.id.cardDay3, R.id.cardDay4,
				R.id.cardDay5, R.id.cardDay6, R.id.cardDay7 };
		for (int i = 0; i < COLUMNS; i++) {
			cardDays[i] = (TextView) findViewById(dayIds[i]);
		}
		ViewGroup cardGrid = (ViewGroup) findViewById(R.id.cardGrid);
		for (int r = 0; r < ROWS; r++) {
			rows[r] = (LinearLayout) inflater.inflate(R.layout.card_row, cardGrid, false);
			cardGrid.addView(rows[r]);
			for (int c = 0; c < COLUMNS; c++) {
				CheckableLayout cell = (CheckableLayout) inflater.inflate(R.layout.card_cell, rows[r], false);
				inflater.inflate(R.layout.card_item_simple, cell, true);
				cell.setOnClickListener(cellClick);
				rows[r].addView(cell);
				cells[r * COLUMNS + c] = cell;
			}
		}
		notifyChanges();
	}

	/** The month shown (any day of it). */
	public Calendar getDateDisplay() {
		return dateDisplay;
	}

	/** Shows the month of dateDisplay. */
	public void setDateDisplay(Calendar dateDisplay) {
		this.dateDisplay = dateDisplay;
		notifyChanges();
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		this.onCellItemClick = onCellItemClick;
	}

	public OnItemRender getOnItemRender() {
		return onItemRender;
	}

	/** Sets the cell renderer and draws the cells with it. */
	public void setOnItemRender(OnItemRender onItemRender) {
		this.onItemRender = onItemRender;
		notifyChanges();
	}

	/** Rebuilds the title, the weekday names and every cell of the shown month. */
	public void notifyChanges() {
		cardTitle.setText(DateUtils.formatDateTime(getContext(), dateDisplay.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
		int firstDayOfWeek = dateDisplay.getFirstDayOfWeek();
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		for (int i = 0; i < COLUMNS; i++) {
			cardDays[i].setText(weekdays[(firstDayOfWeek - 1 + i) % COLUMNS + 1]);
		}

		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(dateDisplay.get(Calendar.YEAR), dateDisplay.get(Calendar.MONTH), 1);
		int offset = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + COLUMNS) % COLUMNS;
		int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < cells.length; i++) {
			CheckableLayout cell = cells[i];
			int day = i - offset + 1;
			if (day < 1 || day > days) {
				cell.setTag(null);
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			Calendar date = (Calendar) first.clone();
			date.set(Calendar.DAY_OF_MONTH, day);
			CardGridItem item = new CardGridItem(day, date);
			cell.setTag(item);
			cell.setVisibility(View.VISIBLE);
			cell.setEnabled(true);
			if (onItemRender != null) {
				onItemRender.onRender(cell, item);
			}
		}
		for (int r = 0; r < ROWS; r++) {
			rows[r].setVisibility(r * COLUMNS < offset + days ? View.VISIBLE : View.GONE);
		}
	}
}
