/*
 * Lets a logged-in user fill in and submit a consultation order. The user and lawyer are taken
 * from the launching intent, and the draft fields are restored from the "Task" preferences. The
 * form runs on two pages, AddFragment and PayFragment, which share the ETaskInfo model through
 * getModel. initEntry posts to the entry URL to load pricing into result and mark the activity
 * inited. Picker screens return values through onActivityResult, which copies them into the model
 * and refreshes AddFragment. doMakeTask validates the model with checkData, posts it with method
 * doMake, stores the created task locally, and then hands off to the caller's handler or to
 * CallDetails.
 */
package com.mellatra.lawyer.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.umeng.socialize.utils.Log;
import com.mellatra.Config;
import com.mellatra.bll.Task;
import com.mellatra.core.domain.Item;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.lawyer.BaseFragmentActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.EUserInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 下订单
 */
public class AddActivity extends BaseFragmentActivity {
	private String tag = AddActivity.class.getSimpleName();
	/**
	 * Used as the URL that initEntry posts to.
	 */
	private String entry;// 呼叫入口
	public SharedPreferences task_sp;
	/**
	 * Null until initEntry gets a parseable response.
	 */
	private Result result;
	private ETaskInfo model;
	/**
	 * When set, these are merged into the doMake request after the model's own fields.
	 */
	private RequestParams params;// 欲发送参数

	private Task task;
	private AddFragment addFragment;
	/**
	 * Set true only after an entry response with Code 200.
	 */
	private boolean inited;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		entry = intent.getStringExtra("entry");
		model = new ETaskInfo();
		// 0 means no lawyer was named, and then FullName is left empty.
		model.OwnerLawyerID=intent.getIntExtra("OwnerLawyerID", 0);
		if(model.OwnerLawyerID>0){
			model.FullName=intent.getStringExtra("realName");
		}else{
			model.FullName ="";
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_apply);
		task_sp = getSharedPreferences("Task", Context.MODE_PRIVATE);
		model.UserID = app.getUserID();
		// The ColumnID read here is overwritten by loadTemp below, which falls back to 0 when no
		// draft was saved.
		model.ProductID = IntentUtils.getInteger(intent, "ProductID");
		model.TaskType = IntentUtils.getInteger(intent, "TypeID");
		model.ColumnID = IntentUtils.getInteger(intent, "ColumnID");
		model.orderType = IntentUtils.getInteger(intent, "orderType");
		// A UserID below 1 counts as not logged in.
		if (model.UserID < 1) {
			// 如果没登录，首先跳去登录界面
			Intent _intent = new Intent(this, LogonActivity.class);
			_intent.putExtra("callback", 1);
			startActivity(_intent);
			finish();
		} else {
			task = Task.getInstance(this);
			setTitle(intent.getStringExtra("Title"));
			// The draft is loaded before page 0 is shown, so the form starts with the saved
			// values.
			loadTemp();
			SwitchPage(0);
			initEntry();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatInterface.onResume(this, "下订单");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatInterface.onPause();
	}

