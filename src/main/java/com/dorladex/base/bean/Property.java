/*
 * Holds one string that is read and written through a getter and setter, with no checks of its
 * own.
 */
package com.dorladex.base.bean;

/**
 * Sort and search settings of a list request.
 */
public class Property {

	/** An SQL fragment such as "order by create_time desc". */
	private String orderBy;

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

}
