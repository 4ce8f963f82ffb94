/*
 * Demo screen that builds about eighty consecutive days of date-status binders, starting one month
 * before today, with statuses cycling 0, 1, 2. It passes them and the binder class to the calendar
 * view. It then registers two listeners: one toasts the pressed date or selected range, the other
 * flips a tapped binder's status.
 */
package cn.quavobex.view.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

	private final static String TAG = MainActivity.class.getSimpleName();

	private CalendarView calendar;
	private SimpleDateFormat format;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		format = new SimpleDateFormat("yyyy-MM-dd");

		calendar = (CalendarView) findViewById(R.id.calendar);

		try {
			format.parse("2015-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		// Keys use the same yyyy-MM-dd text as each binder's date, so a date string finds its
		// binder.
		Map<String, DateStatusBinder> statusBinders = new HashMap<String, DateStatusBinder>();
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Moving back one month first, then forward one day per pass, gives 80 consecutive dates
		// ending about seven weeks after today.
		instance.add(Calendar.MONTH, -1);
		for (int i = 0; i < 80; i++) {
			String sch_date_str = simpleDateFormat.format(instance.getTime());
			// The status repeats every three days: first date 0, second 1, third 2, fourth 0
			// again.
			int dateStatus = i%3;
			statusBinders.put(sch_date_str, new MyDateStatusBinder(sch_date_str, dateStatus));
			instance.add(Calendar.DATE, 1);
		}
		
		calendar.setDateStatusBinders(statusBinders);
		calendar.setDateStatusBinderClass(MyDateStatusBinder.class);
		
		calendar.getYearAndmonth().split("-");

		calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

			@Override
			public void OnItemClick(Date selectedStartDate,
					Date selectedEndDate, Date downDate) {
				// In multi-select mode the toast shows the range start and end; otherwise it shows
				// only the pressed date.
				if (calendar.isSelectMore()) {
					Toast.makeText(
							getApplicationContext(),
							format.format(selectedStartDate) + "到"
									+ format.format(selectedEndDate),
							Toast.LENGTH_SHORT ).show();
				} else {
					Toast.makeText(getApplicationContext(),
							format.format(downDate), Toast.LENGTH_SHORT).show();
				}

			}
		});
		
		calendar.setOnBinderItemClickListener(new CalendarView.OnBinderItemClickListener() {
			
			@Override
			public void OnItemClick(DateStatusBinder dateStatusBinder) {
				// Only statuses 0 and 1 swap with each other; a binder with status 2 or any other
				// value is left unchanged by a tap.
				if(dateStatusBinder.getBinderDateStatus() == 0){
					dateStatusBinder.setBinderDateStatus(1);
				} else if(dateStatusBinder.getBinderDateStatus() == 1){
					dateStatusBinder.setBinderDateStatus(0);
				}
			}
		});
	}

}
