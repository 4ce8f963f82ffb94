/*
 * AbPullGridView stays refreshing or loading until stopRefresh or stopLoadMore is called.
 */
package com.dorladex.base.view;

/**
 * Callbacks of the pull views (AbPullListView, AbPullGridView): onRefresh when the header is
 * pulled down far enough and let go, onLoadMore when the footer is tapped or scrolled into view.
 */
public interface AbOnListViewListener {

	void onRefresh();

	void onLoadMore();
}
