/*
 * Shows the user's orders in a pull-to-refresh list that is filtered by a row of status tabs, and
 * lets each row act on its order through dialogs and background service calls. A tab change sets
 * the shared selectionColumns and selectionArgs. refresh and append then pass those, with the
 * shared splitPage, to getOrderList on the service's executor. Each load copies the current user's
 * order list into viewOrders on the UI thread, and OrderBaseAdapter redraws the rows from that
 * list. Row buttons run the accept, reject, start, end, terminate, cancel and reminder calls, and
 * some open other fragments through addFragment; accept, reject, cancel, terminate and end reload
 * the list when their service call returns true.
 */
package cn.quavobex.ui.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.album.ImageGridFragment;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.model.Order;
import cn.quavobex.ui.appraise.AddAppraiseFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.frame.RadioFragment;
import cn.quavobex.view.OrderItemView;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.view.AbOnListViewListener;
import com.dorladex.base.view.AbPullListView;

import java.util.ArrayList;
import java.util.List;

public class RadioOrderFragment extends RadioFragment{
	private static final String TAG = "RadioOrderFragment";
	/**
	 * Backing list for OrderBaseAdapter. Every change made to it in this class happens inside a
	 * runOnUiThread block and is followed by notifyDataSetChanged, so the adapter's count matches
	 * what the list view last drew.
	 */
	private List<Order> viewOrders = new ArrayList<Order>();
	private OrderBaseAdapter orderBaseAdapter;
	private AbPullListView mAbPullListView;
	/**
	 * Paging state shared by refresh and append. refresh replaces it with a fresh instance whose
	 * page size is 3. append passes whatever instance the last load left here. It is assigned
	 * inside the executor's run method, not on the UI thread.
	 */
	private SplitPage splitPage;
	/**
	 * Each entry is a clause that starts with "and" and is handed to getOrderList; an empty array
	 * adds no condition. selectionArgs fills the ? placeholders across these clauses in order, so
	 * its length must equal the total number of placeholders.
	 */
	private String[] selectionColumns;
	private String[] selectionArgs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with a null root, so the root's own layout attributes from XML are
		// not applied; the params set on the next lines make it fill its container.
		LinearLayout fragmentView = (LinearLayout) inflater.inflate(R.layout.radio_main_order, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		fragmentView.setLayoutParams(lp);
		initTitle(fragmentView, getString(R.string.title_radio_order));
		
		mAbPullListView = (AbPullListView)fragmentView.findViewById(R.id.order_listview);
		// Enabling both directions gives the list a header that pulls to refresh and a footer that
		// loads more. These call onRefresh and onLoadMore in the listener set below.
		mAbPullListView.setPullRefreshEnable(true);
		mAbPullListView.setPullLoadEnable(true);
		mAbPullListView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullListView.setAdapter(orderBaseAdapter = new OrderBaseAdapter());
		mAbPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The positions the click listener receives count the pull-to-refresh header row,
				// so position 1 is the first order. Subtracting one maps it back to viewOrders; a
				// click on the header itself would give index -1.
				Order order = RadioOrderFragment.this.viewOrders.get(position-1);
				OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
				orderDetailFragment.setOrder(order);
				RadioOrderFragment.this.addFragment(orderDetailFragment,RadioOrderFragment.this.parent);
			}
		});
		// Pull-down restarts from the first page with the current filter, while pull-up asks for
		// the next page and appends to it. A missing service or activity is only printed here, and
		// the spinner is stopped by the onFinally callbacks of refresh and append.
		mAbPullListView.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				try {
					RadioOrderFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadMore() {
				try {
					RadioOrderFragment.this.append();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		//游客显示待支付标签
		if(isTourist){
			// The pay tab is made visible only when isTourist is true; otherwise it keeps whatever
			// visibility the layout gives it.
			fragmentView.findViewById(R.id.order_tab_pay).setVisibility(View.VISIBLE);
		} 
		RadioGroup group = (RadioGroup) fragmentView.findViewById(R.id.order_tab_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Recolouring is done in two steps: every button goes back to grey, then the newly
				// checked one is highlighted. Skipping the reset would leave the previous tab
				// highlighted too.
				resetRadioButtons(group);
				selectedRadioButton(group, checkedId);
				// Maps the checked tab to a filter. For example, the in-service tab yields the
				// clause "and orderStatus IN (?,?)" with args "3" and "4", so both placeholders
				// are filled. The all tab yields two empty arrays, meaning no condition.
				if(R.id.order_tab_all==checkedId){
					//全部
					selectionColumns = new String[]{};
					selectionArgs = new String[]{};
				} else if (R.id.order_tab_pay==checkedId){
					//待支付 orderStatus = 1
					selectionColumns = new String[]{"and orderStatus = ?"};
					selectionArgs = new String[]{"1"};
				} else if (R.id.order_tab_receive==checkedId){
					//待接单 orderStatus = 2
					selectionColumns = new String[]{"and orderStatus = ?"};
					selectionArgs = new String[]{"2"};
				} else if (R.id.order_tab_onservice==checkedId){
					//服务中 orderStatus = 3, 4
					selectionColumns = new String[]{"and orderStatus IN (?,?)"};
					selectionArgs = new String[]{"3","4"};
				} else if (R.id.order_tab_onapprise==checkedId){
					//待评价 orderStatus = 999
					selectionColumns = new String[]{"and orderStatus = ?","and reviewCount = 0"};
					selectionArgs = new String[]{"999"};
				}
				try {
					// Every tab change reloads from scratch. refresh builds a new splitPage, so
					// paging restarts for the new filter.
					RadioOrderFragment.this.refresh();
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
		// getCheckedRadioButtonId returns -1 when no button is checked, and findViewById(-1)
		// returns null. The null check therefore skips the highlight when the layout checks
		// nothing.
		resetRadioButtons(group);
		RadioButton radioButton = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
		if(radioButton!=null){
			selectedRadioButton(group, group.getCheckedRadioButtonId());
		}
		try {
			// The first load always uses empty filters, the same as the all tab, whatever button
			// the layout leaves checked.
			selectionColumns = new String[]{};
			selectionArgs = new String[]{};
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
		return fragmentView;
	}
	
	/**
	 * 重置所有单选框
	 * @param group
	 */
	private void resetRadioButtons(RadioGroup group) {
		// Each child is cast to RadioButton, so the group must hold only RadioButtons; any other
		// child view would throw ClassCastException. 0xFF939393 is an opaque grey in ARGB.
		for(int i=0;i<group.getChildCount();i++){
			RadioButton radioButton = (RadioButton)group.getChildAt(i);
			radioButton.setTextColor(0xFF939393);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}
	/**
	 * 选中单选框
	 * @param group
	 * @param checkedId
	 */
	private void selectedRadioButton(
			RadioGroup group, int checkedId) {
		// checkedId must name a button inside this group; if it does not, findViewById returns
		// null and the next line fails. 0xFF36C2F0 is an opaque blue that marks the active tab.
		RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
		radioButton.setTextColor(0xFF36C2F0);
	}

	
	@Override
	protected void autoRefresh() {
		try {
			refresh();
		} catch (NullServiceException e) {
			e.printStackTrace();
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads viewOrders straight from the outer fragment. getCount and getItem index that list
	 * directly, so the list must only change on the UI thread before notifyDataSetChanged.
	 */
	class OrderBaseAdapter extends BaseAdapter{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;  
			// Reuses the holder stored as the row's tag. New rows are inflated with the list's own
			// context.
			if (convertView != null) {  
				// A recycled row already carries its ViewHolder as its tag, so the OrderItemView
				// lookup happens only once per inflated row.
				holder = (ViewHolder) convertView.getTag();  
			} else { 
				LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
				ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.order_item,null);
				OrderItemView order_item_orderitemview = (OrderItemView) itemViewGroup.findViewById(R.id.order_item_orderitemview);
				holder = new ViewHolder();
				holder.order_item_orderitemview = order_item_orderitemview;
				convertView = itemViewGroup;
				convertView.setTag(holder);
			}
			
			// Unlike the click listener, the adapter's position does not count the header. The
			// list view hands the adapter positions relative to its own data, so index 0 is the
			// first order.
			final Order order = RadioOrderFragment.this.viewOrders.get(position);
			holder.order_item_orderitemview.updateOrder(order);
			String headPortrait;
			// When isTourist is true, the row shows getSmallGuideHeadPortrait; otherwise it shows
			// getSmallCustomHeadPortrait. A null value skips the image request.
			if(isTourist){
				headPortrait = order.getSmallGuideHeadPortrait();
			} else {
				headPortrait = order.getSmallCustomHeadPortrait();
			};
			if(headPortrait!=null){
				// For example, attachment code "ab12" gives PREFIXURL followed by
				// "/quavobex/otherApi/downloadfile.do?attachCode=ab12".
				imageLoader.displayImage(new StringBuilder(String.valueOf(QuavobexNao.PREFIXURL)).append("/quavobex/otherApi/downloadfile.do?attachCode=").append(headPortrait).toString(),
						holder.order_item_orderitemview.getOrder_item_headPortrait(),
						optionsHead);
			}
			// Button listeners are bound again on every getView because recycled rows are reused
			// for other orders. Each new listener captures this call's order, so a click acts on
			// the order now shown rather than on the row's earlier one.
			updateStatusBar(holder, order);
			return convertView;
		}

		//向导客给小费
		private void payTip(final Order order) {
			// Builds a custom tip dialog whose width is the screen width minus 100 pixels. For
			// example, a 1080-pixel-wide screen gives 980, and the height fills the parent.
			final Dialog dialog = new Dialog(getActivity(),R.style.standard_dialog_title_style);  
			LayoutInflater inflater = getActivity().getLayoutInflater(); 
			View layout = inflater.inflate(R.layout.tip_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
	        		ImageGridFragment.getScreenWidth(getActivity())-100, 
	        		ViewGroup.LayoutParams.FILL_PARENT));  
			layout.findViewById(R.id.tip_dialog_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			// Every amount button runs the same steps. It opens PayTipFragment for this order with
			// the tip taken from the clicked button's tag, not from its id, and then closes the
			// dialog. String.valueOf turns a missing tag into the text "null".
			layout.findViewById(R.id.tip_dialog_btn_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PayTipFragment payTipFragment = new PayTipFragment();
					payTipFragment.setOrder(order);
					payTipFragment.setTip(String.valueOf(v.getTag()));
					addFragment(payTipFragment,RadioOrderFragment.this.parent);
					dialog.cancel();
				}
			});
			layout.findViewById(R.id.tip_dialog_btn_5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PayTipFragment payTipFragment = new PayTipFragment();
					payTipFragment.setOrder(order);
					payTipFragment.setTip(String.valueOf(v.getTag()));
					addFragment(payTipFragment,RadioOrderFragment.this.parent);
					dialog.cancel();
				}
			});
			layout.findViewById(R.id.tip_dialog_btn_10).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PayTipFragment payTipFragment = new PayTipFragment();
					payTipFragment.setOrder(order);
					payTipFragment.setTip(String.valueOf(v.getTag()));
					addFragment(payTipFragment,RadioOrderFragment.this.parent);
					dialog.cancel();
				}
			});
			layout.findViewById(R.id.tip_dialog_btn_20).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PayTipFragment payTipFragment = new PayTipFragment();
					payTipFragment.setOrder(order);
					payTipFragment.setTip(String.valueOf(v.getTag()));
					addFragment(payTipFragment,RadioOrderFragment.this.parent);
					dialog.cancel();
				}
			});
			layout.findViewById(R.id.tip_dialog_btn_50).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PayTipFragment payTipFragment = new PayTipFragment();
					payTipFragment.setOrder(order);
					payTipFragment.setTip(String.valueOf(v.getTag()));
					addFragment(payTipFragment,RadioOrderFragment.this.parent);
					dialog.cancel();
				}
			});
			layout.findViewById(R.id.tip_dialog_btn_100).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PayTipFragment payTipFragment = new PayTipFragment();
					payTipFragment.setOrder(order);
					payTipFragment.setTip(String.valueOf(v.getTag()));
					addFragment(payTipFragment,RadioOrderFragment.this.parent);
					dialog.cancel();
				}
			});
			// The dialog is not stored in a field; each handler closes it through the captured
			// final reference.
			dialog.show();
		}

		//取消已支付订单
		private void cancelPaidOrder(final Order order) throws NullActivityException {
			// getMyActivity throws NullActivityException before anything is built, so no dialog
			// appears when the fragment has no activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getMyActivity());
			LinearLayout linearLayout = (LinearLayout) RadioOrderFragment.this.getMyActivity().getLayoutInflater().inflate(R.layout.cancel_reason_dialog, null);
			final RadioGroup cancel_reason_group = (RadioGroup) linearLayout.findViewById(R.id.cancel_reason_group);
			builder.setView(linearLayout);
			builder.setTitle(RadioOrderFragment.this.getString(R.string.order_cancel_reason));
			builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The checked reason's label text is copied onto the order before the
						// background call starts, so cancelOrder sends it along with the order.
						RadioButton radioButton = (RadioButton) cancel_reason_group.findViewById(cancel_reason_group.getCheckedRadioButtonId());
						order.setCancelReson(radioButton.getText().toString());
						// cancelOrder runs on the service executor. Only a true result schedules
						// refresh, and the reload has to be posted back with runOnUiThread because
						// it touches the list.
						getQuavobexService().execute(new AsyncRunnable() {
							@Override
							public void run() {
								try {
									if(getQuavobexService().cancelOrder(order)){
										RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													refresh();
												} catch (NullServiceException e) {
													e.printStackTrace();
												} catch (NullActivityException e) {
													e.printStackTrace();
												}
											}
										});
									}
								} catch (NullServiceException e) {
									e.printStackTrace();
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onPostExecute() {
								try {
									RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showToast(getActivity().getString(R.string.order_cancel_success));
										}
									});
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onError(Exception e) {
								// Failures reported through onError go to alertErrorOrGoLogin
								// instead of being printed.
								alertErrorOrGoLogin(e);
							}
						});
						// The reason dialog closes as soon as the call is submitted, without
						// waiting for the result.
						dialog.cancel();
					} catch (NullServiceException e) {
						e.printStackTrace();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}
		
		//拒绝接单
		private void setRejectReason(final Order order) throws NullActivityException {
			// Follows the same flow as cancelPaidOrder, but with the reject layout and
			// rejectOrder. It stores the chosen label with setRejectReason and shows the reject
			// success toast.
			AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getMyActivity());
			LinearLayout linearLayout = (LinearLayout) RadioOrderFragment.this.getMyActivity().getLayoutInflater().inflate(R.layout.reject_reason_dialog, null);
			final RadioGroup reject_reason_group = (RadioGroup) linearLayout.findViewById(R.id.reject_reason_group);
			builder.setView(linearLayout);
			builder.setTitle(RadioOrderFragment.this.getString(R.string.order_reject_reason));
			builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_affirmed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						RadioButton radioButton = (RadioButton) reject_reason_group.findViewById(reject_reason_group.getCheckedRadioButtonId());
						// The reason must be on the order before rejectOrder reads it on the
						// executor thread.
						order.setRejectReason(radioButton.getText().toString());
						getQuavobexService().execute(new AsyncRunnable() {
							@Override
							public void run() {
								try {
									if(getQuavobexService().rejectOrder(order)){
										RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													refresh();
												} catch (NullServiceException e) {
													e.printStackTrace();
												} catch (NullActivityException e) {
													e.printStackTrace();
												}
											}
										});
									}
								} catch (NullServiceException e) {
									e.printStackTrace();
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onPostExecute() {
								try {
									RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showToast(getActivity().getString(R.string.order_reject_success));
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
						});
						dialog.cancel();
					} catch (NullServiceException e) {
						e.printStackTrace();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}

		//终止服务原因
		private void setTerminalReason(final Order order) throws NullActivityException {
			// Termination takes two dialogs: the first picks a reason, and the second confirms
			// before terminateService is called.
			AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getMyActivity());
			LinearLayout linearLayout = (LinearLayout) RadioOrderFragment.this.getMyActivity().getLayoutInflater().inflate(R.layout.terminal_reason_dialog, null);
			final RadioGroup terminal_reason_group = (RadioGroup) linearLayout.findViewById(R.id.terminal_reason_group);
			builder.setView(linearLayout);
			builder.setTitle(RadioOrderFragment.this.getString(R.string.order_terminal_reason));
			builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_terminal_affirmed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// 终止服务原因
						RadioButton radioButton = (RadioButton) terminal_reason_group.findViewById(terminal_reason_group.getCheckedRadioButtonId());
						// The reason is written onto the order before the confirmation dialog
						// appears. Choosing cancel in the second dialog therefore leaves that
						// reason set on the Order object.
						order.setTerminateReason(radioButton.getText().toString());
						// The reason dialog is closed before the confirmation dialog is built, so
						// only one of them is on screen at a time.
						dialog.cancel();
						// 终止服务确认
						AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getMyActivity());
						LinearLayout linearLayout = (LinearLayout) RadioOrderFragment.this.getMyActivity().getLayoutInflater().inflate(R.layout.terminal_check_dialog, null);
						builder.setView(linearLayout);
						builder.setTitle(RadioOrderFragment.this.getString(R.string.order_terminal_check));
						builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_terminal_check), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									getQuavobexService().execute(new AsyncRunnable() {
										@Override
										public void run() {
											try {
												// A true result from terminateService reloads the
												// list on the UI thread, and the toast comes from
												// onPostExecute.
												if(getQuavobexService().terminateService(order)){
													RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															try {
																refresh();
															} catch (NullServiceException e) {
																e.printStackTrace();
															} catch (NullActivityException e) {
																e.printStackTrace();
															}
														}
													});
												}
											} catch (NullServiceException e) {
												e.printStackTrace();
											} catch (NullActivityException e) {
												e.printStackTrace();
											}
										}
										@Override
										public void onPostExecute() {
											try {
												RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														showToast(getActivity().getString(R.string.order_terminal_success));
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
									});
									// The confirmation closes right after submission, while
									// terminateService may still be running.
									dialog.cancel();
								} catch (NullServiceException e) {
									e.printStackTrace();
								} catch (NullActivityException e) {
									e.printStackTrace();
								}
							}
						});
						builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.create().show();
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}

		/**
		 * 更新状态栏
		 */
		private void updateStatusBar(ViewHolder holder,final Order order) {
			// 待支付 orderStatus = 1；待接单 orderStatus = 2；服务中 orderStatus = 3,4；待评价 orderStatus = 999；
			// 接单
			holder.order_item_orderitemview.getBtn_order_item_receive_order().setOnClickListener(new View.OnClickListener(){
				// Accepting asks for confirmation first. On true, acceptOrder reloads the list;
				// this runnable overrides neither onPostExecute nor onError, so it shows no toast
				// here.
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getActivity());
					builder.setTitle(RadioOrderFragment.this.getString(R.string.order_affirm_receive));
					builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_affirmed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								getQuavobexService().execute(new AsyncRunnable() {
									@Override
									public void run() {
										try {
											if(getQuavobexService().acceptOrder(order)){
												RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															refresh();
														} catch (NullServiceException e) {
															e.printStackTrace();
														} catch (NullActivityException e) {
															e.printStackTrace();
														}
													}
												});
											}
										} catch (NullServiceException e) {
											e.printStackTrace();
										} catch (NullActivityException e) {
											e.printStackTrace();
										}
									}
								});
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
							// The confirmation dialog closes even when the service lookup threw,
							// because this line sits after the try block.
							dialog.cancel();
						}
					});
					builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
			});
			// 拒绝
			holder.order_item_orderitemview.getBtn_order_item_reject_order().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// NullActivityException from setRejectReason means no dialog was shown; it
						// is only printed.
						setRejectReason(order);
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
			// 开始服务
			holder.order_item_orderitemview.getBtn_order_item_start_service().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getActivity());
					builder.setTitle(RadioOrderFragment.this.getString(R.string.order_affirm_start));
					builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_affirmed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								getQuavobexService().execute(new AsyncRunnable() {
									@Override
									public void run() {
										try {
											// A successful startService only redraws the rows from
											// the Order objects already in viewOrders; no reload
											// is made and paging is kept.
											if(getQuavobexService().startService(order)){
												RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														orderBaseAdapter.notifyDataSetChanged();
													}
												});
											}
										} catch (NullServiceException e) {
											e.printStackTrace();
										} catch (NullActivityException e) {
											e.printStackTrace();
										}
									}
								});
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
							dialog.cancel();
						}
					});
					builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
			});
			// 终止服务
			holder.order_item_orderitemview.getBtn_order_item_terminate_service().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Starts the two-step reason and confirmation flow for terminating the
						// service.
						setTerminalReason(order);
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
			// 结束服务
			holder.order_item_orderitemview.getBtn_order_item_end_service().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getActivity());
					builder.setTitle(RadioOrderFragment.this.getString(R.string.order_affirm_end));
					builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_affirmed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								getQuavobexService().execute(new AsyncRunnable() {
									@Override
									public void run() {
										try {
											// On a true result from endService, the tip dialog
											// opens first, then the list reloads underneath it.
											if(getQuavobexService().endService(order)){
												RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															payTip(order);
															refresh();
														} catch (NullServiceException e) {
															e.printStackTrace();
														} catch (NullActivityException e) {
															e.printStackTrace();
														}
													}
												});
											}
										} catch (NullServiceException e) {
											e.printStackTrace();
										} catch (NullActivityException e) {
											e.printStackTrace();
										}
									}
								});
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
							dialog.cancel();
						}
					});
					builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
			});
			// 评价
			holder.order_item_orderitemview.getBtn_order_item_appraise().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opens the appraisal form for this order. The result comes back through
					// onFragmentResult, which reloads the list.
					AddAppraiseFragment appraiseFragment = new AddAppraiseFragment();
					appraiseFragment.setOrder(order);
					addFragment(appraiseFragment,RadioOrderFragment.this.parent);
				}
			});
			// 追加评论
			holder.order_item_orderitemview.getBtn_order_item_append_appraise().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
				}
			});
			// 支付
			holder.order_item_orderitemview.getBtn_order_item_pay_order().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Payment takes place in PayFragment; this fragment does not reload when that
					// screen opens.
					PayFragment payFragment = new PayFragment();
					payFragment.setOrder(order);
					addFragment(payFragment,RadioOrderFragment.this.parent);
				}
			});
			// 提醒结算
			holder.order_item_orderitemview.getBtn_order_item_note_pay().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getActivity());
					builder.setTitle(RadioOrderFragment.this.getString(R.string.order_affirm_alarmPay));
					builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_affirmed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								getQuavobexService().execute(new AsyncRunnable() {
									@Override
									public void run() {
										try {
											// The result of alarmPay is not checked, and this
											// runnable shows no toast.
											getQuavobexService().alarmPay(order);
										} catch (NullServiceException e) {
											e.printStackTrace();
										} catch (NullActivityException e) {
											e.printStackTrace();
										}
									}
								});
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
							dialog.cancel();
						}
					});
					builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
			});
			// 提醒接单
			holder.order_item_orderitemview.getBtn_order_item_note_receive().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RadioOrderFragment.this.getActivity());
					builder.setTitle(RadioOrderFragment.this.getString(R.string.order_affirm_alarmAccept));
					builder.setPositiveButton(RadioOrderFragment.this.getString(R.string.order_btn_affirmed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								getQuavobexService().execute(new AsyncRunnable() {
									@Override
									public void run() {
										try {
											// The result of alarmAccept is not checked; the toast
											// below is posted from onPostExecute either way.
											getQuavobexService().alarmAccept(order);
										} catch (NullServiceException e) {
											e.printStackTrace();
										} catch (NullActivityException e) {
											e.printStackTrace();
										}
									}
									@Override
									public void onPostExecute() {
										try {
											RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showToast(getString(R.string.order_affirm_alarmAcceptSuccess));
												}
											});
										} catch (NullActivityException e) {
											e.printStackTrace();
										}
									}
								});
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							}
							dialog.cancel();
						}
					});
					builder.setNegativeButton(RadioOrderFragment.this.getString(R.string.order_btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
			});
			// 取消已支付订单
			holder.order_item_orderitemview.getBtn_order_item_cancel_order().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Starts the cancel-reason dialog, which in turn calls cancelOrder.
						cancelPaidOrder(order);
					} catch (NullActivityException e) {
						e.printStackTrace();
					}
				}
			});
			// 程序化管理
			holder.order_item_orderitemview.getBtn_order_item_progress().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// 查看订单程序化管理信息
					OrderServiceProcessFragment orderServiceProcessFragment = new OrderServiceProcessFragment();
					orderServiceProcessFragment.setOrder(order);
					addFragment(orderServiceProcessFragment,RadioOrderFragment.this.parent);
				}
			});
			// 塞小费
			holder.order_item_orderitemview.getBtn_order_item_tip().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The same tip dialog that a successful endService opens, reached here
					// directly from the row.
					payTip(order);
				}
			});
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions are mapped instead of throwing. For example, with 5 orders,
			// position 7 gives 0, position -1 gives 5, and position 2 gives 2.
			int retInt;
			if(position>=RadioOrderFragment.this.viewOrders.size()){
				retInt = 0;
			}else if (position<0){
				retInt = RadioOrderFragment.this.viewOrders.size();
			}else{
				retInt = position;
			}
			return retInt;
		}

		@Override
		public Object getItem(int position) {
			// Unlike getItemId, this indexes the list directly, so an out-of-range position throws
			// IndexOutOfBoundsException.
			return RadioOrderFragment.this.viewOrders.get(position);
		}

		@Override
		public int getCount() {
			return RadioOrderFragment.this.viewOrders.size();
		}
		
		/**
		 * Holds the row's OrderItemView, so recycled rows skip findViewById.
		 */
		class ViewHolder{
			OrderItemView order_item_orderitemview;
		}
	}
	
	@Override
	public void onFragmentResult(Intent data) {
		// Reloads only when the intent exists, its REQUESTCODE equals the target registered for
		// AddAppraiseFragment under MainFragment, and RESULT is true. A false or missing RESULT
		// leaves the list as it is.
		if(data!=null 
				&& this.getTarget(MainFragment.class.getSimpleName(), AddAppraiseFragment.class).equals(data.getStringExtra("REQUESTCODE"))
				&& data.getBooleanExtra("RESULT", false)){
			Log.d(TAG, "onFragmentResult----------------------------->regist success!");
			try {
				// The reload is posted to the UI thread because refresh's callbacks change the
				// list.
				this.getMyActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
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
		};
	}
	/**
	 * Loads more rows with the current filter and appends them to viewOrders without clearing it.
	 * The spinner in the footer is stopped in onFinally.
	 */
	protected void append() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					SplitPage temp = getQuavobexService().getOrderList(selectionColumns, selectionArgs, splitPage);
					// When getOrderList returns null, the page number is advanced locally instead,
					// so the next append asks for the page after this one. For example,
					// currentPage 2 becomes 3.
					if(temp==null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else{
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPostExecute() {
				try {
					RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Appends whatever getMyOrders holds after the load; unlike
								// refresh, viewOrders is not cleared first.
								List<Order> orders = getQuavobexService().getCurrentUser().getMyOrders();
								viewOrders.addAll(orders);
								orderBaseAdapter.notifyDataSetChanged();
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
			@Override
			public void onError(Exception e) {
				alertErrorOrGoLogin(e);
			}
			@Override
			public void onFinally() {
				try {
					RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stops the footer spinner started by the pull-up gesture; this runs
							// from onFinally.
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
	 * Restarts paging with the current filter and rebuilds viewOrders from the current user's
	 * order list. onFinally stops the header spinner.
	 */
	protected void refresh() throws NullServiceException, NullActivityException {
		getQuavobexService().execute(new AsyncRunnable() {
			@Override
			public void run() {
				try {
					// A fresh SplitPage with page size 3 discards the paging left by earlier
					// appends, so the reload starts over.
					splitPage = new SplitPage();
					splitPage.setPageSize(3);
					SplitPage temp = getQuavobexService().getOrderList(selectionColumns, selectionArgs, splitPage);
					if(temp==null){
						splitPage.setCurrentPage(splitPage.getCurrentPage()+1);
					}else{
						splitPage = temp;
					}
				} catch (NullServiceException e) {
					e.printStackTrace();
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPreExecute() {
				try {
					RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								List<Order> orders = getQuavobexService().getCurrentUser().getMyOrders();
								// Clearing before addAll replaces the rows instead of adding to
								// them. The extra catch of Exception keeps any other failure in
								// this copy from escaping the UI runnable.
								viewOrders.clear();
								viewOrders.addAll(orders);
								orderBaseAdapter.notifyDataSetChanged();
							} catch (NullServiceException e) {
								e.printStackTrace();
							} catch (NullActivityException e) {
								e.printStackTrace();
							} catch (Exception e){
								e.printStackTrace();
							}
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
					RadioOrderFragment.this.getMyActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stops the header spinner started by the pull-down gesture or by a
							// tab change.
							mAbPullListView.stopRefresh();
						}
					});
				} catch (NullActivityException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
