/*
 * Shows a paged, pull-to-refresh list of locators that can be narrowed by city, a filter form, a
 * category, a keyword and a sort order. Each filter source keeps its own pair list and SQL map.
 * refresh() merges them, plus the keyword and order, into filterList and filterSqlMap, restarts
 * paging at five rows per page and replaces the list. append() reuses the last merged filters and
 * page to add rows. setArea, setCategory and setKeyWord only record filters, so they take effect
 * at initView's first refresh or at the next one; results come from background service tasks and
 * are applied to viewLocators on the UI thread.
 */
package cn.quavobex.ui.locatorinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.pop.CityFilterPopupWindow;
import cn.quavobex.ui.pop.FilterFormPopupWindow;
import cn.quavobex.ui.pop.OrderPopupWindow;
import cn.quavobex.view.LocatorItemView;

import com.dorladex.base.bean.Property;
import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 此页面用于显示当地人列表
 */
public class LocatorListFragment extends BackFragment {
	protected static final String TAG = "LocatorListFragment";
	/** 标题中显示的地区 **/
	private String titleArea = "";
	/** 分页组件 **/
	private SplitPage splitPage;
	/** 下拉列表 **/
	private AbPullListView mAbPullListView;
	/**
	 * Reads viewLocators directly, so each change to that list in this class is followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private LocatorBaseAdapter locatorBaseAdapter;

	/** 需要显示的locator **/
	private List<Locator> viewLocators = new ArrayList<Locator>();
	/** filter视图 **/
	private View locator_list_filter_city;
	private TextView locator_list_filter_city_text;
	private View locator_list_filter_form;
	private View locator_list_popwindow_where;

	/** 需要显示的过滤数据(传递给服务) **/
	private List<BasicNameValuePair> filterList = new ArrayList<BasicNameValuePair>();
	/**
	 * Merged SQL clauses, keyed by clause text with the value to bind; because the key is the
	 * clause text, a later source putting the same clause replaces an earlier one during refresh.
	 */
	private Map<String, String> filterSqlMap = new HashMap<String, String>();
	/** 城市过滤 **/
	private List<BasicNameValuePair> filterAreaList = new ArrayList<BasicNameValuePair>();
	/**
	 * Holds at most one city clause, a prefix match built as the sequence code followed by %.
	 */
	private Map<String, String> filterAreaSqlMap = new HashMap<String, String>();
	/** 表单过滤 **/
	private List<BasicNameValuePair> filterFormList = new ArrayList<BasicNameValuePair>();
	/**
	 * Passed with filterFormList to FilterFormPopupWindow; this class never writes either form
	 * collection itself and only reads them in refresh.
	 */
	private Map<String, String> filterFormSqlMap = new HashMap<String, String>();
	/** 其它参数过滤 **/
	private List<BasicNameValuePair> filterParamList = new ArrayList<BasicNameValuePair>();
	/**
	 * Filled by setCategory and emptied when the filter form is applied.
	 */
	private Map<String, String> filterParamSqlMap = new HashMap<String, String>();

