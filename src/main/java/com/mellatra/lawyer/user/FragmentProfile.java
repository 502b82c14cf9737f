/*
 * Drives the user-profile screen: the signed-in user's name, balance, vouchers, rank icon and VIP
 * expiry, or guest sign-in and register buttons, above two menu lists built from ELink entries.
 * Screen data is read from the local userinfo store and refreshed from the server by
 * reLoadUserInfo and GetUserMoneyTask, which write the store and redraw. A menu tap goes through
 * onItemClick, which sends a signed-out user to login when the item needs it and otherwise hands
 * the item to goLink. After login, onActivityResult runs that item again. Two Handlers registered
 * with app in onCreate, and removed in onDestroy, let other screens trigger a redraw or a
 * message-dot refresh.
 */
package com.mellatra.lawyer.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.account.ChangePasswordActivity;
import com.mellatra.account.MyActivity;
import com.mellatra.account.RechargeActivity;
import com.mellatra.adapter.LinkAdapter;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.ChatSession;
import com.mellatra.bll.UserRank;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.JoinActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.lawyer.task.AddActivity;
import com.mellatra.lawyer.task.MsgListActivity;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EConfig;
import com.mellatra.model.ELink;
import com.mellatra.model.EUserInfo;
import com.mellatra.model.EUserRank;
import com.mellatra.utils.TimeHelper;
import com.mellatra.utils.UpdateManager;
import com.mellatra.utils.UrlHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.RoundImageView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FragmentProfile extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public ImageLoader imageLoader=ImageLoader.getInstance();
	private ViewHolder holder;
	private EAppInfo appinfo;
	/**
	 * Rows of the first menu list, rebuilt on every InitPager call; a row's position is reused as
	 * the login request code, so order matters.
	 */
	private List<ELink> link1;
	private LinkAdapter adapter;
	private ChatSession session;
	private HomeHandler homeHandler;
	/**
	 * Voucher unit label, replaced by getVoucher on each InitUserInfo; GetUserMoneyTask uses
	 * whatever value it holds at the time.
	 */
	String Voucherunit="元代金券";
	private MessageHandler messageHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appinfo = (new AppInfo(getActivity())).getItem();
		PageName="我的";
		session = ChatSession.getInstance(getActivity());
		homeHandler = new HomeHandler(this);
		messageHandler = new MessageHandler(this);
		// Registered under the keys 1 and 8 plus this fragment's id; onDestroy removes the same
		// pairs, so the handlers cannot outlive the fragment in app.
		app.setHandler(1, getId(), homeHandler);
		app.setHandler(8, getId(), messageHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
		// Order matters: InitUserInfo rebuilds the adapter through InitPager, so the message dot
		// must be set afterwards on the new adapter; reLoadUserInfo then redraws again once the
		// server replies.
		InitUserInfo();
		LoadMessageStatus();
		reLoadUserInfo();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only the first one.
		InitApi();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		app.removeHandler(1, getId());
		app.removeHandler(8, getId());
	}

	private void InitApi() {
		// The response is discarded here; the request is fired only when app reports a new
		// version.
		if ( app.isNewVersion()) {
			HttpUtils.getInstance(getActivity()).get("usercenter", null,
					null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Fetch.Debug("Profile", "onCreateView");
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GetUserMoney();
		InitUserInfo();
		InitPager();
	}


	/**
	 * Swaps the icon of the menu row with ID 889 between its dotted and plain forms, based on the
	 * count of new messages of type 5 for the current user.
	 */
	private void LoadMessageStatus() {
		int index = adapter.getPositionById(889);
		// A negative index means no row has that ID, and nothing is changed.
		if (index >= 0) {
			Fetch.Debug("Profile", "新消息" + session.getNewCount(app.getUserID(), 5));
			if (session.getNewCount(app.getUserID(), 5) > 0) {
				adapter.getItem(index).Icon = R.drawable.user_icon_nav18_dot;
			} else {
				adapter.getItem(index).Icon = R.drawable.user_icon_nav18;
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds both menu lists from brace-delimited ELink strings, with resource ids joined into
	 * them as plain integers. The URLs embed the current user id, so each rebuild picks up a
	 * sign-in or sign-out.
	 */
	private void InitPager() {

		link1 = new ArrayList<ELink>();
		int Color = R.color.subtitle;
		int Background = R.drawable.selector_edit;
		// The first and last rows of each list take their own backgrounds, distinct from the
		// middle rows.
		int Bg_first = R.drawable.selector_edit_first;
		int Bg_last = R.drawable.selector_edit_last;

		link1.add(new ELink("{ID=1335,Title=\"我的心意\",Background="+Bg_first+",Color="+Color+",Icon="+R.drawable.sendmind_icon+",NeedLogin=true,key=myinfomenu}"));
		link1.add(new ELink("{Title=\"我的礼包\",Background="+Background+",Color="+Color+",Icon="+R.drawable.user_icon_nav21+",NeedLogin=true,Url=\""+Config.getAppUrl()+"my/activity?userid="+app.getUserID()+"\"}"));
		link1.add(new ELink("{ID=711,Title=\"密室互动咨询\",Background="+Background+",Color="+Color+",Icon="+ R.drawable.icon_st_72x72_4_2+",NeedLogin=true}"));
		link1.add(new ELink("{ID=712,Title=\"密室定向咨询\",Background="+Background+",Color="+Color+",Icon="+R.drawable.icon_st_72x72_2_2+",NeedLogin=true}"));
		link1.add(new ELink("{Title=\"我的特权\",Background="+Background+",Color="+Color+",Icon="+R.drawable.user_icon_vip+",NeedLogin=true,Url=\""+Config.getClientUrl()+"vip?userid="+app.getUserID()+"\"}"));
		link1.add(new ELink("{ID=1,Title=\"我的账号\",Background="+Bg_last+",Color="+Color+",Icon="+R.drawable.user_icon_nav1+",NeedLogin=true,key=myinfomenu}").setActivity(MyActivity.class));

		adapter = new LinkAdapter(link1, getActivity(), R.layout.profile_item2, R.dimen.profile_item_size);
		adapter.setDirection(4);
		adapter.setIconSize(52);
		holder.listView1.setAdapter(adapter);
		holder.listView1.setOnItemClickListener(this);

		// No row here sets NeedLogin, so onItemClick never sends these to login, and their
		// positions never come back as request codes.
		List<ELink> link2 = new ArrayList<ELink>();
		link2.add(new ELink("{ID=5,Title=\"律伴客服\",Background="+Background+",Color="+Color+",Icon="+R.drawable.user_icon_nav6+"}"));
		link2.add(new ELink("{ID=7,Title=\"关于律伴\",Background="+Background+",Color="+Color+",Icon="+R.drawable.user_icon_nav8+"}").setActivity(AboutActivity.class));
		link2.add(new ELink("{ID=8,Title=\"检查更新\",Background="+Background+",Color="+Color+",Icon="+R.drawable.user_icon_nav9+"}"));
		link2.add(new ELink("{ID=9,Title=\"分享\",Background="+Bg_last+",Color="+Color+",Icon="+R.drawable.user_icon_nav10+"}"));
		LinkAdapter adapter2 = new LinkAdapter(link2, getActivity(), R.layout.profile_item2, R.dimen.profile_item_size);
		adapter2.setDirection(4);
		adapter2.setIconSize(52);
		holder.listView2.setAdapter(adapter2);
		holder.listView2.setOnItemClickListener(this);

	}

	@SuppressWarnings("deprecation")
	public void goLink(ELink item) {
		if (item != null) {
			if (item.Activity != null) {
				Intent intent = new Intent(getActivity(), item.Activity);
				intent.putExtra("ApiKey", item.getKey());
				startActivity(intent);
			} else {
				Bundle data = new Bundle();
				switch (item.ID) {
				case 1335:
					data.putString("entry", Config.getApiUrl() + "gift?method=getitems&userid=" + app.getUserID());
					data.putString("avatarUri", com.mellatra.core.Config.getAvatarUri());
					// The gift plugin receives the gift-list endpoint for this user, plus the
					// avatar base address.
					app.RunPlugins("com.mellatra.plugin.client", "com.mellatra.plugin.gift.SenderActivity", data);
					break;
				case 1334:
					data.putString("entry", Config.getApiUrl() + "friend?method=getitems&userRole=21&userid=" + app.getUserID());
					app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.MyLawyerListActivity", data);
					break;
				case 712:
					Intent intent4 = new Intent(getActivity(), AddActivity.class);
					intent4.putExtra("title", "密室定向咨询");
					// TypeID, entry and orderType go together: 712 sends type 12 with orderType 2,
					// and 711 below sends type 14 with orderType 1.
					intent4.putExtra("TypeID", 12);
					intent4.putExtra("entry", Config.getApiUrl() + "account?method=getTelOrderStatus&typeid=12");
					intent4.putExtra("orderType", 2);
					startActivity(intent4);
					break;
				case 711:// 密室互动咨询
					Intent intent3 = new Intent(getActivity(), AddActivity.class);
					intent3.putExtra("title", "密室心意咨询");
					intent3.putExtra("TypeID", 14);
					intent3.putExtra("entry", Config.getApiUrl() + "account?method=getFreeOrderStatus&typeid=14");
					intent3.putExtra("orderType", 1);
					startActivity(intent3);
					break;
				case 889:
					Intent intent2 = new Intent(getActivity(), MsgListActivity.class);
					intent2.putExtra("DataType", 1);
					startActivity(intent2);
					break;
				case 8:
					UpdateManager.getInstance(getActivity()).checkUpdate( app.getUpdateInfo());
					break;
				case 5:
					final String Telephone = appinfo.Telephone;
					// With no service number configured, the tap does nothing.
					if (!TextUtils.isEmpty(Telephone)) {
						String _body = String.format("是否现在拨打客服电话：%1$s<br />%2$s", Telephone, app.getAppInfo().ServiceTime);
						Alert.create(getActivity(), getString(R.string.making_calls_title), Html.fromHtml(_body), false, new Alert.OnClickListener() {
							@Override
							public void onRightClick(Alert sender, View v) {
								sender.dismiss();
							}
							@Override
							public void onLeftClick(Alert sender, View v) {
								sender.dismiss();
								// The CALL intent fires only from the left button; the right
								// button just closes the dialog.
								if (v.getId() == R.id.left_button) {
									Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + Telephone));
									startActivity(phoneIntent);
									sender.dismiss();
								}

							}

						}).show();
					}
					break;
				case 10:
					Intent intent21 = new Intent(getActivity(), FindLawyerActivity.class);
					startActivity(intent21);
					break;
				case 11:
					Intent intent11 = new Intent(getActivity(),ChangePasswordActivity.class);
					startActivity(intent11);
					break;
				case 9:
					UMSocialService  mController =Fetch.getUMSocialService(getActivity(),getString(R.string.app_name),"","",0);
					mController.openShare(getActivity(), false);
					break;
				case 999:
					// Signs the user out, then redraws at once so the guest panels appear.
					app.Logout(1006);
					InitUserInfo();
					break;
				default:
					UrlHelper url = new UrlHelper(item.Url);
					// Items that need login get the stored SessionID appended as a Session
					// parameter. Whether doOpenUrl gets true or false depends on the same flag,
					// inverted.
					if (item.NeedLogin) {
						url.AddParams("Session=" + user_shp.getString("SessionID", ""));
					}

					doOpenUrl(url.toString(), !item.NeedLogin);
					break;
				}
			}
		}

	}

	/**
	 * Fills the header from the stored record of the current user. A missing record or UserID 0
	 * shows the guest panels instead. It ends with InitPager so the menu URLs match the user.
	 */
	private void InitUserInfo() {
		EUserInfo model = userinfo.getItem(app.getUserID());
		if (model != null && model.UserID > 0) {
			holder.ll_guest1.setVisibility(View.GONE);
			holder.ll_guest2.setVisibility(View.GONE);
			holder.ll_user1.setVisibility(View.VISIBLE);
			holder.ll_user2.setVisibility(View.VISIBLE);
			// RealName wins when set; with RealName empty the NickName is shown.
			holder.tv_nickname.setText(TextUtils.isEmpty(model.RealName) ? model.NickName : model.RealName);
			// The two-decimal pattern shows a UserMoney of 1234.5 as "1,234.50".
			DecimalFormat df = new DecimalFormat("###,##0.00");
			Voucherunit = getVoucher();
			String  Voucher = "";
			if(model.voucherMoney>0)
				Voucher = "+" + model.voucherMoney + Voucherunit;
			Fetch.Debug("Profile", "voucherExpiryMoney:"+model.voucherExpiryMoney);
			if(model.voucherExpiryMoney>0)
			{
				String VoucherExpire="("+model.voucherExpiryMoney + Voucherunit+"已过期)";
				holder.tv_VoucherEx.setText(VoucherExpire);
			}
			holder.tv_money.setText(String.format("余额￥%1$s%2$s", df.format(model.UserMoney),Voucher));
			holder.tv_userid.setText("("+userinfo.getUserID(model)+")");
			holder.tv_userrank.setText(TextUtils.isEmpty(model.userRankTitle) ? "注册会员" : model.userRankTitle);
			int icon = R.drawable.icon_st_df;
			EUserRank rank = UserRank.getInstance(getActivity()).getItem(model.UserRank);
			// picUrl is used as a drawable resource name. A missing rank, an empty name or a name
			// the app has no drawable for keeps the default icon.
			String p = rank == null ? "" : rank.picUrl;
			if (!TextUtils.isEmpty(p)) {
				int id = getResources().getIdentifier(p, "drawable", getActivity().getPackageName());
				if (id != 0)
					icon = id;
			}
			Drawable drawable = getResources().getDrawable(icon);
			// setCompoundDrawables draws using the drawable's bounds, so they are set here to 1,1
			// through 64,64.
			if ( drawable!= null) drawable.setBounds(1, 1, 64, 64);
			holder.tv_userrank.setCompoundDrawables(drawable, null, null, null);
			if (model.vipExpiry != null) {
				holder.tv_vipExpiry.setText("有效期："+TimeHelper.toString(model.vipExpiry, "yyyy-MM-dd"));
				holder.tv_vipExpiry.setVisibility(View.VISIBLE);
			} else {
				holder.tv_vipExpiry.setVisibility(View.GONE);
			}

			// The face image is loaded by URL keyed on the user id; the guest branch shows a fixed
			// resource instead.
			imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.face,HeadOptions);
		} else {
			holder.ll_user1.setVisibility(View.GONE);
			holder.ll_user2.setVisibility(View.GONE);
			holder.ll_guest1.setVisibility(View.VISIBLE);
			holder.ll_guest2.setVisibility(View.VISIBLE);
			holder.face.setImageResource(R.drawable.icon_noface);
		}
		InitPager();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A request code inside the first list's range with RESULT_OK is the position of an item
		// whose login was deferred, and it is run now. A code from onClick, such as 1005 for
		// login, is past the end of the list's six rows, so it takes the other branch, where
		// RESULT_OK redraws the header.
		if (requestCode >= 0 && resultCode == Activity.RESULT_OK && requestCode < adapter.getCount()) {
			goLink(adapter.getItem(requestCode));
		} else {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case 10801:
				InitUserInfo();
				break;
			// Result 10901 refetches the balance only, without a full redraw.
			case 10901:
				GetUserMoney();
				break;
			}
			// Only this branch passes the result to the parent class.
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * 消息更新
	 */
	static class MessageHandler extends Handler {
		/**
		 * Weak reference, so a queued message does not keep a destroyed fragment alive.
		 */
		WeakReference<FragmentProfile> mActivity;

		MessageHandler(FragmentProfile activity) {
			mActivity = new WeakReference<FragmentProfile>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Every message, whatever its content, refreshes the message dot.
			mActivity.get().LoadMessageStatus();
		}
	}

	/**
	 * 用户信息更新
	 */
	static class HomeHandler extends Handler {
		WeakReference<FragmentProfile> wr;

		HomeHandler(FragmentProfile context) {
			wr = new WeakReference<FragmentProfile>(context);
		}
		@Override
		public void handleMessage(Message msg) {
			FragmentProfile context = wr.get();
			Bundle bun = msg.getData();
			if (null != bun.get("Method")) {
				int Method = bun.getInt("Method");
				switch (Method) {
				case 10801:
					context.reLoadUserInfo();
					break;
				case 1005:
				case 1006:
				case 1007:
					context.InitUserInfo();
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View View) {
		switch (View.getId()) {
		case R.id.button1:
			Intent intent = new Intent(getActivity(), RechargeActivity.class);
			startActivity(intent);
			break;
		case R.id.button3:
			// 登录
			Intent intent1 = new Intent(getActivity(), LogonActivity.class);
			intent1.putExtra("callback", 1);
			this.startActivityForResult(intent1, 1005);
			break;
		case R.id.button2:
			// 注册
			Intent i = new Intent(getActivity(), JoinActivity.class);
			startActivity(i);
			break;
		case R.id.face:
			Intent intent3 = new Intent(getActivity(), UserInfoActivity.class);
			startActivityForResult(intent3, 1006);
			break;
		case R.id.ll_vip:
			doOpenUrl(Config.getClientUrl() + "vip?userid=" + app.getUserID());
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ELink item = (ELink) parent.getItemAtPosition(position);
		// 当未登录并且需要登录效验进入登录页面
		if (app.getUserID() < 1 && item.NeedLogin) {
			Intent intent = new Intent(getActivity(), LogonActivity.class);
			intent.putExtra("callback", 1);
			intent.putExtra("AppType", 0);
			this.startActivityForResult(intent, position);
		} else {
			goLink(item);
		}
	}
	/**
	 * Looks up the profile layout's views once, in onCreateView, and points every button, the face
	 * and the VIP row at this fragment's onClick.
	 */
	private class ViewHolder {
		private TextView tv_nickname, tv_money, tv_userrank, tv_userid, tv_vipExpiry,tv_VoucherEx;
		private ListView listView1, listView2;
		private RoundImageView face;
		private Button button1, button2, button3;
		private View ll_user1, ll_user2, ll_guest1, ll_guest2, ll_vip;
		public ViewHolder(View v) {
			ll_vip = v.findViewById(R.id.ll_vip);
			tv_vipExpiry = (TextView) v.findViewById(R.id.tv_vipExpiry);
			tv_userrank = (TextView) v.findViewById(R.id.tv_userrank);
			tv_userid = (TextView) v.findViewById(R.id.tv_userid);

			listView1 = (ListView) v.findViewById(R.id.listView1);
			listView2 = (ListView) v.findViewById(R.id.listView2);
			tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			tv_money = (TextView) v.findViewById(R.id.tv_money);
			// The expired-voucher label is bound to the tv_voucher view.
			tv_VoucherEx = (TextView) v.findViewById(R.id.tv_voucher);
			face = (RoundImageView) v.findViewById(R.id.face);
			button1 = (Button) v.findViewById(R.id.button1);
			button2 = (Button) v.findViewById(R.id.button2);
			button3 = (Button) v.findViewById(R.id.button3);
			ActionBar actionBar1 = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar1.setTitle("我的律伴");

			ll_user1 = v.findViewById(R.id.ll_user1);
			ll_user2 = v.findViewById(R.id.ll_user2);
			ll_guest1 = v.findViewById(R.id.ll_guest1);
			ll_guest2 = v.findViewById(R.id.ll_guest2);
			button1.setOnClickListener(FragmentProfile.this);
			button2.setOnClickListener(FragmentProfile.this);
			button3.setOnClickListener(FragmentProfile.this);
			face.setOnClickListener(FragmentProfile.this);
			ll_vip.setOnClickListener(FragmentProfile.this);
		}
	}
	/**
	 * Fetches the balance and voucher sums off the main thread, stores them, and rewrites the
	 * balance line.
	 */
	public class GetUserMoneyTask extends AsyncTask<Void, Void, Boolean> {
		EUserInfo moneyModel=new EUserInfo();
		@Override
		protected Boolean doInBackground(Void... params) {
			moneyModel=userinfo.getUserMoney1(app.getUserID());
			// A UserMoney of -1 marks a failed fetch, and nothing is stored or shown.
			return moneyModel.UserMoney != -1 ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first, so GetUserMoney can start a new fetch.
			getUserMoneyTask = null;

			if (result) {
				EUserInfo user = new EUserInfo();
				user.UserID = app.getUserID();
				user.UserMoney = moneyModel.UserMoney;
				user.voucherMoney = moneyModel.voucherMoney;
				user.voucherExpiryMoney=moneyModel.voucherExpiryMoney;
				// Only the three listed money fields are written, so the rest of the stored user
				// record stays as it was.
				userinfo.Update(user, "", "UserMoney,voucherMoney,voucherExpiryMoney", "");
				// Unlike InitUserInfo, this pattern drops trailing zeros: 1234.5 shows as
				// "1,234.5".
				DecimalFormat df = new DecimalFormat("###,###.##");
				
				String  Voucher = "";
				if(user.voucherMoney>0)
					Voucher = "+" + user.voucherMoney + Voucherunit;
				Fetch.Debug("Profile", "voucherExpiryMoney:"+user.voucherExpiryMoney);
				if(user.voucherExpiryMoney>0)
				{
					String VoucherExpire="("+user.voucherExpiryMoney + Voucherunit+"已过期)";
					holder.tv_VoucherEx.setText(VoucherExpire);
				}
				holder.tv_money.setText(String.format("余额￥%1$s%2$s", df.format(user.UserMoney),Voucher));
				
			}
		}

		@Override
		protected void onCancelled() {
			getUserMoneyTask = null;
		}
	}
	/**
	 * At most one fetch runs at a time; null when idle.
	 */
	private GetUserMoneyTask getUserMoneyTask = null;

	/**
	 * Does nothing while a fetch is running or when no user is signed in (user id below 1).
	 */
	private void GetUserMoney() {
		if (getUserMoneyTask == null) {
			if (app.getUserID() >= 1) {
				getUserMoneyTask = new GetUserMoneyTask();
				getUserMoneyTask.execute(new Void[0]);
			}
		}
	}
	/**
	 * Asks the Account API for the user's record with method getinfo, then stores it with Insert.
	 */
	private void reLoadUserInfo() {
		if (app.getUserid() >= 1) {
			RequestParams params = new RequestParams();
			params.put("method", "getinfo");
			params.put("userid", app.getUserid());
			HttpUtils.getInstance(getActivity()).get("", Config.getApiUrl() + "Account", params, true, new ResponseHandler() {

				@Override
				public void onSuccess(Response response, String responseBody) {
					EUserInfo user = new EUserInfo(response.json);
					userinfo.Insert(user);
					// The stored copy is kept; a screen that was left is not redrawn.
					if (isAdded())
						InitUserInfo();
				}
			});

		}
	}
	/**
	 * Reads the voucher unit from the user_config_v1 entry. It returns an empty string when that
	 * entry is missing or the voucherunit key cannot be read, and the JSON error is only printed.
	 */
	private String getVoucher()
	{
		// This local shadows the field of the same name; the caller assigns the result to the
		// field.
		String Voucherunit="";
		EConfig userconfig1 = com.mellatra.bll.Config.getInstance(getActivity()).getItem("user_config_v1");
		if(userconfig1==null)
			return "";
		else
			try {
				Voucherunit = userconfig1.getString("voucherunit");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		return Voucherunit;
	}
}
