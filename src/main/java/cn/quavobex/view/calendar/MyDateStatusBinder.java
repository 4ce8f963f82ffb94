/*
 * Mutable DateStatusBinder that keeps the date and status in two fields; the no-argument
 * constructor leaves the date null and the status 0, and toString returns the date alone.
 */
package cn.quavobex.view.calendar;

public class MyDateStatusBinder implements DateStatusBinder {
	
	private int status;
	private String schDate;
	
	
	public MyDateStatusBinder() {
	}
	
	public MyDateStatusBinder(String schDate, int status) {
		this.schDate = schDate;
		this.status = status;
	}

	@Override
	public void setBinderDateStatus(int status) {
		this.status = status;
	}

	@Override
	public String getBinderSchDate() {
		return schDate;
	}

	@Override
	public int getBinderDateStatus() {
		return status;
	}

	@Override
	public String toString() {
		return schDate;
	}

	@Override
	public void setBinderSchDate(String schDate) {
		this.schDate = schDate;
	}

}
