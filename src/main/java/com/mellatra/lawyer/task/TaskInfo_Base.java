/*
 * Shows one task's detail screen inside TaskDetailsActivity. It binds the activity's ETaskInfo
 * into views cached by ViewHolder, fills a list with the task's log entries, and offers timeout,
 * completion and rating actions. onCreate reads TaskID and the shared Task and Product objects,
 * onCreateView builds holder, onStart binds the activity's model once, and a delayed getLogs call
 * follows onActivityCreated. Status is a bit set tested as (Status | flag) == Status, and its bits
 * decide which rows, buttons and dialogs appear, while background actions are AsyncTasks kept in
 * fields so onDestroy can cancel them.
 */
package com.mellatra.lawyer.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.Product;
import com.mellatra.bll.Task;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.ETaskInfo;
import com.mellatra.userinfo.LawyerDetailsActivity;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.CustomDialog;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.TimeTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo_Base extends BaseFragment implements OnClickListener {
	/**
	 * Created in onCreateView, so any DataBind before the view exists would dereference null.
	 */
	private ViewHolder holder;
	/**
	 * Read from the activity intent extra "TaskID", defaulting to 0, and sent with every request
	 * this fragment makes.
	 */
	public int TaskID;
	/**
	 * Last task bound; stays null until DataBind receives a non-null task, and the click handlers
	 * below read it.
	 */
	private ETaskInfo model;
	protected String TAG = "TaskDetails";
	private Task task;
	private GetRemoteDataTask getRemoteDataTask;
	/**
	 * Kept so a second timeout prompt is not stacked while one is still showing.
	 */
	private CustomDialog dialog;
	/**
	 * Non-null while a timeout request runs; SetTimeout(int) ignores new requests until the task
	 * resets it.
	 */
	private SetTimeoutTask setTimeoutTask = null;
	private SetCompleteTask setCompleteTask = null;
	private AsyncTask<Context, Void, Boolean> ratingTask = null;
	private TaskDetailsActivity activity;
	private Product product;
	private Adapter adapter;
	private EAppInfo appinfo;

	/**
	 * Tick events do nothing; when the countdown finishes its view is hidden.
	 */
	private TimeTextView.TickerInterface ticker = new TimeTextView.TickerInterface() {

		@Override
		public void onTicker(TimeTextView sender) {
		}

		@Override
		public void onFinish(TimeTextView sender) {
			sender.setVisibility(View.GONE);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Binds only when nothing is bound yet, so restarts do not rebind; isNewData is false
		// here, so this path never raises the timeout prompt.
		if (model == null) {
			DataBind(activity.getModel(), false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getActivity().getIntent();
		TaskID = intent.getIntExtra("TaskID", 0);
		adapter = new Adapter(getActivity());
		task = Task.getInstance(getActivity());
		// The cast assumes the host is TaskDetailsActivity; any other host throws
		// ClassCastException here.
		activity = (TaskDetailsActivity) getActivity();
		appinfo = app.getAppInfo();
		product = Product.getInstance(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posts the log request 100 ms later on the current thread's looper instead of running it
		// inline.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getLogs();
			}
		}, 100);
	}

	/**
	 * Requests the task's log entries with order asc, rows 0 and page 1, then replaces the
	 * adapter's contents with the parsed rows; any parse or bind exception is printed and leaves
	 * the list as it was or already cleared.
	 */
	public void getLogs() {
		RequestParams data = new RequestParams();
		data.put("taskid", TaskID);
		data.put("method", "getlogs");
		data.put("order", "asc");
		data.put("rows", 0);
		data.put("page", 1);
		GoTo(new Api("get", Config.getApiUrl() + "task"), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String body) {
				try {
					DataBind(JsonUtils.fromJson(body, LogItems.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A null rows list makes addAll throw after clear, and the exception is caught by the caller's
	 * try block.
	 */
	private void DataBind(LogItems items) {
		adapter.setData(items.rows);
	}

	/**
	 * Mirrors the response body: rows carries the log entries.
	 */
	class LogItems {
		private List<ELog> rows;
	}

	/**
	 * One log entry: Body is rendered as HTML in the row, Created is shown as its time.
	 */
	class ELog {
		private String Body;
		private Date Created;
	}

	class Adapter extends BaseAdapter {
		private List<ELog> list = new ArrayList<ELog>();
		private Context context;

		public Adapter(Context context) {
			this.context = context;
		}

		/**
		 * Copies the entries into the adapter's own list, so later changes to the caller's list do
		 * not reach the view until setData is called again.
		 */
		public void setData(List<ELog> list) {
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ELog getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ELog item = getItem(position);
			// New rows build an ItemHolder that stores itself as the view tag; recycled rows fetch
			// that holder back instead of looking views up again.
			if (convertView == null) {
				// Inflating with a null parent means the row layout's root layout parameters are
				// not applied.
				convertView = LayoutInflater.from(this.context).inflate(R.layout.log_item, null);
				new ItemHolder(convertView).DataBind(item);
			} else {
				((ItemHolder) convertView.getTag()).DataBind(item);
			}
			return convertView;
		}

		class ItemHolder {
			private TextView log_time;
			private TextView log_type;
			private TextView log_title;

			public ItemHolder(View v) {
				log_time = ViewUtils.findViewById(v, R.id.log_time);
				log_type = ViewUtils.findViewById(v, R.id.log_type);
				// The type label is hidden in every row.
				log_type.setVisibility(View.GONE);
				log_title = ViewUtils.findViewById(v, R.id.log_title);
				v.setTag(this);
			}

			public void DataBind(ELog item) {
				// Formatted as month-day followed by hours, minutes and seconds.
				log_time.setText(TimeUtils.toString(item.Created, "MM-dd HH:mm:ss"));
				log_title.setText(Html.fromHtml(item.Body));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the handler stored under 2 for this fragment's id before cancelling whatever
		// background tasks are still held.
		app.removeHandler(2, getId());
		if (getRemoteDataTask != null) {
			getRemoteDataTask.cancel(true);
		}
		if (setCompleteTask != null) {
			setCompleteTask.cancel(true);
		}
		if (setTimeoutTask != null) {
			setTimeoutTask.cancel(true);
		}
		if (ratingTask != null) {
			ratingTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Shows the timeout prompt unless one is already visible; the message includes
	 * appinfo.RepushTimeout minutes, button 1 sends action 1 (change lawyer), button 2 sends
	 * action 2 (cancel the order now), and button 3 does nothing.
	 */
	private void SetTimeout() {
		if (dialog == null || !dialog.isShowing()) {
			String body = String.format("您的订单已超时，是否选择退单，%1$s分钟后系统自动为您更换新律师.",
					appinfo.RepushTimeout);
			dialog = CustomDialog.show(getActivity(), "订单超时", body, false, new CustomDialog.OnClickListioner() {
				@Override
				public void onButton3Click(CustomDialog sender) {

				}

				@Override
				public void onButton2Click(CustomDialog sender) {
					SetTimeout(2);
					sender.dismiss();
				}

				@Override
				public void onButton1Click(CustomDialog sender) {
					SetTimeout(1);
					sender.dismiss();
				}
			});
			dialog.setButton1Text("更换律师");
			dialog.setButton2Text("立即退单");
			dialog.show();
		}
	}

	/**
	 * Acts as a single-flight guard: while a timeout request is pending, further clicks do
	 * nothing.
	 */
	private void SetTimeout(int action) {
		if (setTimeoutTask == null) {
			activity.ShowLoading(true);
			setTimeoutTask = new SetTimeoutTask();
			setTimeoutTask.execute(action);
		}
	}

	/**
	 * Calls task.SetTimeout off the main thread; an exception is turned into an EMessage with Code
	 * 500 and the exception text, so onPostExecute always has a message to show.
	 */
	private class SetTimeoutTask extends AsyncTask<Integer, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				msg = task.SetTimeout(TaskID, app.getUserID(), params[0]);
				return true;
			} catch (Exception e) {
				msg = new EMessage();
				msg.Code = 500;
				msg.Message = e.getMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The guard is cleared first so a new request may start; the item is reloaded only
			// when the server answered 200.
			setTimeoutTask = null;
			activity.ShowLoading(false);
			showMessage(msg.Message);
			if (msg.Code == HttpStatus.SC_OK) {
				activity.LoadItem();
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the guard must also be cleared here.
			setTimeoutTask = null;
		}
	}

	/**
	 * Sends task.SetComplete with 0 and the boolean argument, using the same Code 500 fallback as
	 * the timeout task.
	 */
	private class SetCompleteTask extends AsyncTask<Boolean, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				msg = task.SetComplete(TaskID, 0, app.getUserID(), params[0]);
				return true;
			} catch (Exception e) {
				msg = new EMessage();
				msg.Code = 500;
				msg.Message = e.getMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			setCompleteTask = null;
			activity.ShowLoading(false);
			showMessage(msg.Message);
			if (msg.Code == HttpStatus.SC_OK) {
				// On 200, the stored task status is updated from msg.SubCode with -1f as the
				// rating value, then a bundle with Method 3003 and TaskID is sent on channel 2.
				task.SetStatus(TaskID, msg.SubCode, -1f);
				Bundle bun = new Bundle();
				bun.putInt("Method", 3003);
				bun.putInt("TaskID", TaskID);
				SendMessage(2L, bun);
			}
		}

		@Override
		protected void onCancelled() {
			setCompleteTask = null;
		}
	}

	/**
	 * Fetches product info from the server, stores it through product.Insert with the listed
	 * columns, and binds it; HTTP failures are ignored and JSON errors only printed.
	 */
	public void GetProductItem(int productid) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("productid", productid);
		HttpHelper.invoke("product", "getinfo", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String res = new String(arg2);
				System.out.println(res);
				try {
					JSONObject json = new JSONObject(res);
					if (json != null) {
						EProduct model = new EProduct(json);
						product.Insert(model,
								"Price,ColumnID,Kind,ProductName,ProductID,Status,Intro,Details,UserID");
						DataBind(model);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

			}

		});

	}

	/**
	 * A null product means a cache miss, which triggers GetProductItem, and that call comes back
	 * here with a real product. A non-null product sets the icon from the drawable named icon_st_
	 * plus its ColumnID, so ColumnID 5 looks up icon_st_5, and getIdentifier returning 0 leaves
	 * the icon unchanged.
	 */
	public void DataBind(EProduct model) {
		if (model == null) {
			// Depends on this.model already being assigned, which DataBind(ETaskInfo) does before
			// it reaches this call.
			if (this.model.ProductID > 0) {
				GetProductItem(this.model.ProductID);
			}
		} else {
			int resId = getResources().getIdentifier("icon_st_" + model.ColumnID, "drawable",
					getActivity().getPackageName());
			if (resId > 0) {
				holder.vIcon.setImageResource(resId);
			}
		}
	}

	/**
	 * Does nothing when the task is null or the fragment is detached; isNewData is true only from
	 * GetRemoteDataTask and is what allows the timeout prompt.
	 */
	public void DataBind(ETaskInfo model, boolean isNewData) {
		Fetch.Debug(TAG, "绑定订单详情数据");
		if (model == null || getActivity() == null) {
			return;
		}
		this.model = model;
		holder.tip.setText(activity.getTipText(model));
		// The tip line is shown only when getTipText produced non-empty text.
		if (!TextUtils.isEmpty(holder.tip.getText().toString())) {
			holder.tip.setVisibility(View.VISIBLE);
		} else {
			holder.tip.setVisibility(View.GONE);
		}
		// 订单超时时提示用户选择处理方式
		if (isNewData && (model.Status | 0x100) == model.Status
				&& (model.Status | 0x40) != model.Status) {
			// Requires bit 0x100 set and bit 0x40 clear: Status 0x100 prompts, Status 0x140 does
			// not.
			SetTimeout();
		}

		// The icon comes from TaskType here, and a cached product bound at the end can replace it
		// with its ColumnID icon.
		int resId = getResources().getIdentifier("icon_st_" + model.TaskType, "drawable",
				getActivity().getPackageName());
		if (resId > 0) {
			holder.vIcon.setImageResource(resId);
		}
		// The phone row shows for types 2 and 3 and hides for 1 and 4; any other type keeps its
		// previous visibility.
		switch (model.TaskType) {
		case 1:
			holder.ll_law_tel.setVisibility(View.GONE);
			break;
		case 2:
			holder.ll_law_tel.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.ll_law_tel.setVisibility(View.VISIBLE);
			break;
		case 4:
			holder.ll_law_tel.setVisibility(View.GONE);
			break;
		}
		holder.tv_law_tel.setText(model.LawTelephone);
		Fetch.Debug(TAG, "UserID=" + model.UserID);
		Fetch.Debug(TAG, "LawyerID=" + model.OwnerLawyerID);
		holder.vTitle.setText(model.TaskName);
		holder.vStatus.setText(activity.statusText(model));
		holder.vDescriptions.setText(model.Descriptions);
		if (TextUtils.isEmpty(model.Descriptions)) {
			holder.ll_descriptions.setVisibility(View.GONE);
		} else {
			holder.ll_descriptions.setVisibility(View.VISIBLE);
		}

		// Column label precedence: Kind 2 gets a fixed community lawyer label, then a dictionary
		// lookup in group 2 by serviceType, then the activity's column name.
		if (model.Kind == 2) {
			holder.vColumnName.setText("社区律师服务");
		} else if (model.serviceType > 0) {
			holder.vColumnName.setText(Dictionary.getInstance(activity).getValue(2, String.valueOf(model.serviceType)));
		} else {
			holder.vColumnName.setText(activity.getColumnName(model.ColumnID));
		}

		int _status = model.Status;
		// The rating area opens when bit 0x10 or 0x20 is set. With 0x10, button1 and the tip
		// confirm completion; with 0x20 and no 0x2000, button1 submits a rating; with 0x2000 set,
		// the rating box and button2 appear instead. For example, 0x20 shows the rating button and
		// 0x2020 shows a read-only bar.
		if ((_status | 0x10) == _status || (_status | 0x20) == _status) {
			holder.ll1.setVisibility(View.VISIBLE);
			// A rating of 0 keeps the bar's current value, which ViewHolder starts at 5.
			if (model.Rating > 0)
				holder.ratingBar1.setRating(model.Rating);
			// The bar becomes read-only once bit 0x2000 is set.
			holder.ratingBar1.setIsIndicator((_status | 0x2000) == _status);
			holder.button1.setVisibility(View.GONE);
			if ((_status | 0x10) == _status) {
				holder.tip.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.OnConfirmComplete(false);
					}
				});
				holder.button1.setVisibility(View.VISIBLE);
				holder.button1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.OnConfirmComplete(false);
					}
				});
			} else if ((_status | 0x2000) != _status) {
				holder.button1.setVisibility(View.VISIBLE);
				holder.button1.setText("评价");
				holder.button1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the bar's value as it is at click time, not the value from
						// binding.
						doRating(holder.ratingBar1.getRating());
					}
				});
			} else if ((_status | 0x2000) == _status) {
				holder.rating_box.setVisibility(View.VISIBLE);
				holder.tip.setOnClickListener(null);
				holder.button2.setVisibility(View.VISIBLE);
			}
		}

		// Acceptance details show only when bits 2 and 0x40 are both clear.
		if ((_status | 2) != _status && (_status | 0x40) != _status){
			holder.vInclude1.setVisibility(View.VISIBLE);
			holder.vAcceptTime.setText(TimeHelper.toString(model.AcceptTime, "yyyy-MM-dd HH:mm"));
			if(TextUtils.isEmpty(model.LawFirmName)){
				holder.ll_lawfirm.setVisibility(View.GONE);
			}else{
				holder.vAcceptLawfirm.setText(model.LawFirmName);
				holder.ll_lawfirm.setVisibility(View.VISIBLE);
			}
			// Shown as FullName followed by the value from userinfo.getUserID in parentheses.
			holder.vAcceptLawyer.setText(String.format("%1$s(%2$s)", model.FullName, userinfo.getUserID(model.OwnerLawyerID)));
		}else{
			holder.vInclude1.setVisibility(View.GONE);
		}
		
		if(model.ProductID >0){
			// Uses the cached product if there is one; a null result starts the network fetch in
			// DataBind(EProduct).
			DataBind(product.getItem(model.ProductID));
		}
	}

	// 提交评分，更新后状态
	private void doRating(final float r) {
		// Runs task.doRating in the background, turning errors into Code 500. On 200 it hides
		// button1, locks the bar, stores msg.ItemID with the bar's rating through SetStatus, and
		// reloads the item.
		activity.ShowLoading(true);
		ratingTask = new AsyncTask<Context, Void, Boolean>() {
			EMessage msg;

			@Override
			protected Boolean doInBackground(Context... arg0) {
				try {
					msg = task.doRating(TaskID, app.getUserID(), r);
					return true;
				} catch (Exception e) {
					msg = new EMessage();
					msg.Code = 500;
					msg.Message = e.getMessage();
					return false;
				}
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				activity.ShowLoading(false);
				showMessage(msg.Message);
				if (msg.Code == HttpStatus.SC_OK) {
					holder.button1.setVisibility(View.GONE);
					holder.ratingBar1.setIsIndicator(true);
					task.SetStatus(TaskID, msg.ItemID, holder.ratingBar1.getRating());
					activity.LoadItem();
				}
			}
		}.execute(getActivity(), null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// holder is created here, and ViewHolder hands it the adapter built in onCreate, so
		// onCreate must already have run.
		View view = inflater.inflate(R.layout.activity_task_details, container, false);
		holder = new ViewHolder(view);
		GuideDialog.ShowGuide(getActivity(), getId(), R.drawable.guide_direction2);
		return view;
	}

	/**
	 * Loads the task with task.getItem; a null result or an exception (logged) yields false, and
	 * only success binds the task as new data and asks the activity to rebind.
	 */
	public class GetRemoteDataTask extends AsyncTask<String, Void, Boolean> {

		ETaskInfo data = null;

		@Override
		protected Boolean doInBackground(String... noparam) {
			try {
				data = task.getItem(TaskID);
				return data != null;
			} catch (Exception e) {
				Fetch.Debug(TAG, e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			getRemoteDataTask = null;
			activity.ShowLoading(false);
			if (result) {
				DataBind(data, true);
				activity.ReDataBind();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only button2 is handled. It starts the plugin activity with the lawyer's avatar URL, the
		// user id, the name and the task id, all read from model.
		switch (view.getId()) {
		case R.id.button2:
			Bundle data = new Bundle();
			data.putString("avatarUri", Config.getUserFaceUrl(model.OwnerLawyerID));
			data.putLong("userid", model.UserID);
			data.putString("realname", model.FullName);
			data.putLong("itemid", model.TaskID);
			app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.GiftMoneyActivity", data);
			break;
		}
	}

	private class ViewHolder {
		private MyListView myListView1;
		private View ll_descriptions;
		private View rating_box;
		private TextView vTitle;
		private TextView vStatus;
		private TextView vDescriptions;
		private TextView vAcceptTime;
		private TextView vColumnName;
		private TextView vAcceptLawfirm;
		/**
		 * 负责律师
		 */
		private TextView vAcceptLawyer;
		private ImageView vIcon;
		private View vInclude1;
		private LinearLayout ll1;
		private Button button1;
		private Button button2;
		private RatingBar ratingBar1;
		private TextView tip;
		private View ll_law_tel;
		private TextView tv_law_tel;
		private TimeTextView vTimeout;
		private View ll_lawfirm;

		public ViewHolder(View view) {
			myListView1 = ViewUtils.findViewById(view, R.id.myListView1);
			myListView1.setAdapter(adapter);
			ll_descriptions = view.findViewById(R.id.ll_descriptions);

			rating_box = view.findViewById(R.id.rating_box);
			// Stays hidden until DataBind finds bit 0x2000 set without bit 0x10.
			rating_box.setVisibility(View.GONE);

			vTitle = (TextView) view.findViewById(R.id.title);
			vStatus = (TextView) view.findViewById(R.id.status);
			vDescriptions = (TextView) view.findViewById(R.id.descriptions);
			vAcceptTime = (TextView) view.findViewById(R.id.accept_time);
			vColumnName = (TextView) view.findViewById(R.id.columnName);
			vAcceptLawfirm = (TextView) view.findViewById(R.id.accept_lawfirm);
			vAcceptLawyer = (TextView) view.findViewById(R.id.accept_lawyer);
			vIcon = (ImageView) view.findViewById(R.id.icon);
			vInclude1 = view.findViewById(R.id.include1);
			ll1 = (LinearLayout) view.findViewById(R.id.ll1);
			button1 = (Button) view.findViewById(R.id.button1);
			button2 = (Button) view.findViewById(R.id.button2);
			// The fragment itself receives button2 clicks through onClick.
			button2.setOnClickListener(TaskInfo_Base.this);
			ratingBar1 = (RatingBar) view.findViewById(R.id.ratingBar1);
			// Default shown until a bound task has a rating above 0.
			ratingBar1.setRating(5f);
			tip = (TextView) view.findViewById(R.id.tip);
			ll_law_tel = view.findViewById(R.id.ll_law_tel);
			tv_law_tel = (TextView) view.findViewById(R.id.tv_law_tel);
			vTimeout = (TimeTextView) view.findViewById(R.id.timeout);
			vTimeout.setTicker(ticker);
			
			ll_lawfirm = view.findViewById(R.id.ll_lawfirm);
			ll_lawfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds the law firm page URL from Config.HomeUrl and model.LawFirmID; the
					// row is visible only when LawFirmName is non-empty.
					String url = Config.HomeUrl + "InfoDetail/Lawfirm?lawfirmid=" + model.LawFirmID;
					doOpenUrl(url);
				}
			});
			view.findViewById(R.id.ll_lawyer).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Newer app versions fetch the lawyer profile through toApi and pass the raw
					// body to LawyerDetailsActivity; older ones launch the plugin detail screen
					// with the lawyer id as a string.
					if(app.isNewVersion()){
						activity.toApi("personal_lawyerinfo_base", new ResponseHandler() {
							@Override
							public void onSuccess(Response response, String body) {
								Intent intent = new Intent(getActivity(), LawyerDetailsActivity.class);
								intent.putExtra("UserID", model.OwnerLawyerID);
								intent.putExtra("responseBody", body);
								startActivity(intent);
							}
						});
					}else{
						Bundle data = new Bundle();
						data.putString("PrimaryKey", String.valueOf(model.OwnerLawyerID));
						app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity", data);
					}
				}

			});
			
			// The click listener is attached only when the layout contains the phone row.
			if(ll_law_tel != null){
				ll_law_tel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the call dialog for the task's lawyer phone and shows it.
						activity.CallLawyer(model.LawTelephone, "","").show();
					}
				});
			}

		}
	}
}
