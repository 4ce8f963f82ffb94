/*
 * A plain holder of four paging values with getters and setters. The ints default to 0, so a new
 * SplitPage asks for page 0 with no limit, and property stays null until it is set.
 */
package com.dorladex.base.bean;

/**
 * Paging of a list: pages count from 0, and a page size of 0 means no limit.
 */
public class SplitPage {

	private int totalRows;

	private int pageSize;

	private int currentPage;

	private Property property;

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

}
