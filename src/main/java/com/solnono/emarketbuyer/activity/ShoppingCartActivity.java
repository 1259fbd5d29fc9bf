/*
 * Shows the signed-in buyer's cart as an expandable list, with one group per shop and that shop's
 * items as children. Pages of ten are loaded from the server as the list scrolls. The parent list
 * and the child map keyed by shop name are the shared state: the adapter reads them, the load
 * callback appends to them, and the quantity and clear callbacks change them only after the server
 * reports success. Ticking items or whole shops keeps a per-shop ticked count and a ticked total
 * in cents. Checkout first confirms a default delivery address, then hands the ticked cart ids of
 * a single shop to the order screen.
 */
package com.solnono.emarketbuyer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshExpandableListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.AddressEntity;
import com.solnono.emarketbuyer.entity.CartEntity;
import com.solnono.emarketbuyer.entity.Datas;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the title fragment's listener: the left icon closes the screen and the right icon asks
 * to clear the cart. Every server call here follows one pattern. It sends the time in seconds plus
 * the token and phone number, shows the spinner before the call and hides it in both callbacks. A
 * result of -2 opens login, 1 means success, and anything else shows the server message.
 */
public class ShoppingCartActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener{
	/**
	 * One holder per shop group, in display order; the adapter's group positions index this list.
	 */
	private LinkedList<ShopCartParentHolder> parent = new LinkedList<ShopCartParentHolder>();
	/**
	 * Items per shop, keyed by shop name. Every name in parent has an entry here: the two are
	 * added together on load and removed together when a shop's last item goes, and
	 * getChildrenCount and getGroupView rely on that.
	 */
	private HashMap<String,List<ShopCartHolder>> child = new HashMap<String,List<ShopCartHolder>>();
	private ExpandableListView mExpandableListView;
	private PullToRefreshExpandableListView mPullExpandableListView;
	private MyAdapter mAdapter;
	private TextView title;
	private ImageView iv;
	private TextView total;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private buyerTitleFragment mFragment1;
	/**
	 * Next page to request. It is incremented after each successful load, even an empty one, and
	 * reset to 1 when the cart is cleared.
	 */
	private int pageindex = 1;
	private static final int pageSize = 10;
	/**
	 * Set from the size of the last page. A full page of pageSize items means more may follow, so
	 * 10 items keeps loading on while 7 stops it.
	 */
	private boolean hasMoreData = true;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		FragmentManager fm = getSupportFragmentManager();
		// Reuses the fragment already in the container after a recreation instead of adding a
		// second one.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.cart_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.cart_activity_fragment_title, mFragment1)
					.commit();
		}
		// The listener is set on the fragment object directly, so it holds whether or not the add
		// transaction has run yet.
		mFragment1.listener = this;
		title=(TextView)findViewById(R.id.fragment_title_tv02);
		title.setText("购物车");
		iv=(ImageView)findViewById(R.id.fragment_title_iv02);
		// The title's right icon becomes a delete icon, and tapping it opens the clear-cart
		// dialog.
		iv.setImageDrawable(getResources().getDrawable(R.drawable.nav_btn_delete));
		total = (TextView)findViewById(R.id.pro_sum_all_tv);
		mPullExpandableListView=(PullToRefreshExpandableListView)findViewById(R.id.cart_list01);
		// More data is loaded by scrolling to the end rather than by pulling up.
		mPullExpandableListView.setPullLoadEnabled(false);
		mPullExpandableListView.setScrollLoadEnabled(true);
		
		mAdapter = new MyAdapter();
		mExpandableListView = mPullExpandableListView.getRefreshableView();
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setGroupIndicator(null);
		
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so tapping a shop header neither collapses
				// nor expands the group.
				return true;
			}
		});
		
		mPullExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				// Pulling down only completes the widget states and updates the timestamp. It does
				// not refetch, so the list changes only through page loads and local edits.
				mPullExpandableListView.onPullDownRefreshComplete();	
				mPullExpandableListView.onPullUpRefreshComplete();
				mPullExpandableListView.setHasMoreData(hasMoreData);
				setLastUpdateTime();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				// Each load at the end of the list appends the next page to the existing groups.
				executeGetCartList();
			}
		});
		// Set last update time
		setLastUpdateTime();
		// Asks the widget to start loading when the screen opens, so the first page is requested.
		mPullExpandableListView.doPullLoading(true, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		ShoppingCartActivity.this.finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {	
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		dialog();
	}
	
	private void dialog() {
		// The custom layout is set on the window after show(), once the dialog has built its own
		// content, so it replaces the default alert body.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		
		window.setContentView(R.layout.talk);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes at once; the cart itself empties only when the clear request
				// succeeds.
				executeClearCart();
				dlg.cancel();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancle);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullExpandableListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label; callers here always pass the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	
	public void settleAccount(View v){
		// The button stays disabled until the address check answers, so repeated taps can't start
		// several checks. Both callbacks enable it again.
		v.setClickable(false);
		executeGetDefaultDelivery(v);
	}
	
	public void executeGetCartList() {
		String method = "Cart_getCartList.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(ShoppingCartActivity.this,
				"config");
		// para1 carries the current time in seconds. The token and phone number come from the
		// "config" store and default to empty strings.
		map.put("para1", "" + System.currentTimeMillis() / 1000);
		map.put("token", keeper.get("token", ""));
		map.put("phone_no", keeper.get("phone_no", ""));
		map.put("pageindex", "" + pageindex);
		map.put("pagesize", "" + pageSize);
		CommonHttp http = new CommonHttp(ShoppingCartActivity.this, method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse o) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						// -2 means the session is not valid: the list's loading state is ended and
						// the login screen opened.
						if(o.result==-2){
							mPullExpandableListView.onPullUpRefreshComplete();
							Toast.makeText(ShoppingCartActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(ShoppingCartActivity.this,LoginActivity.class);
							startActivity(intent);
						}else if(o.result==1){
							Gson gson = new Gson();
							ArrayList<CartEntity> entityList = gson.fromJson(
									o.data,
									new TypeToken<ArrayList<CartEntity>>() {
									}.getType());
							// Example: with pageSize 10, 10 shops returned leaves hasMoreData
							// true, while 4 returned sets it false.
							if(entityList.size() != 0){
								if(entityList.size() == pageSize){
								hasMoreData = true;
								}else{
									hasMoreData = false;
								}
								for (CartEntity i : entityList) {
									parent.add(new ShopCartParentHolder(i.shop_name,0,0));
									LinkedList<ShopCartHolder> tmp = 
											new LinkedList<ShopCartHolder>();
									for (Datas j : i.datas) {
										// An empty price becomes "0" so Float.parseFloat does not
										// throw on it.
										if(j.price.equals("")){
											j.price="0";
										}
										// Prices are kept as whole cents: "12.5" parses to 12.5f,
										// and times 100 rounds to 1250. Only the first image's
										// thumbnail is used, so each item is expected to carry at
										// least one image entry. Quantity must be an integer
										// string.
										tmp.add(new ShopCartHolder(j.comments.trim(),
												Math.round(Float.parseFloat(j.price)*100),
												false,
												Integer.parseInt(j.quantity),
												j.img_url.get(0).thumb_url,
												j.cart_id
												));
									}
									// The shop name is the key that links this list to the group
									// just added to parent.
									child.put(i.shop_name,tmp);
								}
							}else{
								hasMoreData = false;
							}
							pageindex++;
							// Groups can't be toggled by clicks, so every group, old and new, is
							// expanded here after each load.
							for (int i = 0; i < parent.size(); ++i) {
								mExpandableListView.expandGroup(i);
							}		
							mAdapter.notifyDataSetChanged();
							// Both loading states are completed, and the more-data flag is passed
							// on so the footer stops offering to load after a short page.
							mPullExpandableListView.onPullDownRefreshComplete();	
							mPullExpandableListView.onPullUpRefreshComplete();
							mPullExpandableListView.setHasMoreData(hasMoreData);
							setLastUpdateTime();
						}else{
							mPullExpandableListView.onPullUpRefreshComplete();
							Toast.makeText(ShoppingCartActivity.this, o.message, Toast.LENGTH_SHORT)
								.show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						mPullExpandableListView.onPullUpRefreshComplete();
						Toast.makeText(ShoppingCartActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		// The spinner is shown before the request, and every callback path hides it again.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}
	
	public void executeClearCart(){
		String method = "Cart_clearCart.action";
		HashMap<String,String> map = new HashMap<String,String>();
		DataKeeper keeper = new DataKeeper(ShoppingCartActivity.this, "config");
		map.put("para1", ""+System.currentTimeMillis()/1000);
		map.put("token", keeper.get("token",""));
		map.put("phone_no", keeper.get("phone_no",""));
		CommonHttp http = new CommonHttp(ShoppingCartActivity.this,method,new CommonHttp.CommonHttpListener(){
			@Override
			public void commonHttpSuccess(MyJsonResponse o) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if(o.result==-2){
					Toast.makeText(ShoppingCartActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(ShoppingCartActivity.this,LoginActivity.class);
					startActivity(intent);
				}else if(o.result==1){
					//成功后直接清空本地数据
					Toast.makeText(ShoppingCartActivity.this, "成功清空购物车", Toast.LENGTH_SHORT).show();
					// The local lists are emptied only after the server reports success, so a
					// failed clear leaves the list as it was. Paging starts again at page 1.
					parent.clear();
					child.clear();
					pageindex = 1;
					// The footer total is reset here because, with no child rows left, nothing
					// else would overwrite it.
					total.setText("￥0.0");
					mAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(ShoppingCartActivity.this, o.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(ShoppingCartActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}
	
	private void executeModQuantity(final ShopCartHolder holder,final boolean isAdd,
			final ShopCartParentHolder parenttmp,final Button add,final Button reduce){
		String method = "Cart_modQuantity.action";
		HashMap<String,String> map = new HashMap<String,String>();
		DataKeeper keeper = new DataKeeper(ShoppingCartActivity.this, "config");
		map.put("para1", ""+System.currentTimeMillis()/1000);
		map.put("token", keeper.get("token",""));
		map.put("phone_no", keeper.get("phone_no",""));
		map.put("cart_id", holder.cart_id);
		// The new quantity is sent to the server, but holder.count changes only in the success
		// callback, so a failed call leaves the local count as it was.
		int quantity;
		if(isAdd){
			quantity = holder.count + 1;
		}else{
			quantity = holder.count - 1;
		}
		map.put("quantity", ""+quantity);
		CommonHttp http = new CommonHttp(ShoppingCartActivity.this,method,new CommonHttp.CommonHttpListener(){
			@Override
			public void commonHttpSuccess(MyJsonResponse o) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if(o.result==-2){
					Toast.makeText(ShoppingCartActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(ShoppingCartActivity.this,LoginActivity.class);
					startActivity(intent);
				}else if(o.result==1){
					// sum holds value*count of the ticked items, so one more unit adds one unit
					// price. With value 1250 and count 2 the sum is 2500; after an add it becomes
					// 3750.
					if(isAdd){
						holder.count++;
						if(holder.isChecked){
							parenttmp.sum += holder.value;
						}
					}else{
						holder.count--;
						// At zero the item leaves the list. A ticked item also leaves
						// childChecked, so the shop's all-ticked test compares against the shorter
						// list.
						if(holder.count==0){
							if(holder.isChecked){
								parenttmp.sum -= holder.value;
								parenttmp.childChecked--;
							}
							child.get(parenttmp.name).remove(holder);
							// A shop with no items left is removed from both parent and child to
							// keep the two matched.
							if(child.get(parenttmp.name).size() == 0){
								parent.remove(parenttmp);	
								child.remove(parenttmp.name);
							}
						}else{
							if(holder.isChecked){
								parenttmp.sum -= holder.value;
							}
						}
					}		
				}else{
					Toast.makeText(ShoppingCartActivity.this,o.message, Toast.LENGTH_SHORT).show();
				}
				// The buttons disabled on click are enabled again whatever the result, including
				// the login case.
				add.setClickable(true);
				reduce.setClickable(true);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(ShoppingCartActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				// On failure nothing was changed locally, so no redraw is needed.
				add.setClickable(true);
				reduce.setClickable(true);
			}});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}
	
	/**
	 * Adapter over parent and child: a group position indexes parent, and a child position indexes
	 * that shop's list.
	 */
	class MyAdapter extends BaseExpandableListAdapter {
		
		@Override
		public int getGroupCount() {
			return parent.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Looks up the list by shop name, relying on child having an entry for every group.
			return child.get(parent.get(groupPosition).name).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return parent.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(parent.get(groupPosition).name).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group rows reuse convertView. The click listener is set again on each bind so that
			// it points at the current shop.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater)
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = mInflater.inflate(R.layout.activity_cart_item,null);	
			}
			final ShopCartParentHolder tmp = ShoppingCartActivity.this.parent.get(groupPosition);
			final List<ShopCartHolder> list = child.get(tmp.name);
			TextView tv = (TextView)convertView.findViewById(R.id.pro_shop_name);
			tv.setText(tmp.name);
			
			Button gb = (Button)convertView.findViewById(R.id.pro_select_shop);
			// The shop button shows as ticked only when every item of the shop is ticked.
			if(tmp.childChecked == list.size()){
				gb.setBackgroundResource(R.drawable.btn_choose_pre);
			}else{
				gb.setBackgroundResource(R.drawable.btn_choose_before);
			}
			gb.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {							
					// When not every item is ticked, a tap ticks them all and adds value*count
					// only for those that were unticked, so nothing is counted twice. Example:
					// 1250×2 already ticked plus 300×3 unticked turns sum 2500 into 3400. When all
					// are ticked, a tap clears every tick and sets sum to zero.
					if(tmp.childChecked!= list.size()){							
						tmp.childChecked=list.size();
						for(ShopCartHolder i:list){
							if(!i.isChecked){
								tmp.sum+=i.value*i.count;
							}		
							i.isChecked=true;
						}		
						((Button)v).setBackgroundResource(R.drawable.btn_choose_pre);	
					}else{
						tmp.childChecked=0;
						for(ShopCartHolder i:list){
							i.isChecked=false;
						}		
						((Button)v).setBackgroundResource(R.drawable.btn_choose_before);
						tmp.sum=0;
					}
					// Redraws so the item ticks and the sum row reflect the change.
					mAdapter.notifyDataSetChanged();
				}	
			});	
			return convertView;			
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			final ShopCartParentHolder p = ShoppingCartActivity.this.parent.get(groupPosition);
			List<ShopCartHolder> list = child.get(p.name);
			final ShopCartHolder holder = list.get(childPosition);
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			TextView tvSum;
			View view;
			// Child rows are inflated fresh each time; convertView is not used. A shop's last item
			// uses a layout with a sum row that shows p.sum converted from cents, so 3400 appears
			// as ￥34.0.
			if(list.size()!=childPosition+1){
				view = inflater.inflate(R.layout.activity_cart_item_item,null);
			}else{
				view = inflater.inflate(R.layout.activity_cart_sum_item,null);	
				tvSum =(TextView) view.findViewById(R.id.price_sum);		
				tvSum.setText("￥"+(float)(p.sum/100.0));	
				// The bottom total is written whenever a shop's last row is drawn, so it shows the
				// sum of the shop drawn most recently.
				total.setText("￥"+(float)(p.sum/100.0));
			}
				
			final TextView tvInfo = (TextView) view.findViewById(R.id.pro_info);
			tvInfo.setText(holder.info);
				
			TextView tvPrice =(TextView) view.findViewById(R.id.pro_shopPrice);
			tvPrice.setText("￥"+(float)(holder.value/100.0));
				
			final Button btnAdd =(Button) view.findViewById(R.id.add_btn);
			final Button btnReduce = (Button) view.findViewById(R.id.pro_reduce); 		
			TextView tv01 = (TextView) view.findViewById(R.id.pro_count);	
			tv01.setText(""+holder.count);
				
			ImageView image = (ImageView) view.findViewById(R.id.pro_image);	
			imageLoaderUtil.displayImage(holder.img_url, image);	

			btnAdd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Both buttons stay disabled until the server answers, so taps can't stack
					// several changes on the same starting count.
					btnAdd.setClickable(false);
					btnReduce.setClickable(false);
					executeModQuantity(holder,true,p,btnAdd,btnReduce);
				}	
			});	
			btnReduce.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					btnAdd.setClickable(false);
					btnReduce.setClickable(false);
					executeModQuantity(holder,false,p,btnAdd,btnReduce);
				}	
			});	
			Button btnChild = (Button)view.findViewById(R.id.pro_button);
			if(holder.isChecked){
				btnChild.setBackgroundResource(R.drawable.btn_choose_pre);
			}else{
				btnChild.setBackgroundResource(R.drawable.btn_choose_before);
			}
			btnChild.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Ticking adds count*value to the shop's sum and raises childChecked, and
					// unticking reverses both. This keeps sum equal to the total of the ticked
					// items.
					if(!holder.isChecked){
						((Button)v).setBackgroundResource(R.drawable.btn_choose_pre);
						holder.isChecked=true;
						p.sum+= holder.count*holder.value;
						p.childChecked++;
					}else{
						((Button)v).setBackgroundResource(R.drawable.btn_choose_before);
						holder.isChecked=false;
						p.sum-= holder.count*holder.value;
						p.childChecked--;
					}	
					mAdapter.notifyDataSetChanged();
				}	
			});
			
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition,int childPosition) {
			return true;
		}
	}
	
	/**
	 * Per-shop state: childChecked counts the ticked items and sum is their value*count total in
	 * cents. Both start at 0 on load.
	 */
	class ShopCartParentHolder{
		public String name;
		public int childChecked;
		public int sum;
		public ShopCartParentHolder(String name,int childChecked,int sum){
			this.name=name;
			this.childChecked=childChecked;
			this.sum=sum;
		}
	}
	
	/**
	 * One cart line: value is the unit price in cents, count is the quantity, and cart_id
	 * identifies the line in server calls. Items start unticked when loaded.
	 */
	class ShopCartHolder{
		public String info;
		public int value;
		public boolean  isChecked;
		public int count;
		public String img_url;
		public String cart_id;
		public ShopCartHolder(String info,int value,boolean isChecked,int count,String url,String cart_id){
			this.info=info;
			this.value=value;
			this.isChecked=isChecked;
			this.count=count;
			this.img_url=url;
			this.cart_id=cart_id;
		}
	}	
	
	/**
	 * Confirms that a default delivery address exists before checkout, then collects the ticked
	 * cart ids. v is the tapped button, enabled again in both callbacks.
	 */
	private void executeGetDefaultDelivery(final View v) {
		String method = "User_getDefaultDelivery.action";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", "" + System.currentTimeMillis() / 1000);
		map.put("token", getKeeperVal("token"));
		map.put("phone_no", getKeeperVal("phone_no"));
		CommonHttp http = new CommonHttp(this, method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse o) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						v.setClickable(true);
						if (o.result == -2) {
							Toast.makeText(ShoppingCartActivity.this,
									"请先登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(ShoppingCartActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else if (o.result == 1) {
							Gson gson = new Gson();
							ArrayList<AddressEntity> entityList = gson
									.fromJson(
											o.data,
											new TypeToken<ArrayList<AddressEntity>>() {
											}.getType());
							// With no address, the address screen opens instead and the ticks are
							// kept.
							if (entityList.size() != 0) {
								StringBuilder sb = new StringBuilder();
								boolean isMore = false;
								String prefix = "";
								// Walks the shops in order, building a comma-separated list of
								// ticked ids. Once a shop has added ids, isMore stays true, and a
								// ticked item in any later shop stops checkout with a one-shop
								// message. Example: shop A ticks ids 11 and 12, giving "11,12"; a
								// tick in shop B then returns early.
								for(ShopCartParentHolder i : parent){
									for(ShopCartHolder j : child.get(i.name)){
										if(j.isChecked){
											if(isMore){
											Toast.makeText(ShoppingCartActivity.this, 
													"请选择单一店铺生成订单", Toast.LENGTH_SHORT).show();
											return;
											}
											sb.append(prefix);
											prefix = ",";
											sb.append(j.cart_id);	
										}
									}
									if(sb.length() != 0){
										isMore = true;
									}
								}
								// Nothing ticked means there is nothing to order.
								if(sb.length()==0){
									Toast.makeText(ShoppingCartActivity.this, 
											"请选择需要购买的商品", Toast.LENGTH_SHORT).show();
									return;
								}
								// The id list goes to the order screen as the "order" extra, and
								// this screen closes.
								Intent intent = new Intent();
								intent.putExtra("order",sb.toString());
								intent.setClass(ShoppingCartActivity.this,FirmOrderActivity.class);
								startActivity(intent);
								finish();
							} else {
								Intent intent = new Intent();
								intent.setClass(ShoppingCartActivity.this,AddressActivity.class);
								startActivity(intent);
								Toast.makeText(ShoppingCartActivity.this,
										"请选择或添加收货地址", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(ShoppingCartActivity.this, o.message,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						v.setClickable(true);
						Toast.makeText(ShoppingCartActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}
	
}