	/**
	 * Built with this fragment and opened from the order button in onClick.
	 */
	private OrderPopupWindow locator_filter_order_popupWindow;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);

		final View fragmentView = inflater.inflate(R.layout.locator_list, null);
		// titleArea is never assigned in this class, so the title shows only the bracketed suffix.
		initTitle(fragmentView, titleArea + "【当地人】");
		mAbPullListView = (AbPullListView) fragmentView
				.findViewById(R.id.locator_listview);
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		// 设置进度条的样式
		mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.setAdapter(locatorBaseAdapter = new LocatorBaseAdapter());
		mAbPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LocatorInfoFragment locatorInfoFragment = new LocatorInfoFragment();
				// Positions from the list are one ahead of viewLocators indexes, matching the pull
				// header row, so position 1 opens viewLocators.get(0).
				locatorInfoFragment.setLocator(viewLocators.get(position - 1));
				addFragment(locatorInfoFragment);
			}
		});
		// Pulling down reloads from the first page through refresh; pulling up fetches the next
		// page through append. Failures to get the service or activity are only printed.
		AbOnListViewListener listener = new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				try {
					refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadMore() {
				try {
					append();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		};
		mAbPullListView.setAbOnListViewListener(listener);
		// 城市选择初始化
		locator_list_filter_city = fragmentView
				.findViewById(R.id.locator_list_filter_city);
		locator_list_filter_city_text = (TextView) fragmentView
				.findViewById(R.id.locator_list_filter_city_text);
		// 排序初始化
		fragmentView.findViewById(R.id.locator_list_filter_order)
				.setOnClickListener(this);
		// 类型初始化
		locator_list_filter_form = fragmentView
				.findViewById(R.id.locator_list_filter_form);
		// 总体filter布局初始化
		locator_list_popwindow_where = fragmentView
				.findViewById(R.id.locator_list_popwindow_where);

		// 地区filter布局
		CityFilterPopupWindow cityFilterPopupWindow = new CityFilterPopupWindow(
				this, locator_list_popwindow_where,
				locator_list_filter_city_text, locator_list_filter_city);
		cityFilterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The city popup leaves the chosen code in the text view's tag. Clearing first and
				// adding only when a tag exists lets a dismissal with no tag remove the area
				// filter; with tag A1 the list gets city=A1 and the map gets "and city like ?"
				// bound to A1%.
				String seqCode = locator_list_filter_city_text.getTag() == null ? null
						: locator_list_filter_city_text.getTag().toString();
				filterAreaList.clear();
				filterAreaSqlMap.clear();
				if (seqCode != null) {
					filterAreaList.add(new BasicNameValuePair("city", seqCode));
					filterAreaSqlMap.put("and city like ?", seqCode + "%");
				}
				try {
					refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

		});
		// 排序filter布局
		locator_filter_order_popupWindow = new OrderPopupWindow(this);

		// 查询数据
		try {
			// The dictionary loads are queued before the first refresh, and the filter form popup
			// is built only after the Profession task finishes.
			initDictionary();// 查询业务类型

			// 执行查询结果
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}

		return fragmentView;
	}

	/**
	 * The pair list grows on each call while the map keeps a single contains-match clause,
	 * %nodeCode%, so a second call replaces the SQL value but leaves both pairs. Applies at the
	 * next refresh and is dropped when the filter form is applied.
	 */
	public void setCategory(String nodeCode) throws NullActivityException {
		filterParamList.add(new BasicNameValuePair("service_tags", nodeCode));
		filterParamSqlMap.put("and serviceLable like ?", "%" + nodeCode + "%");
	}

	/**
	 * Same effect as picking a city in the popup, but without clearing first; a later popup
	 * dismissal replaces or removes it.
	 */
	public void setArea(String seqCode) {
		filterAreaList.add(new BasicNameValuePair("city", seqCode));
		filterAreaSqlMap.put("and city like ?", seqCode + "%");
	}

	/**
	 * Sort order for refresh, null until a sort option is chosen in onClick; the pair goes to the
	 * service list and the clause becomes the page's order-by.
	 */
	BasicNameValuePair orderBasicNameValuePair;
	String orderSql;

	/**
	 * Queues one service task for the area list and five for dictionaries by group name. Only the
	 * Profession task overrides onPostExecute, where it builds the filter form popup on the UI
	 * thread.
	 */
	private void initDictionary() throws NullServiceException,
			NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getAreaList();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getDictionary(null, "ServiceTags");
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getDictionary(null, "Identify");
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getDictionary(null, "Language");
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getDictionary(null, "Edu");
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					getQuavobexService().getDictionary(null, "Profession");
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExecute() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// The popup instance is not kept; it is handed the shared filter
								// views and the form collections it works with.
								new FilterFormPopupWindow(
										LocatorListFragment.this,
										locator_list_popwindow_where,
										locator_list_filter_form,
										filterFormList,
										filterFormSqlMap,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												try {
													// Applying the form discards any category set
													// through setCategory before reloading.
													filterParamList.clear();
													filterParamSqlMap.clear();
													refresh();
												} catch (NullServiceException e) {
													e.printStackTrace();
												} catch (NullActivityException e) {
													e.printStackTrace();
												}
											}
										});
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			};
		});
	}

	/**
	 * Uses splitPage and the merged filters from the last refresh, so refresh must have run at
	 * least once, and filter changes made since then reach the service only after the next
	 * refresh.
	 */
	protected void append() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					super.run();
					SplitPage temp = getQuavobexService().getGuideList(
							splitPage, filterSqlMap, filterList);
					// A null reply keeps the current page object and moves it one page forward so
					// the next load asks for the following page; otherwise the returned page
					// replaces it.
					if (temp == null) {
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
					} else {
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExecute(final Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The result is cast to Tourist and its locators are appended after
							// the rows already shown.
							Tourist tourist = (Tourist) result;
							List<Locator> locators = tourist.getLocators();
							viewLocators.addAll(locators);
							locatorBaseAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e);
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Ends the footer loading state; it touches the view, so it is posted
							// to the UI thread.
							mAbPullListView.stopLoadMore();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Starts paging over and rebuilds the merged filters from their sources, then replaces the
	 * shown rows with the first page.
	 */
	protected void refresh() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					// 初始化分页
					splitPage = new SplitPage();
					// Five rows per request; append asks for further pages of this size.
					splitPage.setPageSize(5);
					// 清空已有的过滤条件
					filterSqlMap.clear();
					filterList.clear();
					// 重新添加过滤条件
					filterSqlMap.putAll(filterAreaSqlMap);
					filterSqlMap.putAll(filterFormSqlMap);
					filterSqlMap.putAll(filterParamSqlMap);

					// 关键词搜索
					if (keyWordSqlKey != null) {
						filterSqlMap.put(keyWordSqlKey, keyWordSqlValue);
					}

					Property property = new Property();
					// The order-by is attached only when a sort was picked; otherwise no Property
					// is set on the new page.
					if (orderSql != null) {
						property.setOrderBy(orderSql.toString());
						splitPage.setProperty(property);
					}

					// Pairs are sent in the order area, form, category, sort, keyword.
					filterList.addAll(filterAreaList);
					filterList.addAll(filterFormList);
					filterList.addAll(filterParamList);

					if (orderBasicNameValuePair != null) {
						filterList.add(orderBasicNameValuePair);
					}
					// 关键词搜索
					if (keyWordPair != null) {
						filterList.add(keyWordPair);
					}

					SplitPage temp = getQuavobexService().getGuideList(
							splitPage, filterSqlMap, filterList);
					// Same page handling as in append: a null reply only advances the page number.
					if (temp == null) {
						splitPage.setCurrentPage(splitPage.getCurrentPage() + 1);
					} else {
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPreExecute(final Object result) {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Tourist tourist = (Tourist) result;
							List<Locator> locators = tourist.getLocators();
							viewLocators.clear();
							viewLocators.addAll(locators);
							locatorBaseAdapter.notifyDataSetChanged();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e);
			}

			@Override
			public void onFinally() {
				try {
					getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Ends the header refreshing state on the UI thread.
							mAbPullListView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 搜索关键字 **/
	BasicNameValuePair keyWordPair;
	/**
	 * Set together by setKeyWord; while null, refresh adds no keyword filter.
	 */
	String keyWordSqlKey;
	String keyWordSqlValue;

	/**
	 * Exact match on keyWord; a new call replaces the previous keyword, and it takes effect at the
	 * next refresh.
	 */
	public void setKeyWord(String keyWord) {
		keyWordPair = new BasicNameValuePair("key_word", keyWord);
		keyWordSqlKey = "and keyWord = ?";
		keyWordSqlValue = keyWord;
	}

	@Override
	public void onClick(View v) {
		// Handles the order button on the filter bar plus three sort option ids; each option
		// records the order for both the pair list and the order-by, closes the popup and
		// refreshes. The hot and count options set the same order_count descending order.
		if(R.id.locator_list_filter_order == v.getId()){
			locator_filter_order_popupWindow.showAsDropDown(locator_list_popwindow_where);
		}else if(R.id.locator_filter_order_better_appraise == v.getId()){
			try {
				orderBasicNameValuePair = new BasicNameValuePair("orderBy",
						"order by review_score desc");
				orderSql = "order by review_score desc";
				locator_filter_order_popupWindow.dismiss();
				refresh();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.locator_filter_order_hot == v.getId()){
			try {
				orderBasicNameValuePair = new BasicNameValuePair("orderBy",
						"order by order_count desc");
				orderSql = "order by order_count desc";
				locator_filter_order_popupWindow.dismiss();
				refresh();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}else if(R.id.locator_filter_order_count == v.getId()){
			try {
				orderBasicNameValuePair = new BasicNameValuePair("orderBy",
						"order by order_count desc");
				orderSql = "order by order_count desc";
				locator_filter_order_popupWindow.dismiss();
				refresh();
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Positions here index viewLocators directly, unlike the item click listener.
	 */
	class LocatorBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return viewLocators.size();
		}

		@Override
		public Object getItem(int position) {
			return viewLocators.get(position);
		}

		/**
		 * 得到Item的id，这里用列表下标做ID
		 */
		@Override
		public long getItemId(int position) {
			// Out-of-range positions wrap to the other end: with five rows, position 7 gives 0 and
			// -1 gives 5; in range the id equals the position.
			if (position >= getCount()) {
				position = 0;
			} else if (position < 0) {
				position = getCount();
			}
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// 复用已有的item视图
			if (convertView == null && parent.getContext() instanceof Activity) {
				Activity activity = (Activity) parent.getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(
						R.layout.locator_item, null);

				LocatorItemView locator_info_locator_item = (LocatorItemView) itemViewGroup
						.findViewById(R.id.locator_info_locator_item);

				holder = new ViewHolder();
				holder.locator_info_locator_item = locator_info_locator_item;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Locator locator = viewLocators.get(position);

			try {
				// Each bind refills the row and sets a new portrait click listener, since a
				// recycled row still carries the listener for the locator it showed before.
				holder.locator_info_locator_item.updateLocator(
						getQuavobexService(), locator, imageLoader, optionsHead);
				holder.locator_info_locator_item
						.locator_item_headPortrait_Click(
								LocatorListFragment.this, locator);
				holder.locator_info_locator_item.getLocator_item_headPortrait()
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Builds a big-portrait download URL for every loaded locator and
								// opens the viewer at this row, so the user can page through all
								// loaded portraits.
								List<String> images = new ArrayList<String>();
								for (Locator locator : viewLocators) {
									images.add(QuavobexNao.PREFIXURL
											+ "/quavobex/otherApi/downloadfile.do?attachCode="
											+ locator.getBigHeadPortrait());
								}
								ViewImageFragment viewImageFragment = new ViewImageFragment();
								viewImageFragment.setImages(images);
								viewImageFragment.setPosition(position);
								addFragment(viewImageFragment);
							}
						});
				// 设置最多显示3项
				holder.locator_info_locator_item.getLocator_item_serviceLable()
						.setMaxLimit(3);
				// 更新服务标签
				holder.locator_info_locator_item.getLocator_item_serviceLable()
						.updateLable(getQuavobexDao(),
								locator.getServiceLable());
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			LocatorItemView locator_info_locator_item;
		}
	}

}
