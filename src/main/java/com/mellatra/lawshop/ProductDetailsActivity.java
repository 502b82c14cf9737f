/*
 * Shows one legal product's detail page: its price and member price, the selling lawyer's profile,
 * product attributes and recent ratings, with buttons to buy, consult, or open the lawyer's pages.
 * app.isNewVersion() picks one of two paths. The new path fetches a detail URI and stores the
 * returned API links in apis, and later clicks follow them by key through toApi. The old path
 * binds the cached product first, then refreshes the product, lawyer, comments and discount
 * through separate HTTP calls. The DataBind overloads share Price, PriceUnit, vipDiscount, vipd
 * and UserID, so InitDiscount shows whatever the most recent binding left there.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.adapter.CommentAdapter;
import com.mellatra.adapter.ProductAttrAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.ProductColumn;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserOrgUser;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.OrderPayActivity;
import com.mellatra.lawyer.user.BaseActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EProduct;
import com.mellatra.model.EProductColumn;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUserInfo;
import com.mellatra.model.EUserOrgUser;
import com.mellatra.userinfo.LawyerDetailsActivity;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.utils.Power;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for btn_mind and btn_vote, which onCreate registers;
 * the other buttons are wired in ViewHolder.
 */
public class ProductDetailsActivity extends BaseActivity implements OnClickListener {

	private ActionBar actionBar;
	private LoadingDialog loading;
	/**
	 * Product id from the launching intent; it defaults to 0 when the extra is absent and is used
	 * to look up the cached product.
	 */
	private int ProductID;
	/**
	 * Starts as the intent's UserID and is overwritten with the product owner's id by the
	 * bindings, so later clicks target the seller.
	 */
	private int UserID;
	private ProductColumn pc;
	private Product product;
	private Lawyer lawyer;
	private CommentAdapter commentAdapter;
	private Dictionary dictionary;
	private Alert alert;
	private UserInfo userinfo;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ViewHolder holder;
	/**
	 * API links keyed by name, filled from each new-version response in DataBind(Response) and
	 * read by toApi.
	 */
	private Map<String, Api> apis = new HashMap<String, Api>();
	private HttpUtils httpUtils;
	private UserOrgUser userOrgUser;
	/**
	 * Handles the new-version detail request: the loading dialog is shown on start and hidden on
	 * success or failure. Data is bound only for code 200, and JSON errors are printed and
	 * ignored.
	 */
	private ResponseHandler responseHandler = new ResponseHandler() {
		public void onStart() {
			loading.show();
		};

		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			loading.dismiss();
			error.printStackTrace();
		};

