/*
 * Holds one day of a guide's schedule and exposes it to the calendar view through
 * DateStatusBinder. The binder's getters and setters read and write the same schDate and
 * dateStatus fields as the plain accessors, so the calendar and the stored row always agree.
 * addPersitentColumns records column names in the list marked PersitentColumns.
 */
package cn.quavobex.model;

import cn.quavobex.view.calendar.DateStatusBinder;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.PersitentColumns;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.List;

/**
 * 达人日程: one day of a guide's schedule, status 0 空闲, 1 不接单, 2 已售出
 * 
 */
public class LocDate extends Persistent implements DateStatusBinder {
	@DatabaseField
	@SerializedName("user_code")
	private String userCode;// 达人编码
	@DatabaseField
	@SerializedName("sch_date")
	private String schDate;// 日期 yyyy-MM-dd
	@DatabaseField
	@SerializedName("date_status")
	private int dateStatus;// 状态

	@PersitentColumns
	private List<String> persitentColumns;

	public String getSchDate() {
		return schDate;
	}

	public void setSchDate(String schDate) {
		this.schDate = schDate;
	}

	public void addPersitentColumns(String persitentColumn) {
		persitentColumns.add(persitentColumn);
	}

	@Override
	public void setBinderDateStatus(int status) {
		this.dateStatus = status;
	}

	@Override
	public String getBinderSchDate() {
		return schDate;
	}

	@Override
	public int getBinderDateStatus() {
		return dateStatus;
	}

	@Override
	public void setBinderSchDate(String schDate) {
		this.schDate = schDate;
	}

}
