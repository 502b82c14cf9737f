/*
 * Brings the app's cached app info, column data and product list up to date with the server, and
 * downloads update packages and a welcome image when allowed. The constructor seeds the local
 * column store if it is empty and requests service types. It then syncs at once if a network is
 * present, or polls through a Timer and Handler until one is. Syncing runs LoadRemoteData, which
 * compares the stored app record with the remote one to decide which follow-up downloads to start,
 * and CommonDataTask, which loads products. IsLoading, IsInited and commonDataTask keep repeated
 * polling ticks from starting overlapping work.
 */
package com.mellatra.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mellatra.Fetch;
import com.mellatra.model.EAppInfo;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundInvokeService {
	private boolean IsInited = false;
	private boolean IsLoading =false;
	private Context context;
	private static String TAG = "BackgroundInvokeService";
	private AppInfo appInfo;
	private EAppInfo AppModel;
	private CommonDataTask commonDataTask;
	private SharedPreferences default_shp;
	private String updateInfo;
	public BackgroundInvokeService(Context _context, String updateInfo){
		context = _context;
		// The name is appended to StaticUrl plus "cache/" in LoadRemoteData, so null or empty
		// falls back to the default file name.
		this.updateInfo = TextUtils.isEmpty(updateInfo) ? "andriod.json" : updateInfo;
		default_shp = PreferenceManager.getDefaultSharedPreferences(context);
		Column col = new Column(context);
		// Seeds the bundled column data only when the table has no rows; a seeding failure is just
		// printed.
		if(col.getItems().size() < 1){
			try {
				col.InitRawDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		new ServiceType(context).getRemoteData();
		appInfo = new AppInfo(context);
		if(Fetch.isNetworkConnected(context)){
			InitNetworkData();
		}else{
			// The timer thread only posts a message; the handler then does the work on the thread
			// whose looper it was created on.
			timerTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();  
					message.what=1;
					handler.sendMessage(message);
				}
			};
			timer.schedule(timerTask, 60 * 1000,2*1000);//延时60秒后执行，每2秒执行一次
		}
	}
	private void InitNetworkData(){
		LoadRemoteData();
		getCommonData();
	}
	public void getCommonData() {
		// A non-null reference means a task is still in flight; it is cleared in onPostExecute or
		// onCancelled, so at most one runs at a time.
		if(commonDataTask == null){
			commonDataTask = new CommonDataTask();
			commonDataTask.execute();
		}
	}
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// IsInited turns true only after a successful remote load, so the timer keeps ticking
        	// after a failed load and stops on the next tick after a success.
        	if(IsInited){
        		timer.cancel();
        	}else{
	        	Fetch.Debug(TAG, "正在等待网络连接");
	        	if(Fetch.isNetworkConnected(context)){
	        		InitNetworkData();
	    		}
	        	super.handleMessage(msg);
        	}
        }
    };
	private final Timer timer = new Timer();
	private TimerTask timerTask;
	/**
	 * Only Wi-Fi allows automatic downloads; a mobile connection is logged but still returns
	 * false.
	 */
	public boolean CanAutoDown(){
		boolean bln=false;
		if(Fetch.isNetworkConnected(context)){
			if(Fetch.isWifiConnected(context)){
				Fetch.Debug(TAG, "Wifi网络环境");
				bln=true;
			}else if(Fetch.isMobileConnected(context)){
				Fetch.Debug(TAG, "移动网络环境");
			}
		}
		return bln;
	}
	public void LoadRemoteData(){
		// Cleared in onPostExecute, so polling ticks during a slow request do not start a second
		// load.
		if(IsLoading)
			return;
		IsLoading = true;
		Fetch.Debug(TAG, "LoadRemoteData");
		AsyncTask<Context, Void, Boolean>  task = new AsyncTask<Context, Void, Boolean>(){
			EAppInfo model =null;
			EAppInfo old;
			@Override
			protected Boolean doInBackground(Context... params) {
				Boolean b;
				try {
					// Reads the stored record before the fetch so the version checks below compare
					// against the previous values.
					old = appInfo.getItem();
					model  = appInfo.getRemoteData(com.mellatra.Config.StaticUrl +"cache/"+updateInfo);				
					b = model != null ? true: false;
				} catch (Exception e) {
					Fetch.Debug(TAG, e.getMessage());
					b = false;
				}
				return b;
			}
			@Override
			protected void onPostExecute(final Boolean result) {
				IsLoading = false;
				IsInited = result;
				if (result) {
					// The column refresh runs only when a stored record exists and its ColumnVer
					// differs from the remote one.
					if(old!=null&& old.ColumnVer!=model.ColumnVer){
						LoadColumn();
					}
					// Lists the columns appInfo.Update writes. Example: installed versionCode 5,
					// stored Ver 5, remote Ver 6 gives "Slogan,Telephone,NewApkIsDown", and the
					// download starts.
					String _Fields="Slogan,Telephone";
					if (Fetch.getPackageInfo(context).versionCode < model.Ver
							&& old.Ver < model.Ver) {//版本
						_Fields+=",NewApkIsDown";
						model.NewApkIsDown=false;
						DownNewApk(model.AppUrl);
					}
					if(old.WelcomeVer < model.WelcomeVer){
						GetWelcomePic(model.WelcomeUrl);
					}
					appInfo.Update(model,"",_Fields,"");
					AppModel = model;
				}
			}	
		};
		task.execute(context,null,null);
	}
	public  void DownNewApk(String Url){
		// AutoUpdate 2 disables updates, 1 (the default) downloads only on Wi-Fi, and any other
		// value downloads on any network.
		int _set = default_shp.getInt("AutoUpdate", 1);
		if(_set==2 || TextUtils.isEmpty(Url))
			return;
		String InstallChannel="";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
			.getApplicationInfo(context.getPackageName(),
			PackageManager.GET_META_DATA);
			InstallChannel = appInfo.metaData.getString("InstallChannel");  
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// The download is also skipped when the manifest InstallChannel metadata contains a
		// specific channel marker; a missing value allows it.
		if((_set!=1 || (_set==1 && CanAutoDown())) && ((InstallChannel!=null &&!InstallChannel.contains("XiaoMi")) || InstallChannel==null)){
			AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					Boolean b;
					try {
						b = HttpHelper.DownloadFile(context, params[0], "lawyer.apk");
					} catch (Exception e) {
						Fetch.Debug(TAG, e.getMessage());
						b = false;
					}
					return b;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					if (result) {
						// After the file is saved, the new version fields are persisted along with
						// NewApkIsDown set to true.
						AppModel.NewApkIsDown=true;
						appInfo.Update(AppModel,"","Ver,Version,NewApkIsDown,AppDescription","");
					}
				}

			};
			task.execute(Url);
		}
	}
	public void GetWelcomePic(String Url){
		if(CanAutoDown() && !TextUtils.isEmpty(Url)){
			AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					Boolean b;
					try {
						b = HttpHelper.DownloadFile(context, params[0], "launch.png");
					} catch (Exception e) {
						Fetch.Debug(TAG, e.getMessage());
						b = false;
					}
					return b;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					if (result) {
						// WelcomeVer is stored only after the image is saved, so a failed download
						// leaves the old version and the next load tries again.
						appInfo.Update(AppModel,"","WelcomeVer","");
					}
				}

			};
			task.execute(Url);
		}
	}
	public void LoadColumn(){
		AsyncTask<Void, Void, Boolean>  task = new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b;
				try {
					// Any exception gives false and ColumnVer is not stored, so the versions still
					// differ and the next load retries the refresh.
					new Column(context).getRemoteData();
					b = true;
				} catch (Exception e) {
					Fetch.Debug(TAG, e.getMessage());
					b = false;
				}
				return b;
			}
			@Override
			protected void onPostExecute(final Boolean result) {
				if (result) {
					appInfo.Update(AppModel,"","ColumnVer","");
				}
			}
		};
		task.execute(null,null,null);
		
	}
	/**
	 * Calls Client/getcommon and passes its "Products" array to the shared Product instance.
	 */
	private class CommonDataTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject json;
		@Override
		protected Boolean doInBackground(Void... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			try {
				json = new JSONObject(HttpHelper.invoke("Client", "getcommon",true,data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// json stays null when the response cannot be parsed, which makes the result false.
			return json!=null? true:false;
		}
		@Override
		protected void onPostExecute(final Boolean result) {
			commonDataTask = null;
			try {
				if(result && json!=null && !json.isNull("Products")){
					Product pro = Product.getInstance(context);
					pro.AnalyzingJSON(json.getJSONArray("Products"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			commonDataTask = null;
		}
	}
}