	/**
	 * 返回并有数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(tag, "onActivityResult");
		Log.d(tag, "requestCode=" + requestCode);
		// A null data, as when a picker returns nothing, leaves the model unchanged; otherwise
		// AddFragment.init redisplays the new values.
		switch (requestCode) {
		case 3945:
			if (data != null) {
				model.TelephoneAttach = data.getStringExtra("StrValue");
				addFragment.init();
			}
			break;
		case 4003:
			// 返回地区信息
			if (data != null) {
				model.CompanyRegionName = data.getStringExtra("Name");
				model.PushRegionID = data.getIntExtra("RegionID", 0);
				addFragment.init();
			} else {
				Log.e(tag, "data is null");
			}
			break;
		case 4007:
			// 返回问题类型
			if (data != null) {
				model.ColumnID = data.getIntExtra("ColumnID", 0);
				model.ColumnName = data.getStringExtra("ColumnName");
				addFragment.init();
			} else {
				Log.e(tag, "data is null");
			}
			break;
		case 4011:
			if (data != null) {
				model.FullName = data.getStringExtra("realName");
				model.OwnerLawyerID = data.getIntExtra("OwnerLawyerID",0);
				addFragment.init();
			}
			break;
		case 10901:
			// 充值成功后，重新加载余额
			Log.d(tag, "充值成功");
			// Requests the entry data again so the shown balance and price are refreshed.
			initEntry();
			break;
		}
	}

	/**
	 * 请求入口数据
	 */
	private void initEntry() {
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("orderType", model.orderType);
		data.put("ownerLawyerID", model.OwnerLawyerID);
		// The same lawyer id is sent under both keys.
		data.put("LawyerID", model.OwnerLawyerID);
		GoTo(new Api("post", entry), data, new ResponseHandler() {
			@Override
			public void onCancel() {
				// A cancelled entry request closes the activity.
				finish();
			}

			@Override
			public void onSuccess(Response res, String resultString) {
				Log.d(tag, resultString);
				try {
					result = JsonUtils.fromJson(resultString, Result.class);
					if (result.Code == 200) {
						setInited(true);
						// The price is taken only when no free consultations remain: a balance of
						// 2 keeps model.Price, while 0 sets it to result.price.
						if (result.freeOrderBanlance < 1) {
							model.Price = result.price;
						}
						
						addFragment.init();
					} else {
						showMessage(result.Message);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("连接网络失败，请稍候再试.");
					finish();
				}
			}
		});
	}

	/**
	 * 保存到临时数据
	 */
	public void saveTemp() {
		// commit writes synchronously, so the draft is on disk once this returns.
		task_sp.edit()
				.putString("Descriptions", model.Descriptions)
				// 问题类型
				.putString("ColumnName", model.ColumnName)
				.putInt("ColumnID", model.ColumnID)
				// 地区
				.putInt("PushRegionID", model.PushRegionID)
				.putString("CompanyRegionName", model.CompanyRegionName)
				.putString("TelephoneAttach", model.TelephoneAttach).commit();// 保存一次

	}

	/**
	 * 加载临时数据
	 */
	public void loadTemp() {
		// Missing keys give 0 for ids and "" for text.
		model.PushRegionID = task_sp.getInt("PushRegionID", 0);
		// 描述
		model.Descriptions = task_sp.getString("Descriptions", "");
		model.ColumnID = task_sp.getInt("ColumnID", 0);
		model.CompanyRegionName = task_sp.getString("CompanyRegionName", "");
		model.ColumnName = task_sp.getString("ColumnName", "");
		model.TelephoneAttach = task_sp.getString("TelephoneAttach", "");
		// The cell phone from the local user info is the fallback; if that lookup throws, the
		// exception is printed and TelephoneAttach stays empty.
		if (TextUtils.isEmpty(model.TelephoneAttach)) {
			try {
				model.TelephoneAttach = userinfo
						.getItem(app.getUserID()).CellPhone;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class EProduct {
		private int id;
		private String productName;
		private float price;
		private boolean selected;
		private String intro;
		private String picUrl;
		private int status;
		private int activityId;
		private String setting;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public float getPrice() {
			return price;
		}

		public void setPrice(float price) {
			this.price = price;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getIntro() {
			return intro;
		}

		public void setIntro(String intro) {
			this.intro = intro;
		}

		public String getSetting() {
			return setting;
		}

		public void setSetting(String setting) {
			this.setting = setting;
		}
		

	}

	@SuppressWarnings("unused")
	public class Result {
		private int Code;
		private String Message;
		private float price;
		private int freeOrderBanlance;// 剩余免费咨询次数
		private String attachtips;
		private String vipurl;
		private String viptips;
		private String tips;
		private List<Price> prices;
		private List<EProduct> activityproducts;
		private List<Item> privileges;

		public int getCode() {
			return Code;
		}

		public float getPrice() {
			return price;
		}

		public int getFreeOrderBanlance() {
			return freeOrderBanlance;
		}

		public List<Item> getPrivileges() {
			return privileges;
		}

		public void setPrivileges(List<Item> privileges) {
			this.privileges = privileges;
		}

		public String getTips() {
			return tips;
		}

		public void setTips(String tips) {
			this.tips = tips;
		}

		public List<EProduct> getActivityproducts() {
			return activityproducts;
		}

		public void setActivityproducts(List<EProduct> activityproducts) {
			this.activityproducts = activityproducts;
		}

		/**
		 * A new list is built on each call by converting every Price through toItem.
		 */
		public List<Item> getPrices() {

			List<Item> data = new ArrayList<Item>();
			for (Price p : prices) {
				data.add(p.toItem());
			}
			return data;
		}

		public void setPrices(List<Price> prices) {
			this.prices = prices;
		}

		public String getViptips() {
			return viptips;
		}

		public void setViptips(String viptips) {
			this.viptips = viptips;
		}

		public String getVipurl() {
			return vipurl;
		}

		public void setVipurl(String vipurl) {
			this.vipurl = vipurl;
		}

		public String getAttachtips() {
			return attachtips;
		}

		public void setAttachtips(String attachtips) {
			this.attachtips = attachtips;
		}
	}

	@SuppressWarnings("unused")
	public class Price {
		public int typeid;
		public String title;
		public String tips;
		public boolean selected;
		public int balance;
		public int PaymentType;
		public float price;

		/**
		 * With price 1234.5, value is "1234.5", the subtitle is the escaped symbol followed by
		 * "1,234.50", and balance, price and PaymentType are added as extras.
		 */
		public Item toItem() {
			Item bean = new Item();
			bean.setKind(this.typeid);
			bean.setTitle(this.title);
			bean.setValue(String.valueOf(this.price));
			// Keeps at least one integer digit and exactly two decimals, so 0.5 becomes "0.50".
			DecimalFormat df = new DecimalFormat("###,##0.00");
			bean.setSubtitle("\uffe5" + (df.format(this.price)));
			bean.setIntro(this.tips);
			bean.setSelected(this.selected);
			bean.putInt("balance", this.balance);
			bean.putFloat("price", this.price);
			bean.putInt("PaymentType", this.PaymentType);
			return bean;
		}
	}

	@Override
	protected int InitTabs(List<Fragment> fragments) {
		// AddFragment is page 0 and PayFragment is page 1, the indexes that SwitchPage uses.
		addFragment = new AddFragment();
		fragments.add(addFragment);
		fragments.add(new PayFragment());
		return 0;
	}

	public ETaskInfo getModel() {
		return model;
	}

	public void setModel(ETaskInfo model) {
		this.model = model;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public RequestParams getParams_2() {
		return params;
	}

	public void setParams(RequestParams params) {
		this.params = params;
	}

	/**
	 * The checks run in order and only the first failure is shown. For example, a 19-character
	 * description fails even when a column and a region are chosen.
	 */
	public boolean checkData() {
		boolean b = false;

		EUserInfo user = userinfo.getItem(app.getUserID());
		// When there is no local user, the profile check is skipped.
		if (user != null && TextUtils.isEmpty(user.RealName)
				&& TextUtils.isEmpty(user.NickName)) {
			alert = Alert.getInstance(this);
			alert.setTitle(getString(R.string.prompt_title));
			alert.setContent(Html.fromHtml(getString(R.string.user_is_not_complete)));
			alert.addButton(1, "立即完善", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent phoneIntent = new Intent(AddActivity.this,
							UserInfoActivity.class);
					startActivityForResult(phoneIntent, 10801);
					alert.dismiss();
				}
			});
			alert.show();
		} else if (TextUtils.isEmpty(model.Descriptions)
				|| model.Descriptions.length() < 20) {
			showError("请至少输入20个字以上的问题描述");
		} else if (model.ColumnID < 1) {
			showError("请选择问题类型");
		} else if (model.PushRegionID < 1) {
			showError("请选择事发地");
		} else if ( model.orderType==2 &&model.OwnerLawyerID< 1) {
			showError("请指定要咨询的律师");
		} else {
			b = true;
		}
		return b;
	}

	/**
	 * 跳转到支付界面，初始化默认
	 */
	public void doSwitchPayPage() {
		initPrice();
		SwitchPage(1);
	}

	private void initPrice() {
		// Total is taken from Price both before the pay page opens and before submission.
		model.Total = model.Price;
	}

	public void doMakeTask(final ResponseHandler handler) {
		if (checkData()) {
			initPrice();
			// This local variable shadows the field but, through getModel, refers to the same
			// object.
			ETaskInfo model = getModel();
			EUserInfo user = userinfo.getItem(app.getUserID());
			if (user != null) {
				// The default telephone is used when set; otherwise the cell phone is used.
				model.Telephone = TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone
						: user.DefTelephone;
			}
			RequestParams data = null;
			try {
				// The model's fields become the request parameters.
				data = RequestParams.fromObject(model, "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (getParams_2() != null) {
				data.putAll(getParams_2());
			}
			data.put("method", "doMake");
			GoTo(new Api("POST", Config.getApiUrl() + "Task"), data,
					new ResponseHandler() {
						@Override
						public void onSuccess(Response res, String resultString) {
							Log.d(tag, resultString);
							try {
								EMessage msg = JsonUtils.fromJson(resultString,
										EMessage.class);
								// 如果返回数据不为空
								if (msg != null) {
									if (msg.Code == 200) {
										// Only a positive ItemID creates the local task, with the
										// status taken from SubCode and the order number from
										// Data.
										if (msg.ItemID > 0) {
											model.TaskID = msg.ItemID;
											model.Status = msg.SubCode;
											model.OrderNum = msg.Data;
											task.Insert(model);
										}
										// When a handler is given, the caller decides what happens
										// next; otherwise the detail page opens.
										if (handler != null) {
											handler.onSuccess(resultString);
										} else {
											CallDetails("");
										}
									} else {
										showError(msg.Message);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								showError("连接网络失败，请稍候再试.");
							}
						}
					});
		}
	}

	/**
	 * Call详细页
	 * 
	 * @param apiUri
	 */
	public void CallDetails(String apiUri) {
		// 标记成功并清空描述
		task_sp.edit().putBoolean("Success", true)// 修改成功
				.putString("Descriptions", "")// 留言
				.commit();
		
		// Saving the telephone used here as DefTelephone means the next doMakeTask picks it first.
		EUserInfo user = userinfo.getItem(UserID);
		if (user != null) {
			// 保存默认电话
			user.DefTelephone = model.Telephone;
			userinfo.Update(user, "", "DefTelephone", "");
			user.Save(user_shp);
		}
		Intent intent = new Intent(this, TaskDialogActivity.class);
		intent.putExtra("TaskID", model.TaskID);
		intent.putExtra("isNew", true);
		intent.putExtra("PageIndex", 1);
		intent.putExtra("ApiUri", apiUri);
		startActivity(intent);
		// Announces the new TaskID through app.SendMessage.
		Bundle bun = new Bundle();
		bun.putInt("Method", 3003);
		bun.putInt("TaskID", model.TaskID);
		app.SendMessage(3003L, bun);
		// Finishing means Back does not return to the submitted form.
		finish();
	}

	public boolean isInited() {
		return inited;
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}
}
