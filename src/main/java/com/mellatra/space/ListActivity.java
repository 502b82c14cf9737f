/*
 * Shows one user's space as a pull-to-refresh timeline: a header row with the user's avatar and
 * name, then one row per day holding that day's articles, loaded page by page from the
 * "article"/"getdayitems" call. onCreate seeds the shared row list with a header Group and
 * schedules the first page; GetRemoteItem records the requested page in CurrentPage, and DataBind
 * parses the reply into Groups, rebuilding the list for page 1 and appending for later pages.
 * GroupAdapter renders each Group with a header, placeholder or day layout, and each day row nests
 * an ItemAdapter that picks an image or text layout per article. The row list, CurrentPage and
 * PageCount are shared by the refresh listener, the HTTP callbacks and the adapters.
 */
package com.mellatra.space;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.QiniuHelper;
import com.mellatra.Config;
import com.mellatra.activity.BaseActivity;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.UploadItem;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EArticle;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.MyListView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends BaseActivity {

	/**
	 * Set by HeadHandler to the first header holder it binds; later binds do not replace it.
	 */
	private HeadHolder headHolder;
	private ActionBar actionBar;
	private Context context;
	private GroupAdapter adapter;
	private ListView listView;
	public PullToRefreshListView mPullRefreshListView;
	private UploadItem uploadItem;
	/**
	 * Id of the user whose space is shown; it is sent with every page request, used for the avatar
	 * URL and passed to the profile screen.
	 */
	private long UserID;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ELawyer lawyerModel;
	/**
	 * Rows backing GroupAdapter; after onCreate and after every page-1 bind, index 0 is the header
	 * Group.
	 */
	private List<Group> list = new ArrayList<Group>();
	private Handler mHandler = new Handler();

	/**
	 * CurrentPage is the page last requested (0 until the first request), PageCount comes from
	 * setPageCount, and PageSize is sent as "pagesize".
	 */
	private int CurrentPage, PageCount, PageSize = 10;
	/**
	 * Parses each day's "date" string into Group.Time in DataBind.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat DateFormat = new java.text.SimpleDateFormat(
			"yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_list);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle("律伴空间");

		Intent intent = getIntent();
		// The extra is read as an int first and, when that yields less than 1, as a long, so
		// callers may put either type; getIntExtra returns the default 0 when the stored extra is
		// a long.
		UserID = intent.getIntExtra("UserID", 0);
		if (UserID < 1)
			UserID = intent.getLongExtra("UserID", 0);
		// 律师本人发布
		if (app.getUserid() > 0 && UserID == app.getUserid())
			actionBar.addAction(new doPublishAction());

		context = this;
		uploadItem = new UploadItem(this);

		mPullRefreshListView = ((PullToRefreshListView) findViewById(R.id.pullToRefreshListView1));
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							final PullToRefreshBase<ListView> refreshView) {
						// Page 1 makes DataBind clear and rebuild the whole list.
						GetRemoteItem(UserID, PageSize, 1);
					}

					@Override
					public void onPullUpToRefresh(
							final PullToRefreshBase<ListView> refreshView) {
						// On the last page no request is made and the refresh indicator is just
						// closed after 500 ms; e.g. RecordCount 25 gives PageCount 3, so pull-up
						// at CurrentPage 3 fetches nothing.
						if (CurrentPage >= PageCount)
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshView.onRefreshComplete();
								}
							}, 500);
						else
							GetRemoteItem(UserID, PageSize, CurrentPage + 1);
					}
				});

		listView = mPullRefreshListView.getRefreshableView();
		// The header row is present before any data arrives; lawyerModel is still null here, so
		// its Title is null until page 1 is bound.
		list.add(getHeadItem());
		adapter = new GroupAdapter(ListActivity.this, list);
		listView.setAdapter(adapter);

		// The first page is requested 500 ms after onCreate rather than synchronously.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				GetRemoteItem(UserID, PageSize, 1);
			}
		}, 500);
	}

	/**
	 * Rounds up: 25 records with PageSize 10 gives 3 pages, 20 gives 2; zero or a negative count
	 * gives 1, so pull-up after an empty first page never requests more.
	 */
	private void setPageCount(int RecordCount) {
		PageCount = 1;
		if (RecordCount > 0)
			PageCount = (int) Math.ceil((double) RecordCount / PageSize);
	}

	/**
	 * Builds the header row; its title is the lawyer's FullName once a reply has set lawyerModel,
	 * otherwise null.
	 */
	private Group getHeadItem() {

		Group group = new Group();
		group.isHead = true;
		if (lawyerModel != null)
			group.Title = lawyerModel.FullName;
		return group;
	}

	/**
	 * Placeholder row that GroupAdapter draws with the no-data layout; DataBind adds it only for
	 * an empty first page.
	 */
	public Group getNoData() {

		Group group = new Group();
		group.Title = "没有内容";
		group.isNoData = true;
		return group;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void GetRemoteItem(long uid, int pagesize, int page) {
		// CurrentPage is set before the reply so DataBind knows which page it is binding; the old
		// value is kept so a failed request can restore it and the next pull-up asks for the same
		// page again.
		final int previousPage = CurrentPage;
		CurrentPage = page;
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		params.put("pagesize", pagesize);
		params.put("page", page);
		HttpHelper.invoke("article", "getdayitems", Boolean.valueOf(true), "",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decodes the body with the platform default charset; a JSONException here
						// or from DataBind is only printed.
						String res = new String(responseBody);
						Helper.Debug(TAG, res);
						try {
							JSONObject json = new JSONObject(res);
							if (json != null)
								DataBind(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Rolls back the page set above and closes the refresh indicator opened by
						// the pull gesture.
						CurrentPage = previousPage;
						mPullRefreshListView.onRefreshComplete();
					}
				});
	}

	private List<String> toImages(List<EAlbumItem> data) {

		List<String> result = new ArrayList<String>();
		for (EAlbumItem item : data) {
			String path = "";
			if (!TextUtils.isEmpty(item.ThumbnailPath))
				path = "file:///" + item.ThumbnailPath;
			else if (!TextUtils.isEmpty(item.ImagePath))
				path = "file:///" + item.ImagePath;
			else {
				String temp = "";
				// Since temp is empty, contains is true only when getFileExtName returns an empty
				// string; that case asks QiniuHelper for a 1080x1920 URL, and any other case
				// builds a path under Config.StaticUrl from the item's UserID and Url.
				if (temp.contains(FileHelper.getFileExtName(item.Url)))
					path = QiniuHelper.getUrl("lvban365-space", item.Url,
							1080, 1920);
				else
					path = Config.StaticUrl + "Uploads/UserFiles/"
							+ item.UserID + "/" + item.Url;
			}
			result.add(path);
		}
		return result;
	}

	/**
	 * The optional "Lawyer" object is applied first so a page-1 rebuild gives the new header the
	 * lawyer's name; a reply without "Items" changes no rows and does not close the refresh
	 * indicator.
	 */
	private void DataBind(JSONObject json) throws JSONException {

		if (!json.isNull("Lawyer"))
			lawyerModel = new ELawyer(json.getJSONObject("Lawyer"));

		if (!json.isNull("Items")) {

			// Without "RecordCount" the PageCount from the previous reply (0 at first) is kept.
			if (!json.isNull("RecordCount"))
				setPageCount(json.getInt("RecordCount"));

			// Page 1 replaces all rows with a fresh header; any later page appends after the
			// existing rows.
			if (CurrentPage == 1) {
				list.clear();
				list.add(getHeadItem());
			}

			JSONArray array = json.getJSONArray("Items");

			for (int i = 0; i < array.length(); i++) {

				Group group = new Group();

				// A day entry lacking "items" throws JSONException, which abandons the rest of
				// this bind.
				JSONArray t1 = array.getJSONObject(i).getJSONArray("items");

				try {
					// A date that fails to parse leaves Time null, and ItemHandler then leaves the
					// day and month text unchanged.
					group.Time = DateFormat.parse(array.getJSONObject(i)
							.getString("date"));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Helper.Debug(TAG, array.getJSONObject(i).getString("date"));

				for (int j = 0; j < t1.length(); j++) {

					EArticle item = new EArticle();
					JSONObject _tmp = t1.getJSONObject(j);
					// Missing or null article fields default to "" for strings, 0 for numbers and
					// null for Updated.
					item.Title = _tmp.isNull("Title") ? "" : _tmp
							.getString("Title");
					item.PicUrls = _tmp.isNull("PicUrls") ? "" : _tmp
							.getString("PicUrls");
					item.ArticleID = _tmp.isNull("ArticleID") ? 0 : _tmp
							.getInt("ArticleID");
					item.Status = _tmp.isNull("Status") ? 0 : _tmp
							.getInt("Status");
					item.Updated = _tmp.isNull("Updated") ? null : TimeHelper
							.JsonToDate(_tmp.getString("Updated"));
					item.Intro = _tmp.isNull("Intro") ? "" : _tmp
							.getString("Intro");
					item.UserID = _tmp.isNull("UserID") ? 0 : _tmp
							.getInt("UserID");

					group.items.add(item);
				}
				// Days that carry no articles are dropped rather than shown empty.
				if (group.items.size() > 0)
					list.add(group);
			}

			// The placeholder appears only when page 1 returns no day entries; if it returns days
			// that are all empty, the list holds just the header.
			if (CurrentPage == 1 && array.length() < 1)
				list.add(getNoData());

			// Both the list change and the closed indicator must follow each bind, or the new rows
			// and the pull state are not shown.
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();

		}

	}

	// One row of the timeline: a day's articles, the header or the empty placeholder
	class Group {
		private Date Time;
		private String Title;
		private boolean isHead;
		private boolean isNoData;
		/**
		 * Articles of one day, filled by DataBind and handed to an ItemAdapter.
		 */
		private List<EArticle> items = new ArrayList<EArticle>();
	}

	/**
	 * Draws the row list with three layouts; a recycled view is reused only when its tag holds the
	 * holder type the row needs, otherwise a new layout is inflated.
	 */
	class GroupAdapter extends BaseAdapter {
		private Context context;
		private List<Group> data = new ArrayList<Group>();

		public GroupAdapter(Context context, List<Group> data) {
			// Holds the activity's own list rather than a copy, so rows DataBind adds appear after
			// notifyDataSetChanged.
			this.data = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Group getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private void HeadHandler(HeadHolder holder, Group item, int position) {
			// Replaces the loading indicator with the header title.
			holder.progressBar1.setVisibility(View.GONE);
			holder.tv_nickname.setText(item.Title);
			if (headHolder == null)
				headHolder = holder;
		}

		private void ItemHandler(ViewHolder holder, Group item, int position) {
			if (item.Time != null) {
				holder.tv_day.setText(TimeHelper.toString(item.Time, "dd"));
				holder.tv_month.setText(TimeHelper.toString(item.Time, "MM")
						+ "月");
			}
			// A new ItemAdapter on every bind so a recycled day row shows the articles of the day
			// now at this position.
			holder.listView1.setAdapter(new ItemAdapter(context, item.items));
		}

		private class ViewHolder {
			private TextView tv_day, tv_month;
			private MyListView listView1;

			public ViewHolder(View view) {
				this.tv_day = (TextView) view.findViewById(R.id.tv_day);
				this.tv_month = (TextView) view.findViewById(R.id.tv_month);
				this.listView1 = (MyListView) view.findViewById(R.id.listView1);
			}
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			Group item = getItem(position);

			if (view == null) {
				if (item.isHead) {
					view = LayoutInflater.from(context).inflate(
							R.layout.space_head, null);
					HeadHolder head = new HeadHolder(view);
					view.setTag(head);
					HeadHandler(head, item, position);
				} else if (item.isNoData) {
					view = LayoutInflater.from(context).inflate(
							R.layout.space_time_nodata, null);
					// NoDataHolder tags the view itself, so getView does not call setTag here.
					new NoDataHolder(view, item);
				} else {
					view = LayoutInflater.from(context).inflate(
							R.layout.space_time_item, null);
					ViewHolder holder = new ViewHolder(view);
					view.setTag(holder);
					ItemHandler(holder, item, position);
				}
			} else {
				// Each row type checks the recycled view's tag because views of the three layouts
				// share one recycling pool.
				if (item.isHead) {
					if (view.getTag() instanceof HeadHolder) {
						HeadHolder head = (HeadHolder) view.getTag();
						HeadHandler(head, item, position);
					} else {
						view = LayoutInflater.from(context).inflate(
								R.layout.space_head, null);
						HeadHolder head = new HeadHolder(view);
						view.setTag(head);
						HeadHandler(head, item, position);
					}
				} else if (item.isNoData) {
					if (view.getTag() instanceof NoDataHolder) {
						((NoDataHolder) view.getTag()).DataBind(item);
					} else {
						view = LayoutInflater.from(context).inflate(
								R.layout.space_time_nodata, null);
						new NoDataHolder(view, item);
					}
				} else {
					if (view.getTag() instanceof ViewHolder) {
						ViewHolder holder = (ViewHolder) view.getTag();
						ItemHandler(holder, item, position);
					} else {
						view = LayoutInflater.from(context).inflate(
								R.layout.space_time_item, null);
						ViewHolder holder = new ViewHolder(view);
						view.setTag(holder);
						ItemHandler(holder, item, position);
					}
				}
			}

			return view;
		}
	}

	/**
	 * Tags its view with itself so getView can recognise a recycled placeholder row.
	 */
	class NoDataHolder {

		public NoDataHolder(View v, Group item) {
			DataBind(item);
			v.setTag(this);
		}

		public void DataBind(Group item) {

		}
	}

	/**
	 * Binds the header views; the avatar starts loading when the holder is built, so a reused
	 * header keeps the image it already has.
	 */
	class HeadHolder {

		private ImageView iv_face;
		private TextView tv_nickname;
		private ProgressBar progressBar1;

		public HeadHolder(View v) {
			this.iv_face = (ImageView) v.findViewById(R.id.iv_face);
			this.progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
			this.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			imageLoader.displayImage(Config.getUserFaceUrl(UserID), iv_face,
					HeadOptions, imageLoadingListener);
			iv_face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					String packageName = getPackageName();

					// The profile screen depends on which of three package names the app runs as;
					// for any other package nothing starts.
					if (packageName.equals("com.mellatra.lawyer.law")) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName(packageName,
								"com.mellatra.account.LawyerDetailsActivity");
						intent.putExtra("UserID", UserID);

					} else if (packageName.equals("com.mellatra.lawyer")) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName(packageName,
								"com.mellatra.userinfo.LawyerDetailsActivity");
						intent.putExtra("UserID", UserID);

					} else if (packageName.equals("com.mellatra.org")) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName(packageName,
								"com.mellatra.org.userinfo.DetailActivity");
						intent.putExtra("UserID", Long.valueOf(UserID));
					}
					if (intent != null)
						startActivity(intent);
				}
			});
		}
	}

	/**
	 * Shows one day's articles; a row uses the image layout when the article yields any image and
	 * the text layout otherwise.
	 */
	class ItemAdapter extends BaseAdapter {
		private Context context;
		private List<EArticle> data = new ArrayList<EArticle>();

		public ItemAdapter(Context context, List<EArticle> data) {
			this.data = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public EArticle getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private void TextHandler(TextHolder holder, EArticle item, int position) {
			holder.tv_intro.setText(item.Intro);
		}

		/**
		 * Shows the first image of the article as a small icon; getView calls this only when the
		 * image list is non-empty, so get(0) has an element.
		 */
		private void ImageHandler(ImageHolder holder, EArticle item,
				final int position) {
			holder.tv_link_description.setText(item.Intro);

			final List<EAlbumItem> data = uploadItem.getImages(
					context.getResources(), item.UserID, item.ArticleID, 1,
					item.PicUrls);
			EAlbumItem album = data.get(0);
			// The icon size in pixels; at a density of 2.0, 40 dp gives 80, which feeds the resize
			// parameters of the remote URL.
			int width = Helper.dip2px(context, 40);

			String path = "";
			if (!TextUtils.isEmpty(album.ThumbnailPath))
				path = "file:///" + album.ThumbnailPath;
			else if (!TextUtils.isEmpty(album.ImagePath))
				path = "file:///" + album.ImagePath;
			else {
				String temp = "";
				// The same empty-temp test as in toImages: an empty extension uses QiniuHelper
				// with the square size, anything else the "_thumb" name from RegExp.getTagFileName
				// under Config.StaticUrl.
				if (temp.contains(FileHelper.getFileExtName(album.Url)))
					path = QiniuHelper.getUrl("lvban365-space", album.Url,
							"imageView2/1/w/" + width + "/h/" + width);
				else
					path = Config.StaticUrl + "Uploads/UserFiles/"
							+ item.UserID + "/"
							+ RegExp.getTagFileName(album.Url, "_thumb");
			}
			Helper.Debug(TAG, path);
			imageLoader.displayImage(path, holder.iv_link_icon, ImageOptions);

			holder.tv_link_description
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping the description opens the viewer with all images of the
							// article, starting at the first.
							Intent intent = new Intent(context,
									ShowPicturesActivity.class);
							intent.putExtra("items", (Serializable) toImages(data));
							intent.putExtra("Index", 0);
							startActivity(intent);
						}
					});
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			EArticle item = getItem(position);
			// The image count decides the layout; ImageHandler builds the same list again when it
			// binds.
			int imgSize = uploadItem.getImages(context.getResources(),
					item.UserID, item.ArticleID, 1, item.PicUrls).size();
			if (view == null) {

				if (imgSize > 0) {
					view = LayoutInflater.from(context).inflate(
							R.layout.space_time_image_item, null);
					ImageHolder imageHolder = new ImageHolder(view);
					ImageHandler(imageHolder, item, position);
					view.setTag(imageHolder);
				} else {
					view = LayoutInflater.from(context).inflate(
							R.layout.space_time_text_item, null);
					TextHolder textHolder = new TextHolder(view);
					view.setTag(textHolder);
					TextHandler(textHolder, item, position);
				}

			} else {

				// A recycled view of the other layout is replaced by a new inflation before
				// binding.
				if (imgSize > 0) {
					ImageHolder imageHolder;
					if (view.getTag() instanceof ImageHolder)
						imageHolder = (ImageHolder) view.getTag();
					else {
						view = LayoutInflater.from(context).inflate(
								R.layout.space_time_image_item, null);
						imageHolder = new ImageHolder(view);
						view.setTag(imageHolder);
					}

					ImageHandler(imageHolder, item, position);

				} else {
					TextHolder textHolder;
					if (view.getTag() instanceof TextHolder) {
						textHolder = (TextHolder) view.getTag();
					} else {
						view = LayoutInflater.from(context).inflate(
								R.layout.space_time_text_item, null);
						textHolder = new TextHolder(view);
						view.setTag(textHolder);
					}
					TextHandler(textHolder, item, position);
				}
			}
			return view;
		}

		class ImageHolder {

			private TextView tv_link_description;
			private ImageView iv_link_icon;

			public ImageHolder(View v) {
				this.tv_link_description = (TextView) v
						.findViewById(R.id.tv_link_description);
				this.iv_link_icon = (ImageView) v
						.findViewById(R.id.iv_link_icon);
			}
		}

		class TextHolder {
			private TextView tv_intro;

			public TextHolder(View v) {
				this.tv_intro = (TextView) v.findViewById(R.id.tv_intro);
			}
		}
	}

	/**
	 * Shows the images of one article, building its list from the article's PicUrls in the
	 * constructor.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context context;
		private List<EAlbumItem> data = new ArrayList<EAlbumItem>();

		public ImageAdapter(Context context, EArticle model) {
			this.context = context;
			data = uploadItem.getImages(this.context.getResources(),
					model.UserID, model.ArticleID, 1, model.PicUrls);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public EAlbumItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Uses the same source order and URL rules as toImages, with 1080x1920 for the remote
		 * case.
		 */
		private List<String> getImages() {
			List<String> result = new ArrayList<String>();
			for (EAlbumItem item : data) {
				String path = "";
				if (!TextUtils.isEmpty(item.ThumbnailPath))
					path = "file:///" + item.ThumbnailPath;
				else if (!TextUtils.isEmpty(item.ImagePath))
					path = "file:///" + item.ImagePath;
				else {
					String temp = "";
					if (temp.contains(FileHelper.getFileExtName(item.Url)))
						path = QiniuHelper.getUrl("lvban365-space", item.Url,
								1080, 1920);
					else
						path = Config.StaticUrl + "Uploads/UserFiles/"
								+ item.UserID + "/" + item.Url;
				}
				result.add(path);
			}
			return result;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			ImageView iv;

			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.space_item_image_item, null);
				iv = (ImageView) view.findViewById(R.id.imageView1);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ShowPicturesActivity.class);
						intent.putExtra("items", (Serializable) getImages());
						intent.putExtra("Index", position);
						startActivity(intent);
					}
				});
				// The tag holds the ImageView itself rather than a holder object.
				view.setTag(iv);
			} else {
				iv = (ImageView) view.getTag();
			}

			// A single image requests 960x640; two or more images are shown as 90 dp squares
			// cropped to fill, and the remote URL asks for 200x200.
			int width = 200, height = 200;
			if (data.size() < 2) {
				width = 960;
				height = 640;
			} else {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int w = Helper.dip2px(context, 90);
				iv.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
			}

			EAlbumItem item = getItem(position);
			String path = "";
			if (!TextUtils.isEmpty(item.ThumbnailPath))
				path = "file:///" + item.ThumbnailPath;
			else if (!TextUtils.isEmpty(item.ImagePath))
				path = "file:///" + item.ImagePath;
			else {
				String temp = "";
				if (temp.contains(FileHelper.getFileExtName(item.Url)))
					path = QiniuHelper.getUrl("lvban365-space", item.Url,
							width, height);
				else
					path = Config.StaticUrl + "Uploads/UserFiles/"
							+ item.UserID + "/"
							+ RegExp.getTagFileName(item.Url, "_thumb");
			}
			Helper.Debug(TAG, path);
			// The path follows the local-first order of getImages, but the remote fallbacks use
			// the sizes above or the "_thumb" file name.
			imageLoader.displayImage(path, iv, ImageOptions);

			return view;
		}
	}

	/**
	 * Action shown only when the signed-in user is viewing their own space.
	 */
	public class doPublishAction extends ActionBar.AbstractAction {
		public doPublishAction() {
			super(0, R.string.space_publish);
		}

		@Override
		public void performAction(View view) {
			ELawyer model = app.getLawyerInfo();
			// Passes only when bit 4 of Status is set: Status 5 gives 5|4 = 5 and opens the
			// editor, while Status 3 gives 7 and shows the unaudited message.
			if (model != null && (model.Status | 4) == model.Status) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(getPackageName(),
						"com.mellatra.lawyer.law.LawyerSpaceAddActivity");
				startActivityForResult(intent, 0);
			} else
				showMessage(getString(R.string.account_unaudited_unavailable));
		}
	}
}
