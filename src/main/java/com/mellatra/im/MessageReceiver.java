package com.mellatra.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.model.EChatMessage;
import com.mellatra.utils.Helper;

public class MessageReceiver extends BroadcastReceiver {
	private MyApplication app;
	private ChatMessage chatMessage;
	private String TAG = MessageReceiver.class.getSimpleName();
	public MessageReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		Helper.Debug(TAG, "收到广播消息");
		// Other broadcast actions are ignored, and the match ignores case.
		if (action.equalsIgnoreCase("com.mellatra.getNewMessage")) {
			// Fetched on the first matching broadcast and kept for this receiver instance.
			if (app == null)
				app = ((MyApplication) context.getApplicationContext());
			if (chatMessage == null)
				chatMessage = ChatMessage.getInstance(context);
			// A missing extra gives 0. If no stored message is found, nothing is sent.
			long MessageID = intent.getLongExtra("MessageID", 0);
			EChatMessage model = chatMessage.getItem(MessageID);
			if (model != null) {
				Bundle bun = new Bundle();
				bun.putInt("Method", model.MsgType);
				bun.putLong("MessageID", model.MessageID);
				if (model.DataType == 1) {
					// Only a task message with a positive item and sender, addressed to this user,
					// is sent whole on channel 1, and a chat message also on channel 8 for the open
					// chat, as a push is.
					// Otherwise just Method and MessageID go on channel 2.
					if (model.ItemID > 0 && model.ToUserID == app.getUserID()
							&& model.FromUserID > 0) {
						app.SendMessage(1L, model);
						if (model.MsgType != 1202)
							app.SendMessage(8L, model);
					} else {
						app.SendMessage(2L, bun);
					}
				} else if (model.DataType == 2 || model.DataType == 5) {
					app.SendMessage(8L, model);
				} else if (model.DataType == 3) {
					app.SendMessage(4L, bun);
				} else {
					app.SendMessage(1L, bun);
				}
			}
		}
	}
}
