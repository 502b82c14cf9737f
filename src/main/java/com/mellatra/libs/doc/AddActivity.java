/*
 * Builds the document upload screen. It loads the server config (a tip, a list of columns and an
 * upload URL), lets the user pick a column from a popup list, enter a title and description, and
 * add files. Submitting first posts doAdd to the media API to get an item id and notify URL, then
 * posts the files to the config's upload path. The id and URL are kept, so a retry skips the doAdd
 * step. The title, description and chosen column are saved to SpUtils in onDestroy and restored
 * when the view holder is built, so a draft survives leaving the screen.
 */
package com.mellatra.libs.doc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.AbstractAction;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MyListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class AddActivity extends BaseActivity implements OnClickListener, OnItemClickListener {

	private String tag = AddActivity.class.getSimpleName();
	private ViewHolder holder;
	private SpUtils sp;
	public PopupWindow popupWindow;
	private TextView currentButton;
	private Data entryData;
	private Column selColumn;
	private Adapter adapter;
	/**
	 * Backing list of chosen files. The same list object is handed to Adapter, so additions and
	 * removals made there show up here and in getFiles().
	 */
	private List<File> upFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);

		// A caller may pass a title extra. A missing or empty one falls back to the default upload
		// title.
		String title = IntentUtils.getString(getIntent(), "title");
		if (TextUtils.isEmpty(title)) {

			title = "上传文档";
		}
		setTitle(title);

		sp = SpUtils.getInstance(this);
		// The adapter must exist before ViewHolder is built, because ViewHolder attaches it to
		// listView1. setTitle must also run first, since ViewHolder copies getTitle() into the
		// action bar.
		adapter = new Adapter(upFiles);
		holder = new ViewHolder(getWindow().getDecorView());

		// The config is fetched after the holder exists, so DataBind can fill views that are
		// already looked up.
		initEntry();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The draft fields are saved on every destroy, including after a successful upload.
		// ViewHolder.initData reads them back the next time the screen opens.
		sp.put("doc_up_title", holder.et_title.getText().toString());
		sp.put("doc_up_desc", holder.et_description.getText().toString());

		// A column is stored only when one was chosen, so a previously stored column stays in
		// place when none was picked this time.
		if (selColumn != null) {

			sp.put("doc_up_column", JsonUtils.toJson(selColumn));
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Pausing closes the column popup so it is not left showing over another screen.
		closePopupWindow();

	}

	public void closePopupWindow() {

		// The arrow is reset even when no popup is showing, so calling this repeatedly leaves the
		// button icon in the same state.
		setArrow(R.drawable.arrow_down3);

		if (popupWindow != null && popupWindow.isShowing()) {

			popupWindow.dismiss();
			// Clearing the reference lets showColumn build a new popup next time.
			popupWindow = null;
		}

	}

	private void setArrow(int resId) {

		if (currentButton != null) {
			// 设置button上右边的图片
			currentButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
		}

	}

	private void initEntry() {

		RequestParams data = new RequestParams();
		data.put("method", "getConfig");
		data.put("userid", app.getUserid());

		// Loads the config with a GET request. A non-200 Code, an unparsable body or a cancel all
		// close the screen, because uploading needs the returned uppath and column list.
		Api api = new Api("get", Config.getApiUrl() + "media");
		GoTo(api, data, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String responseBody) {

				Log.d(tag, responseBody);

				try {

					// A response that fails to parse is logged, and the screen closes.
					Data tmp = JsonUtils.fromJson(responseBody, Data.class);
					if (tmp.Code != 200) {

						showError(tmp.Message);
						finish();

					} else {

						DataBind(tmp);

					}

				} catch (Exception e) {

					e.printStackTrace();
					finish();
				}

			}

			@Override
			public void onCancel() {
				finish();
			}

		});

	}

	/**
	 * Stores the config for ColumnAdapter and doUpload, then enables the column button. Until this
	 * runs, tapping the column field does nothing.
	 */
	private void DataBind(Data data) {

		entryData = data;

		holder.tv_column.setOnClickListener(this);
		// The server tip replaces the default or stored tip only when it is non-empty.
		if (!TextUtils.isEmpty(data.Model.tip)) {

			holder.tv_tip.setText(Html.fromHtml(data.Model.tip));
		}

	}

	private void showColumn() {

		// A second tap while the popup is open is ignored. The reference is cleared on dismiss, so
		// a later tap opens the popup again.
		if (popupWindow == null) {

			currentButton = holder.tv_column;
			setArrow(R.drawable.arrow_up3);

			View view = LayoutInflater.from(this).inflate(R.layout.column_list, null, false);
			new ColumnHolder(view);

			popupWindow = new PopupWindow(view);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {

					setArrow(R.drawable.arrow_down3);
					popupWindow = null;
				}
			});
			// The popup is full size, so a touch anywhere on it reaches the root view's touch
			// listener below.
			popupWindow.setWidth(LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(LayoutParams.MATCH_PARENT);

			view.setOnTouchListener(new OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Any touch on the root closes the popup. Returning false means the event is
					// not consumed here.
					closePopupWindow();

					return false;
				}

			});
			view.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

						closePopupWindow();
					}

					return false;
				}
			});

			// Focusable lets the popup receive key events such as Back, and outside touches also
			// dismiss it.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();

			popupWindow.showAsDropDown(holder.popwin_location);
		}

	}

	/**
	 * Shape of the getConfig reply, filled by JsonUtils.fromJson. A Code of 200 means success; any
	 * other value shows Message.
	 */
	class Data {

		private int Code;
		private String Message;
		private Result Model;

	}

	class Result {

		private String tip;
		/**
		 * columns feeds the popup list, and uppath is the URL that doUpload posts the files to.
		 */
		private List<Column> columns;
		private String uppath;

	}

	class Column {
		private int columnid;
		private String title;
	}

	class ColumnHolder {

		private ListView listView1;
		/**
		 * This adapter reads entryData directly, so it relies on DataBind having run before the
		 * popup opens.
		 */
		private ColumnAdapter adapter = new ColumnAdapter(AddActivity.this);

		public ColumnHolder(View v) {

			listView1 = ViewUtils.findViewById(v, R.id.listView1);

			listView1.setAdapter(adapter);

			listView1.setOnItemClickListener(AddActivity.this);

		}

	}

	class ColumnAdapter extends BaseAdapter {

		private Context context;

		public ColumnAdapter(Context context) {

			this.context = context;
		}

		@Override
		public int getCount() {
			// The count follows the config's column list each time the list asks for it.
			return entryData.Model.columns.size();
		}

		@Override
		public Column getItem(int position) {
			return entryData.Model.columns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {

			Column info = getItem(position);
			if (view == null) {

				// A new row gets an ItemHolder stored as the view tag. A recycled row reuses that
				// tag instead of looking up the TextView again.
				view = LayoutInflater.from(context).inflate(R.layout.column_item10, null);
				new ItemHolder(view).DataBind(info);

			} else {

				((ItemHolder) view.getTag()).DataBind(info);

			}

			return view;
		}

		class ItemHolder {

			private TextView tv_title;

			public ItemHolder(View v) {

				tv_title = ViewUtils.findViewById(v, R.id.tv_title);

				v.setTag(this);
			}

			public void DataBind(Column info) {

				tv_title.setText(info.title);

			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {

		// The list item is the Column returned by ColumnAdapter.getItem, so the cast holds.
		Column info = (Column) listview.getItemAtPosition(position);
		holder.tv_column.setText(info.title);

		closePopupWindow();

		// selColumn is what saveData checks, and what both requests send as columnid.
		selColumn = info;
	}

	class ViewHolder {

		private MyListView listView1;
		private TextView tv_tip;
		private Button button2;
		private ActionBar actionBar;
		private TextView tv_column;
		private View popwin_location;
		private EditText et_title;
		private EditText et_description;
		private Button button1;

		public ViewHolder(View v) {

			listView1 = ViewUtils.findViewById(v, R.id.listView1);
			listView1.setAdapter(adapter);

			tv_tip = ViewUtils.findViewById(v, R.id.tv_tip);

			button2 = ViewUtils.findViewById(v, R.id.button2);
			button2.setOnClickListener(AddActivity.this);

			actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setTitle(getTitle());
			actionBar.setHomeAction(new BackAction());
			actionBar.addAction(new SubjectAction());

			tv_column = ViewUtils.findViewById(v, R.id.tv_column);
			popwin_location = v.findViewById(R.id.popwin_location);
			et_title = ViewUtils.findViewById(v, R.id.et_title);
			et_description = ViewUtils.findViewById(v, R.id.et_description);

			button1 = ViewUtils.findViewById(v, R.id.button1);
			button1.setOnClickListener(AddActivity.this);

			initData();

		}

		private void initData() {

			// A stored tip is shown as HTML. When none is stored, the built-in hint is used
			// instead.
			String tmp = sp.getString("doc_up_tip", "");
			if (TextUtils.isEmpty(tmp)) {

				tmp = "建议在wifi环境下上传文件";
			}
			tv_tip.setText(Html.fromHtml(tmp));

			et_title.setText(sp.getString("doc_up_title", ""));
			et_description.setText(sp.getString("doc_up_desc", ""));

			// Restores the column saved by onDestroy, before the config arrives. Bad JSON is only
			// logged and leaves no column chosen.
			tmp = sp.getString("doc_up_column", "");
			if (!TextUtils.isEmpty(tmp)) {

				try {

					selColumn = JsonUtils.fromJson(tmp, Column.class);
					tv_column.setText(selColumn.title);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Action bar button that submits the form the same way button1 does.
	 */
	class SubjectAction extends AbstractAction {

		public SubjectAction() {
			super(0, "提交");
		}

		@Override
		public void performAction(View view) {

			saveData();

		}

	}

	private void selFile() {

		Intent intentFromGallery = new Intent();
		intentFromGallery.setType("*/*"); // 设置文件类型
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		// This request code must match the check in onActivityResult.
		startActivityForResult(intentFromGallery, 2013);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2013) {

			if (data != null) {

				File upFile;
				// The picked content URI is turned into a file path. Adapter.put ignores a file
				// that is already in the list.
				String filePath = FileUtils.getPath(this, data.getData());
				upFile = new File(filePath);
				adapter.put(upFile);

			}

		}

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.tv_column) {

			showColumn();

		} else if (id == R.id.button1) {

			saveData();

		} else if (id == R.id.button2) {

			selFile();

		} else if (id == R.id.btn_del) {

			// The tag is the row position set in ItemHolder.DataBind, so it names the file shown
			// in that row.
			int position = (Integer) v.getTag();
			adapter.remove(position);
		}

	}

	/**
	 * Item id and notify URL from a successful doAdd. Once both are set, a later submit goes
	 * straight to doUpload for the same item instead of creating another.
	 */
	private int ItemID;
	private String Jump;

	private void saveData() {

		// The checks run in order and stop at the first failure: column, then title, then
		// description, then at least one file.
		if (selColumn == null) {

			showMessage("请选择文档类型");

		} else if (TextUtils.isEmpty(holder.et_title.getText())) {

			holder.et_title.setError("请输入文档标题");
			holder.et_title.requestFocus();

		} else if (TextUtils.isEmpty(holder.et_description.getText())) {

			holder.et_description.setError("请输入文档描述");
			holder.et_description.requestFocus();

		} else if (adapter.getFiles().size() < 1) {

			showMessage("请选择要上传的文件");

		} else {

			// Both values must be set to skip doAdd. For example, an ItemID of 0 or an empty Jump
			// means doAdd is sent again.
			if (ItemID > 0 && !TextUtils.isEmpty(Jump)) {

				doUpload(ItemID, Jump);

			} else {

				RequestParams data = new RequestParams();
				data.put("method", "doAdd");
				data.put("userid", app.getUserid());
				data.put("columnid", selColumn.columnid);
				data.put("title", holder.et_title.getText());
				data.put("detail", holder.et_description.getText());

				Api api = new Api("post", Config.getApiUrl() + "media");
				GoTo(api, data, new ResponseHandler() {

					@Override
					public void onSuccess(Response response, String responseBody) {
						Log.d(tag, responseBody);

						try {

							Msg tmp = JsonUtils.fromJson(responseBody, Msg.class);
							// On success, the returned ItemID and Jump go to doUpload, which
							// stores them for any retry.
							if (tmp.Code != 200) {

								showError(tmp.Message);

							} else {

								doUpload(tmp.ItemID, tmp.Jump);

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

			}

		}

	}

	private void doUpload(int itemid, String callBack) {

		// These are stored before the request, so a failed upload can be retried without repeating
		// doAdd.
		ItemID = itemid;
		Jump = callBack;

		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("columnid", selColumn.columnid);
		data.put("notify_url", callBack);
		data.put("ArticleID", ItemID);

		// Files are sent under numbered keys in list order. With two files, the keys are file0 and
		// file1.
		for (int i = 0; i < adapter.getCount(); i++) {

			data.put("file" + i, adapter.getItem(i));
		}

		// Posts to the uppath from the config reply, not to the media API.
		Api api = new Api("post", entryData.Model.uppath);
		GoTo(api, data, new ResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);

				try {

					Msg tmp = JsonUtils.fromJson(responseBody, Msg.class);
					if (tmp.Code != 200) {

						showError(tmp.Message);

					} else {

						showSuccess("上传成功");
						// RESULT_OK tells the calling screen that the upload finished.
						setResult(RESULT_OK);
						finish();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				// Failures are only logged. The stored ItemID and Jump stay set for the next
				// attempt.
				if (responseBody != null) {
					String tmp = new String(responseBody);
					Log.d(tag, tmp);
				}

			}

		});

	}

	/**
	 * Reply shape shared by doAdd and the upload post. ItemID and Jump are read only from the
	 * doAdd reply.
	 */
	class Msg {

		private int Code;
		private String Message;
		private int ItemID;
		private String Jump;
	}

	class Adapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<File> items = new ArrayList<File>();

		public Adapter(List<File> items) {

			this.items = items;
			inflater = LayoutInflater.from(AddActivity.this);
		}

		public List<File> getFiles() {

			return items;
		}

		public void remove(int position) {

			// Removing a file shifts the later files down one place. The refresh then rebinds each
			// delete button with its new position.
			items.remove(position);
			notifyDataSetChanged();
		}

		public void put(File item) {

			// Duplicates are matched by absolute path, ignoring case. For example, /sdcard/A.pdf
			// is skipped when /sdcard/a.pdf is already listed, and no refresh happens.
			for (int i = 0; i < items.size(); i++) {

				if (item.getAbsolutePath().equalsIgnoreCase(items.get(i).getAbsolutePath())) {
					return;
				}
			}
			items.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public File getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {

			File item = getItem(position);
			if (view == null) {

				view = inflater.inflate(R.layout.doc_file_1, null);
				new ItemHolder(view).DataBind(item, position);

			} else {

				((ItemHolder) view.getTag()).DataBind(item, position);
			}

			return view;
		}

		class ItemHolder {

			private TextView tv_title;
			private Button btn_del;

			public ItemHolder(View v) {

				tv_title = ViewUtils.findViewById(v, R.id.tv_title);
				btn_del = ViewUtils.findViewById(v, R.id.btn_del);
				btn_del.setOnClickListener(AddActivity.this);

				v.setTag(this);

			}

			public void DataBind(File item, int position) {

				// The position is tagged again on every bind, because a recycled row may now show
				// a different index.
				btn_del.setTag(position);

				tv_title.setText(item.getName());

			}

		}

	}

}
