/*
 * Holds a schedule date string and an integer status, both readable and settable.
 */
package cn.quavobex.view.calendar;

public interface DateStatusBinder {
	public void setBinderDateStatus(int status);
	public String getBinderSchDate();
	public int getBinderDateStatus();
	public void setBinderSchDate(String schDate);
}
