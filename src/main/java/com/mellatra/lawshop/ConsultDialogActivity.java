/*
 * Runs a chat dialog with a lawyer about one product, built on the shared chat dialog base, where
 * the user can ask the lawyer to accept a purchase and then buy. A request message of type 1094 is
 * sent, saved and shown. Replies of type 1095 or 1096, whether they arrive live or are replayed
 * from history, switch the request and buy buttons. The service type from the intent is reconciled
 * with the one stored in the session, then stamped onto outgoing messages through onBeginSend.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.im.AbstractDialog;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.OrderPayActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EChatSession;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultDialogActivity extends AbstractDialog implements
		View.OnClickListener {
	/**
	 * Comes from the intent (0 when absent). Initialize may replace it with the session's stored
	 * value. It is forwarded to payment, product details and outgoing message data.
	 */
	private int serviceType;
	private Product product;
	private ChatMessage chatMessage;
	private Dictionary dictionary;
	private ViewHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_im_dialog);

		serviceType = getIntent().getIntExtra("serviceType", 0);

		// The holder looks up views in its field initializers, so it must be built after
		// setContentView.
		holder = new ViewHolder();
		product = Product.getInstance(this);
		chatMessage = ChatMessage.getInstance(this);
		super.Init();
		dictionary = Dictionary.getInstance(this);

		// Comes after super.Init(); it reads the inherited ItemID, DestUserID and SessionID.
		Initialize();

		// Only received messages reach DataBind, so a lawyer's accept or refuse reply updates the
		// buttons live.
		onNewMessage = new OnNewMessage() {

			@Override
			public void doReceive(EChatMessage model) {
				DataBind(model);
			}

			@Override
			public void doNewMessage(EChatMessage model) {

			}
		};
	}

	private void DataBind(EChatMessage model) {
		if (model == null)
			return;

		// Any other message type leaves the buttons and text as they are.
		switch (model.MsgType) {
		case 1095:// 同意握手
			holder.btn_buy.setVisibility(View.VISIBLE);
			holder.btn_handshake.setVisibility(View.GONE);
			holder.tv_handshake.setText(Html
					.fromHtml("律师已受理您的购买申请，您现在可立即购买该商品."));
			AddTip("律师已受理您的购买申请，您现在可立即购买该商品.");
			break;
		case 1096:// 拒绝握手
			holder.btn_buy.setVisibility(View.GONE);
			holder.btn_handshake.setVisibility(View.GONE);
			holder.tv_handshake.setText(Html
					.fromHtml("律师暂时不能受理您的购买请求，请选购其他商品，感谢您的支持."));
			AddTip("律师暂时不能受理您的购买的请求.");
			break;
		default:
			break;
		}
	}

	private void Initialize() {
		// Without a product there is nothing to request, so the handshake row is hidden.
		if (ItemID < 1) {
			holder.rl_handshake.setVisibility(View.GONE);
		} else {
			EChatMessage last = chatMessage.getHandshakeItem(DestUserID,
					app.getUserid(), 5, ItemID);

			// Replays the latest stored handshake reply so the buttons reflect an earlier accept
			// or refusal; a null result changes nothing.
			DataBind(last);

			EChatSession session = chatMessage.session.getItem(SessionID);
			if (session != null && !TextUtils.isEmpty(session.Data)) {
				try {
					JSONObject json = new JSONObject(session.Data);
					int type;
					// A missing key counts as 0, meaning no stored type.
					if (json.isNull("serviceType")) {
						type = 0;
					} else {
						type = json.getInt("serviceType");
					}

					// For example, stored 2 with intent 3 deletes the session and keeps 3. Stored
					// 0 with intent 3 sets serviceType to 0. Stored 2 with intent 0 adopts 2.
					if (type > 0 && serviceType > 0 && type != serviceType) {
						chatMessage.session.DeleteItem(SessionID);
					} else {
						this.serviceType = type;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 添加提示语
	private void AddTip(String content) {
		EChatMessage msg = new EChatMessage();
		// Type 20 marks a local tip line in the chat list.
		msg.setMsgType(20);
		msg.setBody(content);

		AddMessage(msg);
	}

	private void doHandshake() {
		// Despite its name this holds a timestamp in milliseconds, one minute before now, used as
		// the resend cutoff.
		long minutes = System.currentTimeMillis() - 1 * 60 * 1000;
		EChatMessage last = chatMessage.getItem(DestUserID, app.getUserid(),
				5, 1094, ItemID, minutes);

		if (last != null) {
			// This is the remaining wait. A request sent 20 s ago gives Created minus cutoff =
			// 40000 ms, so 40 s.
			long seconds = (last.Created.getTime() - minutes) / 1000;

			if (seconds > 0) {
				EChatMessage tip = getAdapter().getItem(
						getAdapter().getCount() - 1);
				String tipName = String.format("请等待律师响应，%1$s秒后重试.", seconds);
				// MsgID 1001 tags the countdown tip. If it is the last list item it is updated in
				// place rather than adding another.
				if (tip != null && tip.MsgID == 1001) {
					tip.setBody(tipName);
					getAdapter().notifyDataSetChanged();
				} else {
					tip = new EChatMessage();
					tip.setMsgType(20);
					tip.MsgID = 1001;
					tip.setBody(tipName);
					AddMessage(tip);
				}

				return;
			}
		}

		EProduct pro = product.getItem(ItemID);

		EChatMessage data = new EChatMessage();
		String body = "您好，我想购买法律产品.";
		if (pro != null) {
			body = "您好，我想购买 " + pro.ProductName;
			// The service name is appended only for a positive type, looked up under dictionary
			// group 2 (service types).
			if (serviceType > 0) {
				body += String.format(" - %1$s 服务",
						dictionary.getValue(2, String.valueOf(serviceType)));
			}
		}
		data.setBody(body);
		data.setMsgType(1094);

		super.SendMsg(data);
		chatMessage.Insert(data);

		AddMessage(data);

		AddTip("您已发起申请购买法律商品的请求，请等待律师响应.");
		AddTip("您还可以直接向律师发消息，咨询相关内容.");
	}

	class ViewHolder {
		View rl_handshake = findViewById(R.id.rl_handshake);
		Button btn_handshake = (Button) findViewById(R.id.btn_handshake);
		Button btn_buy = (Button) findViewById(R.id.btn_buy);
		Button btn_product = (Button) findViewById(R.id.btn_product);
		TextView tv_handshake = (TextView) findViewById(R.id.tv_handshake);

		public ViewHolder() {
			btn_handshake.setOnClickListener(ConsultDialogActivity.this);
			btn_product.setOnClickListener(ConsultDialogActivity.this);
			btn_buy.setOnClickListener(ConsultDialogActivity.this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_handshake:
			doHandshake();
			break;
		case R.id.btn_buy:
			// A user who is not logged in goes to logon with callback 1 instead of paying.
			if (app.getUserID() < 1) {
				Intent intent = new Intent(getApplication(),
						LogonActivity.class);
				intent.putExtra("callback", 1);
				startActivity(intent);
			} else {
				EProduct item = product.getItem(ItemID);
				// An unknown product makes the click do nothing.
				if (item == null)
					break;

				ELawyer law = Lawyer.getInstance(this).getItem(item.UserID);
				String title = item.ProductName;
				// The lawyer's name prefixes the title only when the product owner is found.
				if (law != null) {
					title = String.format("%1$s律师 - %2$s", law.FullName,
							item.ProductName);
				}

				Intent intent = new Intent(getApplication(),
						OrderPayActivity.class);
				intent.putExtra("Title", title);
				intent.putExtra("TaskName", item.ProductName);
				intent.putExtra("ProductID", item.ProductID);
				intent.putExtra("PriceUnit", item.PriceUnit);
				intent.putExtra("OwnerLawyerID", item.UserID);
				intent.putExtra("serviceType", serviceType);
				startActivity(intent);
			}
			break;
		case R.id.btn_product:
			Intent intent = new Intent(getApplication(), ProductDetailsActivity.class);
			intent.putExtra("ProductID", ItemID);
			intent.putExtra("serviceType", serviceType);
			startActivity(intent);
			break;
		}
	}

	private void setData(EChatMessage model) {
		// Replaces any existing Data, so the message carries only the current serviceType.
		model.Data = new JSONObject();
		try {
			model.Data.put("serviceType", serviceType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onBeginSend(EChatMessage model) {
		// Each model the base dialog passes here gets the current serviceType.
		setData(model);
	}
}