		@Override
		public void onSuccess(Response response, String responseBody) {
			loading.dismiss();
			if (response.getCode() == 200) {
				try {
					DataBind(response);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};
		
		@Override
		public void onNext(Next next) {
			// A "getcomment" link (case-insensitive) in the response triggers a separate fetch of
			// the first comment page from the given URI.
			if (next.getRef().equalsIgnoreCase("getcomment"))
				getComment(next.getUri());
		};
	};
	
	/**
	 * Looks up a stored API link by key and hands its URI to GoTo with the handler; an unknown key
	 * does nothing, so the click has no effect until the detail response has supplied that link.
	 */
	private void toApi(String key,ResponseHandler hander){
		Helper.Debug(TAG, "GOTO " + key); 
		if(apis.containsKey(key)){
			GoTo(apis.get(key).getUri(), hander);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before the activity goes away so they are not left attached
		// to a destroyed window.
		if (loading != null&& loading.isShowing())
			loading.dismiss();
		if (alert != null&& alert.isShowing())
			alert.dismiss();
		super.onDestroy();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_product_details);
		pc = ProductColumn.getInstance(this);
		loading = new LoadingDialog(this);
		httpUtils = HttpUtils.getInstance(this);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The home action uses the BackAction from the other BaseActivity package.
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseActivity.BackAction());
		actionBar.setTitle("法律产品");
		userOrgUser = UserOrgUser.getInstance(this);
		Intent intent = getIntent();
		// A serviceType below 1 means none was chosen; checkServiceType then may send the user to
		// pick one.
		serviceType = IntentUtils.getInteger(intent,"serviceType");
		UserID = intent.getIntExtra("UserID", 0);
		ProductID = intent.getIntExtra("ProductID", 0);

		// ViewHolder finds its views in field initializers, so it must be built after
		// setContentView above.
		holder = new ViewHolder();
		userinfo = UserInfo.getInstance(this);
		lawyer = Lawyer.getInstance(this);
		product = Product.getInstance(this);
		dictionary = Dictionary.getInstance(this);
		commentAdapter = new CommentAdapter(this);
		holder.lv_comment.setAdapter(commentAdapter);
		// New path: a single request to the intent's detailUri, handled by responseHandler, which
		// binds everything from the response.
		if (app.isNewVersion()) {
			httpUtils.get("pro_detail", getIntent().getStringExtra("detailUri"),
				null, true, responseHandler);
		} else {
			EProduct pro = product.getItem(ProductID);
			if (pro != null) {
				// A cached product is bound right away only if it needs no service-type choice;
				// otherwise checkServiceType has already started the chooser and finished this
				// activity.
				if (checkServiceType(pro)) {
					DataBind(pro);
					// The remote refresh is posted 100 ms later so the cached data is on screen
					// first; the second DataBind then overwrites it.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							GetRemoteItem(ProductID);
						}
					}, 100L);
				}
			} else {
				GetRemoteItem(ProductID);
			}
			// Organization memberships are loaded 300 ms after start and stored in userOrgUser;
			// nothing on this screen is bound from them here.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getMyOrgs();
				}
			}, 300L);
			getOverflowMenu();
		}
		findViewById(R.id.btn_mind).setOnClickListener(this);
		findViewById(R.id.btn_vote).setOnClickListener(this);
	}

	/**
	 * Fetches page 1 with 5 comments from a URI supplied by the server; the comment section is
	 * revealed only when the adapter ends up with at least one row.
	 */
	private void getComment(String uri){
		RequestParams data = new RequestParams();
		data.put("pagesize", 5);
		data.put("page", 1);
		httpUtils.get("product", uri, data, false, new ResponseHandler(){

			@Override
			public void onSuccess(Response response, String responseBody) {
				if (response.getCode() == 200) {
					commentAdapter.setData(response.getResult());
					commentAdapter.notifyDataSetChanged();
					if (commentAdapter.getCount() > 0)
						holder.ll_comment.setVisibility(View.VISIBLE);
				}
			}
			
		});
	};
	
	
	/**
	 * Binding order matters: apis is merged first so later toApi calls can find links, then the
	 * product is bound and then the nested lawyer object, whose UserID replaces the product's. The
	 * "discount" custom value defaults to "1", which InitDiscount turns into 0.85, and it is saved
	 * to preferences so DataBind(ELawyer) can read it back.
	 */
	private void DataBind(Response response) throws JSONException{
		apis.putAll(response.getApis());
		EProduct model=new EProduct(response.getResult());
		DataBind(model);
		JSONObject json=new JSONObject(response.getResult());
		if(!json.isNull("lawyer")){
			ELawyer law=new ELawyer(json.getJSONObject("lawyer").toString());
			lawyer.Insert(law);
			DataBind(law);
			this.UserID=law.UserID;
		}
		vipDiscount=Float.parseFloat(response.getCustom("discount", "1"));
		this.user_shp.edit().putFloat("myvipDiscount", vipDiscount).commit();
		InitDiscount();
	};
	
	/**
	 * Uses reflection to set the private sHasPermanentMenuKey flag of ViewConfiguration to false,
	 * which makes Android show an overflow menu even on devices with a hardware menu key; any
	 * failure is printed and ignored.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Online status is shown only when the "showonline" value in user_config_v1 equals "true",
	 * ignoring case; any other value, or an empty one, hides the label.
	 */
	private void DataBind(EUserInfo model) {
		if (model != null) {
			String tmp = app.getConfigValue("user_config_v1", "showonline");
			if (!TextUtils.isEmpty(tmp) && tmp.equalsIgnoreCase("true")) {
				if (model.isOnline()) {
					holder.tv_online.setText("[在线]");
					holder.tv_online.setTextColor(getResources().getColor(
							com.mellatra.core.R.color.green));
				} else {
					holder.tv_online.setText("[离线]");
					holder.tv_online.setTextColor(getResources().getColor(
							com.mellatra.core.R.color.gray));
				}
			} else {
				holder.tv_online.setVisibility(View.GONE);
			}
		}
	}     

	/**
	 * True when the lawyer's ActivityTag has bit 4 set; InitDiscount then shows a computed member
	 * price instead of the no-discount notice.
	 */
	private boolean vipd = false;
	/**
	 * Guards against adding the owner's menu action twice, since DataBind(EProduct) can run once
	 * from cache and again after the remote refresh.
	 */
	private boolean menuAdded = false;

	private void DataBind(ELawyer model) {
		if (model != null) {
		     // Bit test: (ActivityTag | 4) equals ActivityTag exactly when bit 4 is set. For
		     // example, 6 | 4 = 6 gives true, while 3 | 4 = 7 gives false.
		     vipd = (model.ActivityTag | 4) == model.ActivityTag;
			holder.tv_nickName.setText(Helper.getLawyerName(model.FullName));
			holder.tv_userid.setText(String.format("(%1$s)",
					userinfo.getUserID(UserID)));
			holder.tv_columns.setText(lawyer.getColumnNames(model.ColumnIds, ""));

			// Same bit test with 2: a tag of 6 or 2 shows the label, and 4 hides it.
			if (((model.ActivityTag | 2)) == model.ActivityTag) {
				holder.tv_inintegeral.setVisibility(View.VISIBLE);
			} else {
				holder.tv_inintegeral.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(model.Description)) {
				holder.ll_law_desc.setVisibility(View.GONE);
			} else {
				holder.tv_law_desc.setText(model.Description);
			}
			if (TextUtils.isEmpty(model.ImportantCase)) {
				holder.ll_law_important_case.setVisibility(View.GONE);
			} else {
				holder.ll_law_important_case.setVisibility(View.VISIBLE);
				holder.tv_law_important_case.setText(model.ImportantCase);
			}
			if (TextUtils.isEmpty(model.ColumnIds)) {
				holder.ll_law_profession.setVisibility(View.GONE);
			} else {
				holder.tv_law_profession.setText(lawyer.getColumnNames(
						model.ColumnIds, ""));
			}
			holder.ll_law_profession.setVisibility(View.GONE);
			// Uses the discount saved by an earlier response, defaulting to 1.0, which
			// InitDiscount treats as 0.85. The call comes after vipd is set so the member price
			// text matches this lawyer's flag.
			vipDiscount = user_shp.getFloat("myvipDiscount", 1.0f);
			InitDiscount();
			DataBind(userinfo.getItem(model.UserID));
		}
	}

	/**
	 * Rebinds from the local product cache; ItemHandler calls it on message 2009.
	 */
	public void reload() {
		Fetch.Debug("EDIT", "重新加载");
		DataBind(product.getItem(ProductID));
	}


	private int serviceType;
	/**
	 * Returns false after starting SelServiceTypeActivity and finishing this screen when the
	 * product has prices, no serviceType came in the intent, and the string derived from
	 * model.serviceType splits on commas into more than one part. With a single part it returns
	 * true, and the product is bound without a type.
	 */
	private boolean checkServiceType(EProduct model) {
		if (!TextUtils.isEmpty(model.prices) && serviceType < 1) {
			if (Power.GetLongRightString(model.serviceType).split(",").length > 1) {
				Intent intent = new Intent(this, SelServiceTypeActivity.class);
				intent.putExtra("productId", model.ProductID);
				intent.putExtra("serviceType", model.serviceType);
				startActivity(intent);
				finish();
				return false;
			}
		}
		return true;
	}

	/**
	 * Binds the product fields and sets Price and PriceUnit for InitDiscount. On the old path it
	 * also starts the lawyer, attribute, comment and discount loads.
	 */
	private void DataBind(EProduct model) {
		if (model != null) {
			String need_consult = app.getConfigValue("user_config_v1","need_consult");
			// With consulting required and Status bit 0x400 set (checked as for ActivityTag),
			// buying stays hidden until a handshake chat message of type 1095 exists for this
			// user, lawyer and product with data type 5. When the setting is off, buying is shown
			// and consulting is hidden.
			if (!TextUtils.isEmpty(need_consult) && need_consult.equalsIgnoreCase("true")) {
				if ((model.Status | 0x400) == model.Status) {
					holder.btn_buy.setVisibility(View.GONE);
					EChatMessage msg = ChatMessage.getInstance(this).getHandshakeItem(
							model.UserID, app.getUserid(), 5, model.ProductID);
					if (msg != null) {
						if (msg.MsgType != 1095) {
							holder.tv_bottom.setText("购买此商品时请先咨询.");
						} else {
							holder.btn_buy.setVisibility(View.VISIBLE);
						}
					} else {
						holder.tv_bottom.setText("");
					}
				} else {
					holder.btn_buy.setVisibility(View.VISIBLE);
				}
			} else {
				holder.btn_buy.setVisibility(View.VISIBLE);
                holder.btn_consult.setVisibility(View.GONE);
			}
			// The extra menu action appears only when the viewer owns the product.
			if(model.UserID==app.getUserID() && !menuAdded){
				actionBar.addAction(new RightMenuAction());
				menuAdded = true;
			}
			holder.tv_title.setText(model.ProductName);
			holder.tv_column.setText(String.format("%1$s人购买",model.OrdersCount));
			holder.tv_column.setVisibility(View.GONE);
			// Looks up a drawable by name, such as "icon_st_12" for ColumnID 12. getIdentifier
			// returns 0 when no such drawable exists, and the icon is then left as laid out.
			int resId = getResources().getIdentifier(
					"icon_st_" + model.ColumnID, "drawable", getPackageName());

			if (resId > 0)
				holder.iv_column.setImageResource(resId);
			// Formats with grouping and two decimals, so 1234.5 becomes "1,234.50".
			DecimalFormat df = new DecimalFormat("###,##0.00");
			holder.tv_serviceType.setVisibility(View.GONE);
			// Three cases. If a serviceType was chosen, Price comes from that type's entry. If
			// minPrice equals maxPrice, Price is the single price. Otherwise a range such as
			// "￥100.00-300.00" is shown and Price is its lowest price, which InitDiscount then
			// uses.
			if (model.serviceType > 0 && !TextUtils.isEmpty(model.prices)) {
				if (serviceType > 0) {
					holder.tv_serviceType.setVisibility(View.VISIBLE);
					holder.tv_serviceType.setText(dictionary.getValue(2, String.valueOf(serviceType)));
					Price = model.getPrice(String.valueOf(serviceType));
					holder.tv_price.setText(String.format("￥%1$s", df.format(Price)));
				} else {
					if (model.minPrice == model.maxPrice) {
						Price = model.Price;
						holder.tv_price.setText(String.format("￥%1$s%2$s",
								df.format(model.Price),TextUtils.isEmpty(model.PriceUnit) ? "" : "/" + model.PriceUnit));
					} else {
						Price = model.minPrice;
						holder.tv_price.setText(String.format("￥%1$s-%2$s",
								df.format(model.minPrice),df.format(model.maxPrice)));
					}
				}
			} else {
				Price = model.Price;
				holder.tv_price.setText(String.format("￥%1$s%2$s",
						df.format(model.Price),TextUtils.isEmpty(model.PriceUnit) ? "" : "/" + model.PriceUnit));
			}
			PriceUnit = model.PriceUnit;
			if (TextUtils.isEmpty(model.Details)) {
				holder.ll_service_info.setVisibility(View.GONE);
			} else {
				holder.ll_service_info.setVisibility(View.VISIBLE);
				holder.tv_details.setText(Html.fromHtml(model.Details));
			}

			actionBar.setTitle(model.ProductName);
			disableAutoScrollToBottom();
			imageLoader.displayImage(Config.getUserFaceUrl(model.UserID),
					holder.iv_face,HeadOptions, imageLoadingListener);

			// From here on, buttons and plugins target the product's owner.
			this.UserID = model.UserID;
			// The follow-up loads run only on the old path; on the new path DataBind(Response) has
			// already supplied the lawyer and discount.
			if (!app.isNewVersion()) {
				ELawyer law = lawyer.getItem(model.UserID);
				if (law != null) {
					DataBind(law);
				}
				getLawyerInfo(model.UserID);
				DataBind(model.ColumnID, model.ProductData);
				GetComment(model.UserID, model.ProductID);
				getDiscount();
			}
		}
	}

	/**
	 * A discount outside the open range 0 to 1 is replaced by 0.85, so a value of 1 or a missing
	 * one still yields 15% off. For example, Price 200 with PriceUnit "hour" and discount 0.85
	 * shows 170.00 per hour.
	 */
	private void InitDiscount() {
		if (vipDiscount >= 1 || vipDiscount <= 0)
			vipDiscount = 0.85f;
		holder.tv_vip_price.setVisibility(View.VISIBLE);

		if (!vipd) {
			holder.tv_vip_price.setText("律师暂未提供会员优惠.");
		} else {
			DecimalFormat df = new DecimalFormat("###,##0.00");
			holder.tv_vip_price.setText(String.format("会员价￥%1$s%2$s",df.format(Price * vipDiscount),TextUtils.isEmpty(PriceUnit) ? "" : "/" + PriceUnit));
		}
	}

	/**
	 * Reads the current user's discount from Client/getBalance. A missing "userdiscount" becomes
	 * 1.0, and therefore 0.85 after InitDiscount. The value is saved to preferences like the
	 * new-path discount.
	 */
	private void getDiscount() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("userid", app.getUserid());
		HttpHelper.doInvoke(Config.getApiUrl() + "Client", "getBalance", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				arg3.printStackTrace();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String res=new String(arg2);
				try {
					JSONObject json=new JSONObject(res);
					vipDiscount=json.isNull("userdiscount")?1.0f:Float.valueOf(json.getString("userdiscount"));
					user_shp.edit().putFloat("myvipDiscount", vipDiscount).commit();


					InitDiscount();
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * PageSize 0, page 1 and Status 4 are converted to request parameters through
	 * HttpHelper.toRequestParams. If that conversion throws, the empty params created above are
	 * sent instead.
	 */
	private void getMyOrgs() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		ERequest request = new ERequest();
		request.UserID = app.getUserID();
		request.PageSize = 0;
		request.CurrentPage = 1;
		request.Status = 4;
		try {
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		HttpHelper.doInvoke(Config.getApiUrl() + "UserOrg", "getitems", true,"", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String res = new String(arg2);
				try {
					JSONObject json = new JSONObject(res);
					// Each row is inserted into the shared UserOrgUser store. A missing "rows"
					// array throws JSONException, which is printed, and nothing more is inserted.
					JSONArray arr = json.getJSONArray("rows");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject j = arr.getJSONObject(i);
						EUserOrgUser u = new EUserOrgUser(j);
						userOrgUser.Insert(u);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * The attribute list appears only when ProductData is non-empty, the product column is known
	 * and its setting has a non-empty Attribute.AttrTitle, and ProductData parses as a JSON
	 * object. The section is hidden explicitly only for empty ProductData; in the other failing
	 * cases it keeps its current visibility.
	 */
	private void DataBind(int ColumnID, String ProductData) {
		if (TextUtils.isEmpty(ProductData)) {
			holder.ll_attrs.setVisibility(View.GONE);
		} else {
			String title = "";
			EProductColumn item = pc.getItem(ColumnID);
			if (item != null) {
				if (item.getSetting() != null) {
					JSONObject set = item.getSetting();
					if (!set.isNull("Attribute")) {
						try {
							JSONObject att = set.getJSONObject("Attribute");
							title = att.isNull("AttrTitle") ? "" : att
									.getString("AttrTitle");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if (!TextUtils.isEmpty(title)) {
					try {
						JSONObject json = new JSONObject(ProductData);
						if (!TextUtils.isEmpty(title)) {
							holder.ll_attrs.setVisibility(View.VISIBLE);
							holder.tv_attr_title.setText(title);
							MyListView lv = (MyListView) findViewById(R.id.lv_attr_items);
							ProductAttrAdapter adapter = new ProductAttrAdapter(
									this);
							adapter.setData(json);
							lv.setAdapter(adapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Requests up to 5 ratings with Status 32 for this lawyer and product from
	 * task/getratingitems; failures are ignored.
	 */
	public void GetComment(int uid, int pid) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("Status", 32);
		params.put("rows", 5);
		params.put("LawyerID", uid);
		params.put("ProductID", pid);

		HttpHelper.doInvoke(Config.getApiUrl() + "task", "getratingitems",
				true, "", params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {

					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						String res = new String(arg2);
						Fetch.Debug(ProductDetailsActivity.this.TAG, res);
						try {
							JSONObject json = new JSONObject(res);
							BindComment(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * The section is revealed only when "rows" is non-empty, but the adapter gets the whole
	 * response either way, even if "rows" is missing.
	 */
	private void BindComment(JSONObject json){
		try {
			if(json.getJSONArray("rows").length()>0){
						holder.ll_comment.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		commentAdapter.setData(json);
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads the user and lawyer records for uid, caches each only when its UserID is positive, and
	 * binds them. The loading dialog is dismissed after parsing, whether or not parsing succeeded.
	 */
	public void getLawyerInfo(int uid) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("userid", uid);
		HttpHelper.invoke("lawyer", "getinfo", true, "",params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String res = new String(arg2);
				try {
					JSONObject json = new JSONObject(res);
					if (json != null) {
						// The user is stored first: the lawyer's binding shows the account number
						// (BUserID) that it reads from the stored user.
						if (!json.isNull("UserInfo")) {
							EUserInfo model = new EUserInfo(json.getJSONObject("UserInfo"));
							if (model != null && model.UserID > 0) {
								userinfo.Insert(model);
								DataBind(model);
							}
						}
						if (!json.isNull("Lawyer")) {
							// The lawyer is bound before the positive-UserID check, so a record
							// without an id is shown but not cached.
							ELawyer model = new ELawyer(json.getJSONObject("Lawyer"));
							DataBind(model);

							if (model != null && model.UserID > 0) {
								lawyer.Insert(model);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loading.dismiss();
			}
		});
	}

	/**
	 * Fetches the product with the viewer's id and rank. The result is cached with the listed
	 * column names, then bound unless checkServiceType redirects to the type chooser. A network
	 * failure shows the connection-error tip.
	 */
	public void GetRemoteItem(int productid) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("productid", productid);
		params.put("userid", app.getUserid());
		params.put("userRank", UserModel.UserRank);
		HttpHelper.invoke("product", "getinfo", true, "", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String res = new String(arg2);
				Fetch.Debug(ProductDetailsActivity.this.TAG, res);
				JSONObject json;
				try {
					json = new JSONObject(res);

					if (json != null) {
						EProduct model = new EProduct(json);
						product.Insert(model,"Price,ColumnID,Kind,ProductName,ProductID,Status,Intro,Details,UserID,prices,minPrice,maxPrice,serviceType");
						if (checkServiceType(model)) {
							DataBind(model);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Keeps the scroll view from jumping to a focused child
	 */
	public void disableAutoScrollToBottom() {
		// FOCUS_BEFORE_DESCENDANTS lets the scroll view take focus ahead of its children. With
		// focus allowed in touch mode it keeps that focus, so a focusable child such as the
		// comment list does not scroll the page down.
		holder.scrollView1
				.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		holder.scrollView1.setFocusable(true);
		holder.scrollView1.setFocusableInTouchMode(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Action-bar button with the "more" icon, added by DataBind(EProduct) when the viewer owns the
	 * product.
	 */
	public class RightMenuAction extends ActionBar.AbstractAction {
		
		public RightMenuAction() {
			super(R.drawable.icon_menu_more);
		}
	
		@Override
		public void performAction(View v) {
		}	
	}
	
	/**
	 * Base price used for the member price. It is set by DataBind(EProduct): the chosen type's
	 * price, the single price, or the lowest price of a range.
	 */
	private float Price = 0.0f;
	/**
	 * Member discount factor, expected strictly between 0 and 1; InitDiscount replaces other
	 * values with 0.85.
	 */
	private float vipDiscount = 0.85f;
	private String PriceUnit;
	
	/**
	 * Looks up every view when constructed, and its constructor wires the buy, consult, face and
	 * shop buttons and the lawyer-info button.
	 */
	class ViewHolder {
		private TextView tv_online = (TextView) findViewById(R.id.tv_online);
		private MyListView lv_comment = (MyListView) findViewById(R.id.lv_comment);
		private Button btn_shop = (Button) findViewById(R.id.btn_shop);
		private Button btn_userinfo = (Button) findViewById(R.id.btn_userinfo);
		private TextView tv_serviceType = (TextView) findViewById(R.id.tv_serviceType);
		private View ll_law_profession = findViewById(R.id.ll_law_profession);
		private View ll_law_important_case = findViewById(R.id.ll_law_important_case);
		private View ll_law_desc = findViewById(R.id.ll_law_desc);
		private TextView tv_law_desc = (TextView) findViewById(R.id.tv_law_desc);
		private TextView tv_law_profession = (TextView) findViewById(R.id.tv_law_profession);
		private TextView tv_law_important_case = (TextView) findViewById(R.id.tv_law_important_case);
		private TextView tv_vip_price = (TextView) findViewById(R.id.tv_vip_price);
		private TextView tv_inintegeral = (TextView) findViewById(R.id.tv_inintegeral);
		private View ll_comment = findViewById(R.id.ll_comment);
		private View ll_service_info = findViewById(R.id.ll_service_info);
		private ImageView iv_face = (ImageView) findViewById(R.id.iv_face);
		private ImageView iv_column = (ImageView) findViewById(R.id.iv_column);
		private TextView tv_nickName = (TextView) findViewById(R.id.tv_nickName);
		private TextView tv_userid = (TextView) findViewById(R.id.tv_userid);
		private TextView tv_columns = (TextView) findViewById(R.id.tv_columns);
		private TextView tv_title = (TextView) findViewById(R.id.tv_title);
		private TextView tv_column = (TextView) findViewById(R.id.tv_column);
		private TextView tv_price = (TextView) findViewById(com.mellatra.core.R.id.tv_price);
		private TextView tv_bottom = (TextView) findViewById(R.id.tv_bottom);
		private TextView tv_details = (TextView) findViewById(R.id.tv_details);
		private ScrollView scrollView1 = (ScrollView) findViewById(com.mellatra.core.R.id.scrollView1);
		private View rl_face = findViewById(R.id.rl_face);
		private Button btn_consult = (Button) findViewById(R.id.btn_consult);
		private Button btn_buy = (Button) findViewById(R.id.btn_buy);
		private View ll_attrs = findViewById(R.id.ll_attrs);
		private TextView tv_attr_title = (TextView) findViewById(R.id.tv_attr_title);

		public ViewHolder() {
			btn_buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guests are sent to LogonActivity with callback 1 instead of buying.
					if (app.getUserID() < 1) {
						Intent _intent = new Intent(getApplication(),LogonActivity.class);
						_intent.putExtra("callback", 1);
						startActivity(_intent);
					} else {
						// The new path first calls the "pro_buy" link and passes its response body
						// on to the payment screen; the old path opens payment directly. Both read
						// the product from the local cache, and the title is built from the
						// lawyer's name text and the product name.
						if(app.isNewVersion()){
							toApi("pro_buy", new ResponseHandler() {
								@Override
								public void onSuccess(Response response,String responseBody) {
									EProduct item = product.getItem(ProductID);
									Intent intent = new Intent(getApplication(),OrderPayActivity.class);
									intent.putExtra("Title",String.format("%1$s - %2$s",holder.tv_nickName.getText().toString(), item.ProductName));
									intent.putExtra("TaskName", item.ProductName);
									intent.putExtra("ProductID", item.ProductID);
									intent.putExtra("PriceUnit", item.PriceUnit);
									intent.putExtra("TypeID",pc.getKind(item.ColumnID));
									intent.putExtra("ShowLawyerArea", false);
									intent.putExtra("ShowColumn", false);
									intent.putExtra("OwnerLawyerID", UserID);
									intent.putExtra("serviceType", serviceType);
									intent.putExtra("responseBody", responseBody);
									startActivity(intent);
								}
							});
						}else{
							EProduct item = product.getItem(ProductID);
							Intent intent = new Intent(getApplication(),OrderPayActivity.class);
							intent.putExtra("Title",String.format("%1$s - %2$s",holder.tv_nickName.getText().toString(), item.ProductName));
							intent.putExtra("TaskName", item.ProductName);
							intent.putExtra("ProductID", item.ProductID);
							intent.putExtra("PriceUnit", item.PriceUnit);
							intent.putExtra("TypeID",pc.getKind(item.ColumnID));
							intent.putExtra("ShowLawyerArea", false);
							intent.putExtra("ShowColumn", false);
							intent.putExtra("OwnerLawyerID", UserID);
							intent.putExtra("serviceType", serviceType);
							startActivity(intent);
						}
					}
				}
			});
			btn_consult.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (app.getUserID() < 1) {
						Intent _intent = new Intent(getApplication(),LogonActivity.class);
						_intent.putExtra("callback", 1);
						startActivity(_intent);
					} else {
						// Consulting needs the product in the local cache; without it the click
						// does nothing. Request code 10601 goes to startActivityForResult, and
						// onActivityResult here only passes the result to the superclass.
						final EProduct item = product.getItem(ProductID);
						if(item!=null){
							if(app.isNewVersion()){
								toApi("pro_consult", new ResponseHandler() {
									@Override
									public void onSuccess(Response response,String responseBody) {
										Intent intent = new Intent(ProductDetailsActivity.this,ConsultDialogActivity.class);
									    intent.putExtra("DestUserID", UserID);
										intent.putExtra("ItemID", ProductID);
										intent.putExtra("DataType", 5);
										intent.putExtra("serviceType", serviceType);
										intent.putExtra("Title", String.format("%1$s - %2$s",item.ProductName,userinfo.getNickName(app.getUserID())));
										startActivityForResult(intent, 10601);
									}
								});
							}else{
								Intent intent = new Intent(ProductDetailsActivity.this,ConsultDialogActivity.class);
								intent.putExtra("DestUserID", UserID);
								intent.putExtra("ItemID", ProductID);
								intent.putExtra("DataType", 5);
								intent.putExtra("serviceType", serviceType);
								intent.putExtra("Title", String.format("%1$s - %2$s",item.ProductName,userinfo.getNickName(app.getUserID())));
								startActivityForResult(intent, 10601);
							}
						}
					}
				}
			});
			// Tapping the face row and tapping the shop button both open DetailsActivity for the
			// owner. On the new path the URI returned by the "personal_lawyerinfo_shop" link is
			// passed as detailUri.
			rl_face.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(app.isNewVersion()){
						toApi("personal_lawyerinfo_shop", new ResponseHandler(){
							@Override
							public void onSuccess(Response response, String responseBody, String uri) {
								Intent intent = new Intent(ProductDetailsActivity.this,DetailsActivity.class);
								intent.putExtra("UserID", UserID);
								intent.putExtra("detailUri", uri);
								startActivity(intent);
							};
						});
					}else{
						Intent intent = new Intent(ProductDetailsActivity.this,DetailsActivity.class);
						intent.putExtra("UserID", UserID);
						startActivity(intent);
					}
				}
			});
			iv_face.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(app.isNewVersion()){
						toApi("personal_lawyerinfo_space", new ResponseHandler() {
							@Override
							public void onSuccess(Response response, String responseBody) {
								// The int UserID goes through a string to become the long that
								// showLawyer takes.
								entryUtils.showLawyer(Long.parseLong(String.valueOf(UserID)));
							}
						});
					}else{
						entryUtils.showLawyer(Long.parseLong(String.valueOf(UserID)));
					}
				}
			});
			btn_shop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(app.isNewVersion()){
						toApi("personal_lawyerinfo_shop", new ResponseHandler(){
							@Override
							public void onSuccess(Response response, String responseBody, String uri) {
								Intent intent = new Intent(ProductDetailsActivity.this,DetailsActivity.class);
								intent.putExtra("UserID", UserID);
								intent.putExtra("detailUri", uri);
								startActivity(intent);
							}; 
						});
					}else{
						Intent intent = new Intent(ProductDetailsActivity.this,DetailsActivity.class);
						intent.putExtra("UserID", UserID);
						startActivity(intent);
					}
				}
			});

			btn_userinfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On the new path the lawyer's base info comes from the
					// "personal_lawyerinfo_base" link and is passed to LawyerDetailsActivity as
					// responseBody. The old path opens the lawyer entry instead.
					if(app.isNewVersion()){
						toApi("personal_lawyerinfo_base", new ResponseHandler() {
							@Override
							public void onSuccess(Response response, String responseBody) {
								Intent intent=new Intent(ProductDetailsActivity.this,LawyerDetailsActivity.class);
								intent.putExtra("UserID", UserID);
								intent.putExtra("responseBody", responseBody);
								startActivity(intent);
							}
						});
					}else{
						entryUtils.showLawyer(Long.parseLong(String.valueOf(UserID)));
					}
				}
			});
		}
	}
	
	/**
	 * Holds the activity through a WeakReference so a queued message does not keep a finished
	 * activity in memory; the bundle's "Method" value selects the action.
	 */
	static class ItemHandler extends Handler {
		WeakReference<ProductDetailsActivity> mActivity;

		ItemHandler(ProductDetailsActivity activity) {
			mActivity = new WeakReference<ProductDetailsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData() != null) {
				int Method = msg.getData().getInt("Method");
				switch (Method) {
				case 2005:
					// On message 2005 the page closes when the message's ProductID differs from
					// the one shown.
					if (msg.getData().getInt("ProductID") != mActivity.get().ProductID)
						mActivity.get().finish();
					break;
					case 2009:
						mActivity.get().reload();
						break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_vote:
			// Both plugin buttons send guests to login with callback 1; this check uses
			// app.getUserid().
			if (app.getUserid() < 1) {
				Bundle data = new Bundle();
				data.putInt("callback", 1);
				app.RunActivity("com.mellatra.lawyer.LogonActivity", data);// 登录
			} else {
				Bundle data = new Bundle();
				// The vote list plugin gets the activity API entry, the avatar base URI, and the
				// owner's id as its keyword.
				data.putString("entry",
						Config.getApiUrl()+"activity"+ "?method=getcurrent");
				data.putString("avatarUri", com.mellatra.core.Config.getAvatarUri());
				data.putString("keyword", String.valueOf(UserID));
				app.RunPlugins("com.mellatra.plugin.activity",
						"com.mellatra.plugin.activity.VoteListActivity", data);
			}
			break;
		case R.id.btn_mind:
			if (app.getUserid() < 1) {
				Bundle data = new Bundle();
				data.putInt("callback", 1);
				app.RunActivity("com.mellatra.lawyer.LogonActivity", data);// 登录
			} else {
				Bundle data = new Bundle();
				// The gift plugin gets the owner's avatar URL, id and the displayed lawyer name,
				// read from tv_nickName as currently shown.
				data.putString("avatarUri",Config.getUserFaceUrl(UserID));
				data.putLong("userid", UserID);
				data.putString("realname", holder.tv_nickName.getText().toString());
				app.RunPlugins("com.mellatra.plugin.lawyer","com.mellatra.plugin.lawyer.GiftMoneyActivity", data);
			}
			break;
		}
	}
}
