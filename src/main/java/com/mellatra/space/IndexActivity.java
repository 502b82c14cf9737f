/*
 * Shows a paged feed of articles in a pull-to-refresh list, optionally preceded by a header row
 * for the current user. onCreate builds the adapter and screen holder and fills the list from the
 * cached first page. Half a second later it requests page 1 from the Article API. Pulling down
 * reloads page 1, and pulling up asks for the next page until pagecount is reached. The request
 * callback, the adapter and the refresh listener share currentPage, pagecount and list. Each row's
 * image grid has its own adapter, which builds local or remote image URLs and opens a picture
 * viewer on tap.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.QiniuHelper;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.Article;
import com.mellatra.bll.UploadItem;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MoreTextView;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EArticle;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class IndexActivity extends BaseActivity implements OnClickListener{
	/**
	 * Used as the log tag when ImageAdapter prints each image URL it loads.
	 */
	private String tag=IndexActivity.class.getSimpleName();
	private MyApplication app;
	private ViewHolder holder;
	private HeadHolder headHolder;
	private SpaceAdapter adapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private UploadItem uploadItem;
	private Handler mHandler;
	private CacheService cache;
	private Article article;
	/**
	 * Last page number successfully loaded; together with pagecount it decides whether a pull-up
	 * sends a request. Both start at 0, so a pull-up before any page has loaded makes no request.
	 */
	private int currentPage;
	private int pagecount;
	private Context context;
	/**
	 * Passed by reference to SpaceAdapter as its backing list, so clearing or adding through the
	 * adapter changes this same list.
	 */
	private List<EArticle> list=new ArrayList<EArticle>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_index);
		app=(MyApplication)getApplication();
		cache=CacheServiceImpl.getInstance(this);
		mHandler=new Handler();
		context=this;
		uploadItem=new UploadItem(this);
		article=Article.getInstance(this);
		// The adapter must exist before the screen ViewHolder is built, because that constructor
		// hands the adapter to the list view.
		adapter = new SpaceAdapter(this,this.list);
		holder = new ViewHolder(this.getWindow().getDecorView());
		// The network request is delayed by 500 ms, while the cached copy below is shown at once,
		// so the list is not empty while the first page downloads.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getItems(1);
			}
		}, 500);
		
		// Only a page 1 response is stored under this key, in getItems, so this restores the first
		// page from the last successful load. A parse failure is caught and leaves the list empty.
		String tmp=cache.getData("space_index");
		if(!TextUtils.isEmpty(tmp)){
			try {
				Items items = com.mellatra.core.util.JsonUtils.fromJson(tmp, Items.class);
				this.adapter.setData(items.rows);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void getItems(final int page){
		// currentPage is set when the page has loaded, so the next pull-up asks for
		// currentPage+1.
		RequestParams data = new RequestParams();
		data.put("method", "getItems");
		data.put("pagesize", 10);
		data.put("page", page);
		// The "isuserver" flag is sent only from the "com.mellatra.lawyer" package.
		if(this.getPackageName().equals("com.mellatra.lawyer")){
			data.put("isuserver", 1);
		}
		
		// The third argument is true only for page 1 and false for every later page.
		this.GoTo(new Api("GET",Config.getApiUrl()+"Article"), data,page!=1?false:true,new ResponseHandler(){
			@Override
			public void onSuccess(final Response response,String content) {
				try {			
					Items items = com.mellatra.core.util.JsonUtils.fromJson(content, Items.class);
					// A missing rows list is turned into an exception here so the catch below
					// skips the update, rather than letting setData or put fail on null.
					if(items==null||items.rows==null)
						throw new IllegalStateException("rows");
					// Page 1 replaces the list, which re-adds the header row, and refreshes the
					// cache; later pages are appended after the rows already shown.
					if(page==1){
						adapter.setData(items.rows);
						cache.insert("space_index", content);
					}
					else adapter.put(items.rows);
					pagecount=items.pagecount;
					// Set only after a successful parse, so a failed page is asked for again on
					// the next pull-up.
					currentPage = page;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even when parsing failed, so the refresh indicator never stays spinning.
				holder.pullToRefreshListView1.onRefreshComplete();
			}
			@Override
			public void onFailure(int StatusCode, Header[] headers, byte[] content, Throwable tr) {
				holder.pullToRefreshListView1.onRefreshComplete();
			}
		});
	}
	
	@SuppressLint("DefaultLocale")
	class SpaceAdapter extends BaseAdapter{
		private Animation animation;
		private List<EArticle> data=new ArrayList<EArticle>();
		private Context context;		
		public SpaceAdapter(Context context,	List<EArticle> data){
			this.data=data;
			this.context = context;
			this.animation = AnimationUtils.loadAnimation(context, R.anim.nn);
		}
		
		/**
		 * Builds the synthetic header entry; ArticleID -1 is the marker getView checks to choose
		 * the header layout. The title stays unset when no lawyer info is available.
		 */
		private EArticle getHeadItem(){
			EArticle item = new EArticle();
			item.ArticleID = -1;
			item.UserID=app.getUserID();
			if(app.getLawyerInfo()!=null)
				item.Title=app.getLawyerInfo().FullName;
			return item;
		}
		/**
		 * Clears the list and, unless the launching intent has "nohead" set to true, puts the
		 * header entry at index 0 before the new rows. The argument must not be null.
		 */
		public void setData(List<EArticle> data){
			this.data.clear();
			if(!IntentUtils.getBoolean(getIntent(),"nohead", false))
				this.data.add(0, getHeadItem());
			this.data.addAll(data);
			this.notifyDataSetChanged();
		}
		public void put(List<EArticle> data){
			this.data.addAll(data);
			this.notifyDataSetChanged();
		}
		public void put(EArticle data){
			this.data.add(data);
			this.notifyDataSetChanged();
		}
		public void put(int location,EArticle data){
			this.data.add(location,data);
			this.notifyDataSetChanged();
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
		/**
		 * Keeps the first header holder ever bound in the activity field headHolder; later header
		 * bindings do not replace it.
		 */
		private void HeadHandler(HeadHolder holder,EArticle item,final int position){
			holder.progressBar1.setVisibility(View.GONE);
			holder.tv_nickname.setText(item.Title);			
			if(headHolder==null)
				headHolder=holder;
		}
		/**
		 * Binds one article row; every visibility is set both ways because the views are recycled
		 * and may still show the previous article's state.
		 */
		private void ItemHandler(ViewHolder holder,EArticle item,int position){
			if(TextUtils.isEmpty(item.Title))
				holder.tv_title.setVisibility(View.GONE);
			else{
				holder.tv_title.setVisibility(View.VISIBLE);
				holder.setTitle(item.Title);
			}
			
			if(TextUtils.isEmpty(item.Intro))
				holder.tv_intro.setVisibility(View.GONE);
			else{
				// Passing item.state restores the expanded or collapsed intro that the switch
				// listener saved on the article.
				holder.tv_intro.setText(item.Intro,item.state);
				holder.tv_intro.setTag(item);
				holder.tv_intro.setVisibility(View.VISIBLE);
			}

			if(item.Updated!=null){
				holder.setTime(TimeHelper.twoDateDistance(item.Updated));
				// The relative time is hidden for articles whose Tag is above 0, even when Updated
				// is set.
				holder.tv_time.setVisibility(item.Tag>0?View.GONE:View.VISIBLE);
			}
			else holder.tv_time.setVisibility(View.GONE);
			
			// Shows the name followed by an id in brackets; BUserID is preferred when positive.
			// For example, with BUserID 0 and UserID 42 the text is "name(42)".
			holder.setNickname(String.format("%1$s(%2$s)", item.UserName,item.BUserID>0?item.BUserID:item.UserID));

			// The delete link is shown only on the current user's own articles. The row position
			// is stored on it so the click handler knows which entry to remove.
			if(item.UserID == app.getUserID()){
				holder.tv_del.setVisibility(View.VISIBLE);
				holder.tv_del.setTag(position);
			}
			 else holder.tv_del.setVisibility(View.GONE);
			
			// The user id is stored on the avatar so its click handler can open that user's
			// profile.
			holder.iv_userhead.setTag(item.UserID);
			imageLoader.displayImage(Config.getUserFaceUrl(item.UserID), holder.iv_userhead, HeadOption);

			holder.adapter = new ImageAdapter(context,item);
			holder.gv_pics.setAdapter(holder.adapter);			
			// The picture count comes from the same getImages call ImageAdapter uses, so the
			// grid's shape matches what the adapter will show.
			int imgSize = uploadItem.getImages(context.getResources(),item.UserID, item.ArticleID, 1,item.PicUrls).size();
			holder.gv_pics.setColumnWidth(Helper.dip2px(context, 90));
			// The grid is sized around 90 dp cells: 1 picture wraps its content, 4 pictures use 2
			// columns in 180 dp, and any other count uses 3 columns in 270 dp.
			switch (imgSize) {
				case 1:
					holder.gv_pics.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
					holder.gv_pics.setColumnWidth(0);
					break;
				case 4:
					holder.gv_pics.setLayoutParams(new android.widget.LinearLayout.LayoutParams(Helper.dip2px(context, 180), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
					holder.gv_pics.setNumColumns(2);
					break;
				default:
					holder.gv_pics.setLayoutParams(new android.widget.LinearLayout.LayoutParams(Helper.dip2px(context, 270), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
					holder.gv_pics.setNumColumns(3);
					break;
			}		
		}
		
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			final EArticle item = getItem(position);
			if(view==null){				
				if(item.ArticleID==-1){
					view = LayoutInflater.from(context).inflate(R.layout.space_head, null);
					HeadHolder head=new HeadHolder(view);
					view.setTag(head);
					HeadHandler(head,item,position);
				}
				else {
					view=LayoutInflater.from(context).inflate(R.layout.space_item, null);
					ViewHolder holder=new ViewHolder(view);
					view.setTag(holder);
					ItemHandler(holder,item,position);
				}
			}else{
				if(item.ArticleID==-1){
					if(view.getTag() instanceof HeadHolder){
						HeadHolder head=(HeadHolder)view.getTag();
						HeadHandler(head,item,position);
					}else{
						view = LayoutInflater.from(context).inflate(R.layout.space_head, null);
						HeadHolder head=new HeadHolder(view);
						view.setTag(head);
						HeadHandler(head,item,position);
					}
				}
				else{
					if(view.getTag() instanceof ViewHolder){
						ViewHolder holder=(ViewHolder)view.getTag();
						ItemHandler(holder,item,position);
					}else{
						view=LayoutInflater.from(context).inflate(R.layout.space_item, null);
						ViewHolder holder=new ViewHolder(view);
						view.setTag(holder);
						ItemHandler(holder,item,position);
					}
				}				
			}
			return view;
		}
		
		private class ViewHolder{
			private final TextView tv_plus1;
			private TextView tv_zang;
			private MoreTextView tv_intro;
			private TextView tv_title;
			private TextView tv_nickname;
			private TextView tv_time;
			private GridView gv_pics;
			private ImageView iv_userhead;
			private ImageAdapter adapter;
			private View ll_link;
			//删除
			private TextView tv_del;
			
			public void setNickname(String value){				
				tv_nickname.setText(value);
			}			
			public void setTitle(String value){				
				tv_title.setText(value);
			}
			public void setTime(String value){				
				tv_time.setText(value);
			}

			public ViewHolder(View view){
				tv_plus1 = (TextView)view.findViewById(R.id.tv_plus1);
				tv_zang = (TextView)view.findViewById(R.id.tv_zang);
				// Tapping the like text shows the plus-one label with the loaded animation and
				// hides it again after 1000 ms.
				tv_zang.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						tv_plus1.setVisibility(View.VISIBLE);
						tv_plus1.startAnimation(animation);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								tv_plus1.setVisibility(View.GONE);															
							}
						}, 1000);
					}
				});
				
				tv_intro = (MoreTextView)view.findViewById(R.id.tv_intro);
				tv_intro.setOnSwitchListener(new MoreTextView.OnSwitchListener() {
					@Override
					public void onSwitch(int state) {	
						// The article was attached as the tag in ItemHandler, so the new expand
						// state is stored on the data item and survives view recycling.
						EArticle obj=(EArticle)tv_intro.getTag();
						obj.state=state;						
					}
				});
				tv_title = (TextView)view.findViewById(R.id.tv_title);
				tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);				
				tv_time = (TextView)view.findViewById(R.id.tv_time);
				gv_pics= (GridView)view.findViewById(R.id.gv_pics);
				iv_userhead=(ImageView)view.findViewById(R.id.iv_userhead);
				ll_link = view.findViewById(R.id.ll_link);
				ll_link.setVisibility(View.GONE);
				//删除
				tv_del = (TextView)view.findViewById(R.id.tv_del);
				tv_del.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {		
						// Position comes from the tag set at bind time; the entry is removed from
						// the local list right after the delete call.
						int position = (Integer)v.getTag();
						EArticle item = getItem(position);
						if(item!=null){
							article.DeleteItem(item.ArticleID,app.getUserID());
							data.remove(position);		
							SpaceAdapter.this.notifyDataSetChanged();
						}		
					}
				});				
				//查看用户资料
				iv_userhead.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int UserID = (Integer)v.getTag();
						EntryUtils.getInstance(context).showLawyer((long) UserID);
					}
				});
			}
		}
	}
	
	/**
	 * Supplies the pictures of one article to its grid; the list is built once, in the
	 * constructor, from the article's user id, article id and picture URLs.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context context;
		private List<EAlbumItem> data = new ArrayList<EAlbumItem>();

		public ImageAdapter(Context context,EArticle model) {
			// 获取图片展示的Context
			this.context = context;
			this.data = uploadItem.getImages(this.context.getResources(),
					model.UserID, model.ArticleID, 1,
					model.PicUrls);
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
		
		private List<String> getImages(){
			List<String> result=new ArrayList<String>();
			for(EAlbumItem item:this.data){				
				String value;
				if (!TextUtils.isEmpty(item.ThumbnailPath))
					value="file:///"+item.ThumbnailPath;
				else if (!TextUtils.isEmpty(item.ImagePath))
					value="file:///"+item.ImagePath;
				else if("".contains(FileHelper.getFileExtName(item.Url)))
					value =QiniuHelper.getUrl("lvban365-space",item.Url, 1080, 1920);
				else value = Config.StaticUrl+"Uploads/UserFiles/"+item.UserID+"/"+item.Url;
				result.add(value);
			}
			return result;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ImageView imageView;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.space_item_image_item, null);
				imageView=(ImageView)convertView.findViewById(R.id.imageView1);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,	ShowPicturesActivity.class);						
						intent.putExtra("items",(Serializable)getImages());
						intent.putExtra("Index",position);
						startActivity(intent);
					}
				});
				convertView.setTag(imageView);
			}else{
				imageView = (ImageView) convertView.getTag();
			}
			// A single picture asks for a 960 by 640 image and keeps its own layout; two or more
			// use 200 by 200 images shown as center-cropped 90 dp squares.
			int width=200;
			int height=200;
			
			if(data.size()<2){
				width=960;
				height=640;
			}else{
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int w=Helper.dip2px(this.context, 90);
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
			}
			// Picks the source in the same order as getImages, but the remote fallbacks use the
			// size chosen above or a thumbnail file name instead of the full-size one.
			EAlbumItem item = getItem(position);
			String value;
			if (!TextUtils.isEmpty(item.ThumbnailPath)) {
				value = "file:///" + item.ThumbnailPath;
			}else if (!TextUtils.isEmpty(item.ImagePath)) {
				value = "file:///" + item.ImagePath;
			}else if ("".contains(FileHelper.getFileExtName(item.Url))) {
				value = QiniuHelper.getUrl("lvban365-space",item.Url, width, height);
			} else {
				value = Config.StaticUrl + "Uploads/UserFiles/"+item.UserID+"/"+ RegExp.getTagFileName(item.Url,"_thumb");
			}
			Helper.Debug(tag, value);
			imageLoader.displayImage(value, imageView, ImageOption);
			return convertView;
		}
	}
	

	/**
	 * Holds the header row's views; building it starts loading the current user's avatar, and
	 * tapping the avatar opens that user's space.
	 */
	class HeadHolder{
		private ProgressBar progressBar1;
		private ImageView iv_face;		
		private TextView tv_nickname;
		public HeadHolder(View v){
			this.iv_face=(ImageView)v.findViewById(R.id.iv_face);
			this.progressBar1=(ProgressBar)v.findViewById(R.id.progressBar1);
			this.tv_nickname=(TextView)v.findViewById(R.id.tv_nickname);
			/**
			 * 头像资源加载
			 */
			imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), this.iv_face, HeadOption,imageLoadingListener);	
			
			this.iv_face.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					EntryUtils.getInstance(context).showSpace(app.getUserid());
				}
			});
		}
	}
	
	@SuppressWarnings("unused")
	class Items{
		private int pagecount;
		private List<EArticle> rows;
	}
	
	/**
	 * Holds the screen's action bar and list; building it wires the list to the adapter, so
	 * adapter must already be set.
	 */
	class ViewHolder{
		private ActionBar actionBar;
		private PullToRefreshListView pullToRefreshListView1;

		public ViewHolder(View v){
			actionBar=(ActionBar)ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			String title=IntentUtils.getString(getIntent(),"title");
			// Uses the intent's "title" extra when present, otherwise a fixed default title.
			actionBar.setTitle(TextUtils.isEmpty(title)?"律伴空间":title);	
			// The publish action is added only in the "com.mellatra.lawyer.law" package.
			if(IndexActivity.this.getPackageName().equals("com.mellatra.lawyer.law"))
				actionBar.addAction(new doPublishAction());
			
			pullToRefreshListView1=(PullToRefreshListView)ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
			pullToRefreshListView1.setShowBottomIndicator(true);
			// BOTH enables both gestures: pulling down reloads page 1 and pulling up loads the
			// next page.
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView1.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {	
					getItems(1);
				}
				@Override
				public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
					// With no pages left, for example currentPage 3 and pagecount 3, no request is
					// sent and the indicator is closed after 500 ms.
					if(currentPage>=pagecount)
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshView.onRefreshComplete();
							}
						}, 500);
					else getItems(currentPage+1);
				}
			});	
			pullToRefreshListView1.setEmptyView(v.findViewById(R.id.no_data));
			pullToRefreshListView1.setAdapter(adapter);
		}
	}
	
	/**
	 * Action bar button that opens the article editor, but only for an audited account.
	 */
	public class doPublishAction extends ActionBar.AbstractAction{
		public doPublishAction() {
			super(0,R.string.space_publish);
		}
		@Override
		public void performAction(View view) {
			ELawyer model = app.getLawyerInfo();
			// status bit 4 marks an audited account
			if(model!=null&&((model.Status|4)==model.Status)){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// The editor is started by class name inside this package, with request code 0;
				// its result arrives in onActivityResult.
				intent.setClassName(getPackageName(), "com.mellatra.lawyer.law.LawyerSpaceAddActivity");
				startActivityForResult(intent, 0);
			}else showMessage(getString(R.string.account_unaudited_unavailable));
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 10701 is handled, and only when it carries an ItemID; any other result
		// leaves the list unchanged.
		switch (resultCode) {
			case 10701:
				if(data!=null){
					int ItemID=data.getIntExtra("ItemID", 0);
					EArticle item=article.getItem(ItemID);
					if(item!=null)
						adapter.put(Math.min(IntentUtils.getBoolean(getIntent(),"nohead", false)?0:1, adapter.getCount()),item);
				}
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
	}	
}
