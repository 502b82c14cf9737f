/*
 * Binds a list of chat messages to row views, picking a left or right layout by whether the sender
 * is the current user and by message type, and starts outgoing work while binding. Binding a
 * right-side image whose Status has bit 2 set uploads the local file through QiniuHelper and then
 * sends the message. Binding a right-side type 13 message may mail its file and then post a chat
 * notice. Sends either go through HttpUtils to apiUri or run ChatMessage.SendMessage on a
 * background task, and results are written back to Status and stored with ChatMessage.Update. The
 * user ID, version, API URI and listeners must be set before rows bind for these choices to apply.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.CallBack;
import com.qiniu.CallRet;
import com.qiniu.QiniuHelper;
import com.qiniu.UploadCallRet;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.MailHelper;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.BaseAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;

@SuppressLint("NewApi")
public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * Target path handed to httpUtils.post when newVersion is set; the older send path does not
	 * read it.
	 */
	private String apiUri;// 现在版本api前缀
	/**
	 * Chooses in SendContent between the HttpUtils post and the ChatMessage.SendMessage background
	 * task.
	 */
	private boolean newVersion; // 新版本api
	/**
	 * When true, left text rows show FromUserName as is; when false it is passed through
	 * Helper.getLawyerName first.
	 */
	private boolean lawyer; // 是否有律师模块
	/**
	 * When true, left text and image rows show "-" in place of the name and user ID.
	 */
	private boolean hideFromUserInfo; // 是否隐藏from用户名

	public boolean isHideFromUserInfo() {
		return hideFromUserInfo;
	}

	public void setHideFromUserInfo(boolean hideFromUserInfo) {
		this.hideFromUserInfo = hideFromUserInfo;
	}

	public boolean isLawyer() {
		return lawyer;
	}

	public void setLawyer(boolean lawyer) {
		this.lawyer = lawyer;
	}

	public boolean isNewVersion() {
		return newVersion;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	private String TAG = ChatMessageAdapter.class.getSimpleName();
	/**
	 * The caller's list is kept by reference in the constructor and in setData, and AddMessage
	 * appends to that same list, so changes to it show after the next notifyDataSetChanged.
	 */
	private List<EChatMessage> data = null;
	private Context mContext;
	private UserInfo userinfo;
	private ChatMessage message;
	/**
	 * Messages whose FromUserID equals this value bind to right-side layouts, and right rows load
	 * this user's face; it stays 0 until setUserID is called.
	 */
	private int UserID;// 此处为当前用户ID，右边都显示为它
	private ImageLoader imageLoader;
	/**
	 * Used by SendFileTask to mail attachments off the main thread.
	 */
	private MailHelper mail = new MailHelper();
	private HttpUtils httpUtils;

	public void setUserID(int userID) {
		UserID = userID;
	}

	/**
	 * Builds the picture viewer's list from each type 11 message in list order, using a file URI
	 * when FilePath is set and a Qiniu URL from FileKey otherwise, then moves the clicked model's
	 * entry to the front. A message matches the model by MessageID or MsgID, and the last match
	 * sets removeIndex. Example: images A, B, C with B clicked give removeIndex 1 and the result
	 * B, A, C.
	 */
	public List<String> getImageItems(EChatMessage model) {
		synchronized (this) {
			List<String> list = new ArrayList<String>();
			int removeIndex = -1;
			int index = 0;
			for (int i = 0; i < this.getCount(); i++) {
				EChatMessage msg = this.getItem(i);
				if (msg.MsgType == 11) {// 图片消息
					if (msg.MessageID == model.MessageID || msg.MsgID == model.MsgID) {
						removeIndex = index;
					}
					if (TextUtils.isEmpty(msg.FilePath)) {
						list.add(QiniuHelper.getUrl(msg.FileKey, 0, 0).trim());
					} else {
						list.add("file:///" + msg.FilePath);
					}

					// index counts image messages only, so removeIndex is a position in list, not
					// in data.
					index++;
				}
			}
			// A match at index 0 stays where it is because it is already first; -1 means no match
			// and the order is kept.
			if (removeIndex > 0) {
				list.remove(removeIndex);
				if (TextUtils.isEmpty(model.FilePath)) {
					// The front entry is rebuilt from model rather than moved, so it uses model's
					// own FilePath or FileKey.
					list.add(0, QiniuHelper.getUrl(model.FileKey, 0, 0).trim());
				} else {
					list.add(0, "file:///" + model.FilePath);
				}

			}

			return list;
		}
	}

	/**
	 * Takes the shared UserInfo, ChatMessage, ImageLoader and HttpUtils instances for the given
	 * context; the list is stored as given.
	 */
	public ChatMessageAdapter(Context context, List<EChatMessage> list) {
		mContext = context;
		data = list;
		userinfo = UserInfo.getInstance(mContext);
		message = ChatMessage.getInstance(mContext);
		imageLoader = ImageLoader.getInstance();
		httpUtils = HttpUtils.getInstance(context);
	}

	public void setData(List<EChatMessage> list) {
		data = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EChatMessage getItem(int position) {
		// Out-of-range positions give null instead of throwing; getView relies on this when it
		// asks for position - 1 on the first row.
		return position >= 0 && position < data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends and redraws without a duplicate check; exists can be called first.
	 */
	public void AddMessage(EChatMessage msg) {
		data.add(msg);
		notifyDataSetChanged();
	}

	/**
	 * 根据消息id确定消息是否存在
	 */
	public boolean exists(Long msgid) {
		// msgid is unboxed on each comparison, so it must not be null; the linear scan stops at
		// the first MessageID match.
		boolean result = false;
		for (int i = 0; i < this.getCount(); i++) {
			EChatMessage item = this.getItem(i);
			if (item.MessageID == msgid.longValue()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * If the interval between the last message and this one is more than 1 minute,
	 * returns true
	 */
	private boolean showTime(Date dt1, Date dt2) {
		// With no previous message (dt2 null) the time is shown; a current message with no date
		// hides it.
		boolean result = true;
		if (dt2 != null) { // 上一条消息不为空,比较当前消息与上一条消息时间间隔
			if (dt1 == null) {
				return false;
			}

			// Example: 12:00:00 then 12:01:30 differ by 90000 ms, more than 60000, so the time
			// shows; 12:00:00 then 12:00:45 hide it, and a gap of exactly 60000 ms also hides it.
			if ((dt1.getTime() - dt2.getTime()) <= (60 * 1000)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Fills a left text row. Types 0 and 9001 put the body in the time slot and hide the bubble
	 * container ll2. Other types make ll2 visible again, which matters for recycled rows that had
	 * it hidden, and then fill the body, the optional time, the name and the face.
	 */
	public void setLeftText(final LeftTextHolder holder, final EChatMessage item, final int position,
			boolean isShowTime) {
		if (item.MsgType == 0) {// 系统提示
			holder.tvSendTime.setText(item.Body);
			holder.ll2.setVisibility(View.GONE);
		} else if (item.MsgType == 9001) { // 弹出提示
			holder.tvSendTime.setText(item.Body);
			holder.ll2.setVisibility(View.GONE);
		} else {
			holder.ll2.setVisibility(View.VISIBLE);
			holder.tvContent.setText(item.Body);
			if (isShowTime) {
				holder.tvSendTime.setVisibility(View.VISIBLE);
				holder.tvSendTime.setText(TimeHelper.twoDateDistance(item.Created));
			} else {
				holder.tvSendTime.setVisibility(View.GONE);
			}

			holder.progressBar.setVisibility(View.GONE);
			if (isHideFromUserInfo()) {
				holder.tvUserName.setText("-");
			} else {
				// Name is formatted as name(id), where id is what userinfo.getUserID returns for
				// FromUserID; name X and id 7 give X(7).
				holder.tvUserName.setText(String.format("%1$s(%2$s)", this.isLawyer() ? item.FromUserName
						: Helper.getLawyerName(item.FromUserName), userinfo.getUserID(item.FromUserID)));
			}
			// Loads the sender's face and makes it clickable for this position.
			getFace(item.FromUserID, holder.tvHead, position);
		}
	}

	public void setRightText(final RightTextHolder holder, final EChatMessage item, final int position,
			boolean isShowTime) {
		Date now = new Date(System.currentTimeMillis());
		// Age of the message in ms since creation; getCreated must not return null here.
		long timeLong = now.getTime() - item.getCreated().getTime();
		// The delivered label shows only while bit 2 of Status is set and the message is under a
		// minute old, so a later bind hides it. Example: Status 6 has bit 2 (6|2 == 6) and at
		// 30000 ms old it shows; Status 5 gives 5|2 == 7 and hides it.
		if ((item.Status | 2) == item.Status && (timeLong < (60 * 1000))) {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText("已送达");
		} else {
			holder.tvStatus.setVisibility(View.GONE);
		}

		// Type 0 puts the body into the time slot and hides ll2.
		if (item.MsgType == 0) {
			holder.tvSendTime.setText(item.Body);
			holder.ll2.setVisibility(View.GONE);
		} else {
			holder.tvContent.setText(item.Body);
			if (isShowTime) {
				holder.tvSendTime.setVisibility(View.VISIBLE);
				holder.tvSendTime.setText(TimeHelper.twoDateDistance(item.Created));
			} else {
				holder.tvSendTime.setVisibility(View.GONE);
			}

			holder.progressBar.setVisibility(View.GONE);
		}

		// Right rows show the current user's face, which is the sender's since isRight matched
		// them.
		getFace(UserID, holder.tvHead, position);

	}

	/**
	 * Fills a right voice row with the optional time, stores FilePath as the play icon's tag, and
	 * shows the sender's name and ID.
	 */
	public void setRightVoice(final RightVoiceHolder holder, final EChatMessage item, final int position,
			boolean isShowTime) {
		if (isShowTime) {
			holder.tvSendTime.setVisibility(View.VISIBLE);
			holder.tvSendTime.setText(TimeHelper.twoDateDistance(item.Created));
		} else {
			holder.tvSendTime.setVisibility(View.GONE);
		}
		holder.ivPlaying.setTag(item.FilePath);
		holder.progressBar.setVisibility(View.GONE);
		holder.tvUserName.setText(String.format("%1$s(%2$s)", item.FromUserName, userinfo.getUserID(item.FromUserID)));

	}

	/**
	 * Looks up the left text row's views once and stores the holder as the view's tag, which
	 * getView checks with instanceof before reusing a view.
	 */
	private LeftTextHolder BindLeftText(View v, LeftTextHolder holder) {
		holder.tvSendTime = (TextView) v.findViewById(R.id.tv_sendtime);
		holder.tvUserName = (TextView) v.findViewById(R.id.tv_username);
		holder.tvContent = (TextView) v.findViewById(R.id.tv_chatcontent);
		holder.tvHead = (ImageView) v.findViewById(R.id.iv_userhead);
		holder.isComMsg = true;
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		holder.ll1 = v.findViewById(R.id.ll1);
		holder.ll2 = v.findViewById(R.id.ll2);
		holder.tvStatus = (TextView) v.findViewById(R.id.tv_status);
		v.setTag(holder);
		return holder;
	}

	/**
	 * Same lookups as BindLeftText, using the same view IDs, for the right text layout.
	 */
	private RightTextHolder BindRightText(View v, RightTextHolder holder) {
		holder.tvSendTime = (TextView) v.findViewById(R.id.tv_sendtime);
		holder.tvUserName = (TextView) v.findViewById(R.id.tv_username);
		holder.tvContent = (TextView) v.findViewById(R.id.tv_chatcontent);
		holder.tvHead = (ImageView) v.findViewById(R.id.iv_userhead);
		holder.isComMsg = true;
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		holder.ll1 = v.findViewById(R.id.ll1);
		holder.ll2 = v.findViewById(R.id.ll2);
		holder.tvStatus = (TextView) v.findViewById(R.id.tv_status);
		v.setTag(holder);
		return holder;
	}

	/**
	 * Binds right voice views and sets a click handler on the playing area that shows a short
	 * toast.
	 */
	private RightVoiceHolder BindRightVoice(View v, RightVoiceHolder holder) {
		holder.tvSendTime = (TextView) v.findViewById(R.id.tv_sendtime);
		holder.tvUserName = (TextView) v.findViewById(R.id.tv_username);
		holder.tvHead = (ImageView) v.findViewById(R.id.iv_userhead);
		holder.ivPlaying = (ImageView) v.findViewById(R.id.ivPlaying);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		holder.rlPlaying = v.findViewById(R.id.rlPlaying);
		holder.rlPlaying.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "HI", Toast.LENGTH_SHORT).show();
			}
		});
		v.setTag(holder);
		return holder;
	}

	/**
	 * Single slot for the running mail task: while it is non-null SendReightFile starts no other
	 * mail, and SendFileTask clears it when it finishes or is cancelled.
	 */
	private SendFileTask sendFileTask;

	/**
	 * Updates the status line of a right-side file row and may start the mail. Bit 4 of Status
	 * shows the delivered text and wins over bit 2. Bit 2 with no task running looks up both
	 * users' emails: an empty recipient shows a notice with ToUserID, otherwise a SendFileTask
	 * mails from fromMail to toMail. With neither bit the status line is left as it was.
	 */
	public void SendReightFile(RightTextHolder holder, EChatMessage item) {
		if ((item.Status | 4) == item.Status) { // 对方收到则取消提前泪提示
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText("送达");
		} else if ((item.Status | 2) == item.Status && sendFileTask == null) { // 发送邮件
			holder.tvStatus.setVisibility(View.VISIBLE);
			String toMail = userinfo.getEmail(item.ToUserID);
			String fromMail = userinfo.getEmail(item.FromUserID);
			if (TextUtils.isEmpty(toMail)) {
				holder.tvStatus.setText(item.ToUserID + "对方没有设置电子邮箱，无法送达。");
			} else {
				holder.tvStatus.setText("正在发送");
				sendFileTask = new SendFileTask(holder, item);
				sendFileTask.execute(fromMail, toMail);
			}
		}
	}

	public static final class LeftVoiceHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView tvHead;
		public ProgressBar progressBar;
		public View ll1;
		public View ll2;
		public TextView tvStatus;
		public boolean isComMsg = true;
	}

	/**
	 * Holds the right voice row's views; it has no content or status text, only the play area and
	 * icon.
	 */
	public static final class RightVoiceHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public ImageView tvHead;
		public ProgressBar progressBar;
		public View rlPlaying;
		public ImageView ivPlaying;
	}

	/**
	 * Holder for left text rows, stored as the row's tag by BindLeftText.
	 */
	public static final class LeftTextHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView tvHead;
		public ProgressBar progressBar;
		public View ll1;
		public View ll2;
		public TextView tvStatus;
		public boolean isComMsg = true;
	}

	public static final class RightTextHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView tvHead;
		public ProgressBar progressBar;
		public View ll1;
		public View ll2;
		public TextView tvStatus;
		public boolean isComMsg = true;
	}

	/**
	 * Sends with no caller handler, so the default responseHandler reports failures.
	 */
	public void SendContent(EChatMessage model) {
		this.SendContent(model, null);
	}

	/**
	 * Default handler for sends: start and success are ignored, a Next is passed on to
	 * httpUtils.doNext, and any failure shows a 发送失败 toast.
	 */
	private ResponseHandler responseHandler = new ResponseHandler() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(Response response, String msgId) {

		}

		@Override
		public void onSuccess(Response response, String content, String msgId) {
			
		}

		@Override
		public void onNext(Next next) {
			httpUtils.doNext(next, null, null);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Sends model unless bit 8 of its Status is set. With newVersion, the fields of model are
	 * turned into RequestParams and posted to apiUri; otherwise ChatMessage.SendMessage runs on an
	 * AsyncTask. A null handler falls back to responseHandler.
	 */
	public void SendContent(final EChatMessage model, final ResponseHandler handler) {

		if ((model.Status | 8) != model.Status) {
			if (this.isNewVersion()) {
				RequestParams data = null;
				try {
					data = RequestParams.fromObject(model,"");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				httpUtils.post("", this.getApiUri(), data, true, handler == null ? responseHandler : handler);
			} else {
				// Older path: message.SendMessage runs off the main thread, and the msg and error
				// fields carry its outcome to onPostExecute on the main thread.
				new AsyncTask<EChatMessage, Void, Boolean>() {

					EMessage msg = null;
					Exception error = null;

					@Override
					protected Boolean doInBackground(EChatMessage... params) {
						try {
							// Any exception is kept in error and reported as a failure.
							msg = message.SendMessage(model);
							return true;
						} catch (Exception e) {
							error = e;
							return false;
						}
					}

					// result is tested before msg.Code, so msg, which stays null after an
					// exception, is not read in that case.
					@Override
					protected void onPostExecute(Boolean result) {
						// On failure, including a reply other than 200, nothing is stored and the
						// handler, or else the default one that tells the user, gets the error.
						// On success the handler gets a null Response and the returned message as
						// JSON.
						if (result && msg.Code == 200) {
							// Status is changed through Power.PlusValue with 3 and then 4, and
							// only the Status column is written back.
							model.Status = Power.PlusValue(model.Status, 3);
							model.Status = Power.PlusValue(model.Status, 4);
							message.Update(model, "", "Status", "");
							if (handler != null) {
								handler.onSuccess(null, JsonUtils.toJson(msg));
							}
						} else {
							(handler == null ? responseHandler : handler).onFailure(0, null, null, error);
						}
					}
				}.execute();
			}
		}

	}

	/**
	 * Mails the message's file in the background; params hold the sender and recipient addresses
	 * in that order. On success it updates Status, redraws the row's status and sends a chat
	 * message naming the file and the address.
	 */
	private class SendFileTask extends AsyncTask<String, Void, Boolean> {
		private RightTextHolder holder;
		private EChatMessage item;
		private String toMail;

		public SendFileTask(RightTextHolder holder, EChatMessage item) {
			this.holder = holder;
			this.item = item;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String fromMail = params[0];
				toMail = params[1];
				// An empty sender falls back to a fixed address so mail.send still gets one.
				if (TextUtils.isEmpty(fromMail)) {
					fromMail = "test@mail.com";
				}
				// The same string is passed as both of the first two arguments to mail.send, with
				// FilePath last.
				String body = String.format("用户%1$s发来的文件", item.FromUserName);
				mail.send(body, body, fromMail, toMail, item.FilePath);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The slot is freed first so that the SendReightFile call below, or a later bind, can
			// start a new mail.
			sendFileTask = null;
			if (result) {
				// Status is changed through Power.PlusValue with 2 and then 1 and stored;
				// SendReightFile then redraws the status line from the new value.
				item.Status = Power.PlusValue(item.Status, 2);
				item.Status = Power.PlusValue(item.Status, 1);
				message.Update(item, "", "Status", "");
				SendReightFile(holder, item);

				// The body is overwritten in place with a notice naming the file and toMail, then
				// sent as a normal chat message with the default handler.
				item.Body = String.format("我已发将文件 %1$s 发送到您的邮箱 %2$s 请查收", FileHelper.getFileName(item.FilePath), toMail);
				SendContent(item);
			} else {
				// On failure Status is left unchanged, so a later bind with bit 2 still set tries
				// the mail again.
				holder.tvStatus.setText("发送失败");
			}

		}

		@Override
		protected void onCancelled() {
			// Clears the slot so a cancelled task does not block later mails.
			sendFileTask = null;
		}
	}

	/**
	 * Holder for tip rows: the constructor renders the body as HTML at once and tags the view, and
	 * getView updates tv_body directly on reuse.
	 */
	class TipHolder {
		TextView tv_body;

		public TipHolder(View v, EChatMessage model) {
			tv_body = (TextView) v.findViewById(R.id.tv_body);
			tv_body.setText(Html.fromHtml(model.Body));
			v.setTag(this);
		}
	}

	/**
	 * Looks up the right image row's views in its constructor and tags the view with itself, so
	 * creating it completes the lookups.
	 */
	public class RightImageHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView image;
		public ImageView tvHead;
		public ProgressBar progressBar;
		public View ll1;
		public View ll2;
		public TextView tvStatus;
		public boolean isComMsg = true;
		public View rl_content;

		public RightImageHolder(View v) {

			rl_content = v.findViewById(R.id.rl_content);
			tvSendTime = (TextView) v.findViewById(R.id.tv_sendtime);
			tvUserName = (TextView) v.findViewById(R.id.tv_username);
			tvContent = (TextView) v.findViewById(R.id.tv_chatcontent);
			tvHead = (ImageView) v.findViewById(R.id.iv_userhead);
			isComMsg = true;
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
			ll1 = v.findViewById(R.id.ll1);
			ll2 = v.findViewById(R.id.ll2);
			tvStatus = (TextView) v.findViewById(R.id.tv_status);
			image = (ImageView) v.findViewById(R.id.image);
			v.setTag(this);
		}
	}

	/**
	 * Messages with an upload in flight. Each is added before QiniuHelper.putFile and removed in
	 * both callbacks, so a failed upload is retried on the next bind. Membership follows
	 * EChatMessage's equals and hashCode.
	 */
	private final Set<EChatMessage> uploadingImages = new HashSet<EChatMessage>();

	/**
	 * Shows a right-side image: a Qiniu URL at 640x480 when FileKey is set, otherwise a scaled
	 * copy of the local file. It also opens the picture viewer on click and starts the upload for
	 * messages still waiting. Any exception is caught and printed, so a bad file leaves the row
	 * partly bound.
	 */
	private void BindRightImage(final RightImageHolder holder, final EChatMessage item, final int position) {
		try {
			Log.d(TAG, JsonUtils.toJson(item));
			getFace(UserID, holder.tvHead, position);
			if (!TextUtils.isEmpty(item.FileKey)) {
				String imagePath = QiniuHelper.getUrl(item.FileKey, 640, 480)
						.trim();
				imageLoader.displayImage(imagePath, holder.image, ImageOptions, imageLoadingListener);
			} else {
				// The local file is decoded and scaled to 640x480, then written to the cache dir
				// under an MD5-based name from FilePath, so the loader reads the smaller file.
				Bitmap bd = DrawingHelper.fileToBitmap(new File(item.FilePath));
				Bitmap bm = DrawingHelper.zoomImg(bd, 640, 480);
				if (bm != null) {
					String fn = FileHelper.getMD5FileName(item.FilePath);
					File cacheDir = Helper.getCacheDir(mContext);
					DrawingHelper.storeInSD(bm, cacheDir.toString(), fn);
					imageLoader.displayImage("file:///" + new File(cacheDir, fn).toString(), holder.image, ImageOptions,
							imageLoadingListener);
				} else {
					// If scaling gives null, the original file is shown.
					imageLoader.displayImage("file:///" + item.FilePath, holder.image, ImageOptions,
							imageLoadingListener);
				}
				// The loader was given a file URI, not bm, so the scaled bitmap can be recycled
				// once it is written.
				if (bm != null) {
					bm.recycle();
				}
			}

			// The listener captures item, so the viewer opens with this message's image first;
			// each bind replaces the listener.
			holder.rl_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent img = new Intent(mContext, ShowPicturesActivity.class);
					img.putExtra("items", (Serializable) getImageItems(item));
					mContext.startActivity(img);
				}
			});

			// 上传本地图片后再发送消息
			if ((item.Status | 2) == item.Status && !uploadingImages.contains(item)) {
				// Only a message that is not already uploading starts an upload, so binding it
				// again, in any view, does not start a second one. Only
				// messages with status bit 2 set are uploaded.
				uploadingImages.add(item);
				holder.progressBar.setVisibility(View.VISIBLE);
				// The callbacks capture the holder and item from this bind.
				QiniuHelper.putFile(item.FilePath, new CallBack() {

					@Override
					public void onSuccess(UploadCallRet ret) {
						// On success the message leaves the set and its Status changes through
						// PlusValue 2 and MinusValue 1. The upload hash becomes FileKey, both
						// columns are stored, and the body is set to [图片] before SendContent posts
						// it.
						uploadingImages.remove(item);
						holder.progressBar.setVisibility(View.GONE);
						item.Status = Power.PlusValue(item.Status, 2);
						item.Status = Power.MinusValue(item.Status, 1);
						item.FileKey = ret.getHash();
						message.Update(item, "", "Status,FileKey", "");
						item.Body = "[图片]";
						SendContent(item);
					}

					@Override
					public void onProcess(long current, long total) {
					}

					@Override
					public void onFailure(CallRet ret) {
						// Failure only clears the in-flight mark and the spinner; Status keeps bit
						// 2, so the next bind uploads again.
						uploadingImages.remove(item);
						holder.progressBar.setVisibility(View.GONE);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same lookups as RightImageHolder, for the left image layout.
	 */
	public class LeftImageHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView image;
		public ImageView tvHead;
		public ProgressBar progressBar;
		public View ll1;
		public View ll2;
		public TextView tvStatus;
		public boolean isComMsg = true;
		public View rl_content;

		public LeftImageHolder(View v) {

			rl_content = v.findViewById(R.id.rl_content);
			tvSendTime = (TextView) v.findViewById(R.id.tv_sendtime);
			tvUserName = (TextView) v.findViewById(R.id.tv_username);
			tvContent = (TextView) v.findViewById(R.id.tv_chatcontent);
			tvHead = (ImageView) v.findViewById(R.id.iv_userhead);
			isComMsg = true;
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
			ll1 = v.findViewById(R.id.ll1);
			ll2 = v.findViewById(R.id.ll2);
			tvStatus = (TextView) v.findViewById(R.id.tv_status);
			image = (ImageView) v.findViewById(R.id.image);
			v.setTag(this);
		}
	}

	/**
	 * Left images always load from FileKey at 640x480. The name row follows hideFromUserInfo but
	 * not the lawyer flag.
	 */
	private void BindLeftImage(LeftImageHolder holder, final EChatMessage item, final int position) {
		try {
			getFace(item.FromUserID, holder.tvHead, position);
			String imageUrl = QiniuHelper.getUrl(item.FileKey, 640, 480)
					.trim();
			imageLoader.displayImage(imageUrl, holder.image, ImageOptions, imageLoadingListener);

			if (isHideFromUserInfo()) {
				holder.tvUserName.setText("-");
			} else {
				holder.tvUserName.setText(
						String.format("%1$s(%2$s)", item.FromUserName, userinfo.getUserID(item.FromUserID)));
			}

			holder.rl_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent img = new Intent(mContext, ShowPicturesActivity.class);
					img.putExtra("items", (Serializable) getImageItems(item));
					mContext.startActivity(img);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Picks a layout from the side and MsgType. The right side handles 11 image, 12 voice, 13 file
	 * text and 1, 2, 3, 10 text; the left side handles 11 image and 1, 2, 3, 10, 1094 text; any
	 * other type becomes a tip row. A recycled view is reused only when its tag is the needed
	 * holder class, otherwise a new row is inflated.
	 */
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		EChatMessage item = getItem(position);
		Log.d(TAG, JsonUtils.toJson(item));
		// The previous message, null for the first row, decides whether the time label shows.
		EChatMessage item1 = getItem(position - 1);

		LeftTextHolder lHolder;
		RightTextHolder rHolder;
		LeftImageHolder lImage;
		RightImageHolder rImage;
		RightVoiceHolder rVoice;
		// Side depends only on FromUserID; until setUserID is called UserID is 0, so only messages
		// from sender 0 land on the right.
		boolean isRight = UserID == item.FromUserID ? true : false;

		// 是否显示时间
		boolean isShowTime = showTime(item.getCreated(), item1 != null ? item1.Created : null);
		if (convertView == null) {
			if (isRight) {
				switch (item.MsgType) {
				case 11:
					// Inflated without a parent; the holder's constructor sets the view's tag.
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_image, null);
					rImage = new RightImageHolder(convertView);
					BindRightImage(rImage, item, position);
					break;
				case 12:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_voice, null);
					rVoice = BindRightVoice(convertView, new RightVoiceHolder());
					setRightVoice(rVoice, item, position, isShowTime);
					break;
				case 13:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_text, null);
					rHolder = BindRightText(convertView, new RightTextHolder());
					setRightText(rHolder, item, position, isShowTime);
					// Type 13 rows also drive the file mail status on every bind.
					SendReightFile(rHolder, item);
					break;
				case 1:
				case 2:
				case 3:
				case 10:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_text, null);
					rHolder = BindRightText(convertView, new RightTextHolder());
					setRightText(rHolder, item, position, isShowTime);
					break;
				default:
					// Unlisted types on the right become tip rows showing Body as HTML.
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_tip, null);
					new TipHolder(convertView, item);
					break;
				}
			} else {
				switch (item.MsgType) {
				case 11:

					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_left_image, null);
					lImage = new LeftImageHolder(convertView);
					BindLeftImage(lImage, item, position);
					break;
				case 1:
				case 2:
				case 3:
				case 10:
				case 1094:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_left_text, null);
					lHolder = BindLeftText(convertView, new LeftTextHolder());
					setLeftText(lHolder, item, position, isShowTime);
					break;
				default:
					// Unlisted types on the left, including voice type 12, become tip rows.
					convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_tip, null);
					new TipHolder(convertView, item);
					break;
				}
			}
		} else {
			if (isRight) {
				switch (item.MsgType) {
				case 11:
					// The tag decides reuse; a view of another layout is dropped and a fresh image
					// row is inflated.
					if (convertView.getTag() instanceof RightImageHolder) {
						rImage = (RightImageHolder) convertView.getTag();
						BindRightImage(rImage, item, position);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_image,
								null);
						rImage = new RightImageHolder(convertView);
						BindRightImage(rImage, item, position);
					}
					break;
				case 12:
					if (convertView.getTag() instanceof RightVoiceHolder) {
						rVoice = (RightVoiceHolder) convertView.getTag();
						setRightVoice(rVoice, item, position, isShowTime);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_voice,
								null);
						rVoice = BindRightVoice(convertView, new RightVoiceHolder());
						setRightVoice(rVoice, item, position, isShowTime);
					}
					break;
				case 13:
					if (convertView.getTag() instanceof RightTextHolder) {
						rHolder = (RightTextHolder) convertView.getTag();
						setRightText(rHolder, item, position, isShowTime);
						SendReightFile(rHolder, item);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_text,
								null);
						rHolder = BindRightText(convertView, new RightTextHolder());
						setRightText(rHolder, item, position, isShowTime);
						SendReightFile(rHolder, item);
					}
					break;
				case 1:
				case 2:
				case 3:
				case 10:
					if (convertView.getTag() instanceof RightTextHolder) {
						rHolder = (RightTextHolder) convertView.getTag();
						setRightText(rHolder, item, position, isShowTime);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_right_text,
								null);
						rHolder = BindRightText(convertView, new RightTextHolder());
						setRightText(rHolder, item, position, isShowTime);
					}
					break;
				default:
					// A tip view is updated in place; only its HTML body changes.
					if (convertView.getTag() instanceof TipHolder) {
						TipHolder th = (TipHolder) convertView.getTag();
						th.tv_body.setText(Html.fromHtml(item.Body));
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_tip, null);
						new TipHolder(convertView, item);
					}
					break;
				}
			} else {
				switch (item.MsgType) {
				case 11:
					if (convertView.getTag() instanceof LeftImageHolder) {
						lImage = (LeftImageHolder) convertView.getTag();
						BindLeftImage(lImage, item, position);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_left_image, null);
						lImage = new LeftImageHolder(convertView);
						BindLeftImage(lImage, item, position);
					}
					break;
				case 1:
				case 2:
				case 3:
				case 10:
				case 1094:
					if (convertView.getTag() instanceof LeftTextHolder) {
						lHolder = (LeftTextHolder) convertView.getTag();
						setLeftText(lHolder, item, position, isShowTime);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_left_text, null);
						lHolder = BindLeftText(convertView, new LeftTextHolder());
						setLeftText(lHolder, item, position, isShowTime);
					}

					break;
				default:
					if (convertView.getTag() instanceof TipHolder) {
						TipHolder th = (TipHolder) convertView.getTag();
						th.tv_body.setText(Html.fromHtml(item.Body));
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_tip, null);
						new TipHolder(convertView, item);
					}
					break;
				}
			}
		}
		return convertView;
	}

	/**
	 * Click handler for a face image. At click time it looks up the message by the stored position
	 * and passes the view, message and position to each registered listener; it does nothing when
	 * none are set.
	 */
	class ItemListener implements View.OnClickListener {
		private int m_position;

		public ItemListener(int pos) {
			m_position = pos;
		}

		@Override
		public void onClick(View v) {
			if (ButtonListeners != null) {
				EChatMessage model = getItem(m_position);
				for (OnItemListener item : ButtonListeners) {
					item.onClick(v, model, m_position);
				}
			}
		}

	}

	/**
	 * Loads a user's face from a fixed path under Config.StaticUrl with HeadOptions; id 42 gives
	 * StaticUrl + Uploads/UserFiles/42/face.png. It also replaces the image's click listener with
	 * one for pos.
	 */
	public void getFace(int id, ImageView iv, int pos) {

		String faceUrl = Config.StaticUrl + "Uploads/UserFiles/" + id + "/face.png";
		imageLoader.displayImage(faceUrl, iv, HeadOptions, imageLoadingListener);
		iv.setOnClickListener(new ItemListener(pos));
	}

	/**
	 * Callback for face clicks, given the row's message and position.
	 */
	public static interface OnItemListener {
		void onClick(View v, EChatMessage item, int position);
	}

	/** 设置添加按钮监听 **/
	private OnItemListener[] ButtonListeners;

	public OnItemListener[] getButtonListeners() {
		return ButtonListeners;
	}

	/**
	 * Replaces the whole array; calling with no arguments stores an empty array, which notifies no
	 * one.
	 */
	public void setButtonListeners(OnItemListener... listener) {
		this.ButtonListeners = listener;
	}

	public String getApiUri() {
		return apiUri;
	}

	/**
	 * Read by SendContent on each send, so a change affects later posts only.
	 */
	public void setApiUri(String apiUri) {
		this.apiUri = apiUri;
	}

}
