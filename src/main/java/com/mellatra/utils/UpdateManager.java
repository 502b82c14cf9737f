/*
 * Checks a remote JSON version description, offers or starts an APK download, and opens the
 * package installer. checkUpdate builds the URL under Config.StaticUrl's cache folder and runs
 * CheckTask, which builds an EAppInfo off the UI thread and, in onPostExecute, compares its Ver
 * with the installed versionCode. A newer version is stored through appInfo and passed to
 * ShowUpdateInfoDialog, which either shows a confirm Alert or goes straight to showDownloadDialog.
 * That dialog starts downloadApkThread, which writes a .tmp file, reports progress and completion
 * through mHandler, and renames the file before installApk runs. One shared instance from
 * getInstance keeps its alert, dialogs and flags across calls.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellatra.Config;
import com.mellatra.bll.AppInfo;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {
	/* 下载中 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	/**
	 * volatile so the double-checked creation in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile UpdateManager m_Instance;


	/**
	 * Static and built once from the application context in showTips, then reused for every tip.
	 */
	private static TipsToast tipsToast;
	private int progress;// //更新进度条
	/**
	 * Set by the download dialog's cancel button and read by the download loop after each chunk;
	 * showDownloadDialog resets it.
	 */
	private boolean cancelUpdate;
	private Context context;// 上下文
	private Dialog downloadDialog;// 进度条对话框

	private Alert alert;// 信息提示框
	private String apkUrl;// 下载地址
	private String apkName; //安装包名称
	private String jsonFile;//版本配置文件路径
	/**
	 * Non-null while a check runs; checkUpdate starts no new task until onPostExecute or
	 * onCancelled clears it.
	 */
	private CheckTask checkTask;
	private boolean autoInstall;
	private boolean showloadtip;
	private AppInfo appInfo;
	private static final String TAG=UpdateManager.class.getName();
	private LoadingDialog loading;
	private ViewHolder holder;
	
	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that built this
	 * manager; the download thread posts progress and completion here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// 设置进度条
				downloadDialog.setTitle("正在更新 "+Position+"/"+FileLength);
				holder.progressBar.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk(new File(getSavePath(),getApkName()));
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Later calls only swap the context; appInfo and the loading dialog keep the context from the
	 * first construction.
	 */
	public static UpdateManager getInstance(Context context){
		if(m_Instance==null)
			synchronized (UpdateManager.class){
				if(m_Instance==null)
					m_Instance=new UpdateManager(context);
			}
		else{
			m_Instance.setContext(context);
		};
		return m_Instance;
	}
	
	public UpdateManager(Context context) {
		this.context = context;
		appInfo=AppInfo.getInstance(context);
		this.loading=new LoadingDialog(context);
	}

	public void setContext(Context context){
		this.context=context;
	}
	
	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getApkUrl() {
		return apkUrl;
	}	

	
	
	/**
	 * @param apkName the apkName to set
	 */
	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	/**
	 * @return the apkName
	 */
	public String getApkName() {
		return apkName;
	}

	/**隐藏加载提示框*/
	private void hideLoading(){
		if(loading!=null&&loading.isShowing())
			loading.dismiss();
	}
	
	/**
	 * Any exception from creating or showing the dialog is printed and swallowed.
	 */
	private void showLoading(String text){
		try {
			if(loading==null)
				loading=new LoadingDialog(context);
			loading.setText(text);
			loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/*检查更新*/
	public void checkUpdate(String jsonFile){	
		checkUpdate(jsonFile, false, true);
	}
	
	public void checkUpdate(String jsonFile,boolean autoInstall){
		checkUpdate(jsonFile, autoInstall, true);
	}
	/**
	 * 版本检查更新
	 * @param jsonFile 配置文件路径
	 * @param autoInstall 发现更新后是否自动下载安装,否则提示是否要更新
	 * @param showloadtip 检查更新过程中是否显示提示框
	 */
	public void checkUpdate(String jsonFile,boolean autoInstall,boolean showloadtip){
		 // Options go into fields because CheckTask reads them later; they are overwritten even
		 // while an earlier check is still running.
		 this.autoInstall=autoInstall;
		 this.showloadtip=showloadtip;
		 this.jsonFile=Config.StaticUrl+"cache/"+jsonFile;
		 if(checkTask==null){
			 Helper.Debug(TAG, "正在检查更新...");
			 if(showloadtip)
				 showLoading("正在检查更新...");
			 checkTask=new CheckTask();
			 checkTask.execute();
		 }		 
	}	
	
	/**显示下载进度框*/
	@SuppressLint("InflateParams")
	private void showDownloadDialog() {
		// Cleared before every download so a cancel from a previous dialog does not stop the new
		// one.
		cancelUpdate = false;
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.soft_updating);
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v=inflater.inflate(R.layout.softupdate_progress, null);
		holder=new ViewHolder(v);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton(R.string.soft_update_cancel,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) {
				//设置取消状态
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// 下载文件
		downloadApk();
	}

	private void downloadApk() {
		// 启动新线程下载软件
		new downloadApkThread().start();
	}
	/**
	 * Written by the download thread and read by mHandler to show received bytes over total bytes
	 * in the title.
	 */
	private int FileLength=0;
	private int Position=0;
	
	/**线程下载类*/
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String savePath = getSavePath();
					URL url = new URL(getApkUrl());
					Helper.Debug(TAG, url.toString());
					// 创建连接
					conn = (HttpURLConnection) url.openConnection();
					// getContentLength returns -1 when the server gives no length, a case the
					// completion test below allows for.
					conn.connect();
					// 获取文件大小				
					FileLength=conn.getContentLength();
					// 创建输入流
					is = conn.getInputStream();

					File file = new File(savePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					// Bytes go to a .tmp file so a partial download never carries the final name
					// that Install and DOWNLOAD_FINISH look for.
					final File tmpFile = new File(savePath,getApkName()+".tmp");
					final File apkFile = new File(savePath,getApkName());
					fos = new FileOutputStream(tmpFile);
					boolean finished = false;
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						// read returns -1 at end of stream, which marks the download finished;
						// leaving through cancelUpdate keeps finished false.
						if (numread <= 0) {
							// 下载完成
							finished = true;
							break;
						}
						// Progress is a percentage only when the length is known: 512,000 bytes of
						// 2,048,000 gives 25.
						count += numread;
						Position=count;
						// 计算进度条位置
						if (FileLength > 0)
							progress = (int) (((float) count / FileLength) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					is.close();				
					fos.close();
					conn.disconnect();
					// Succeeds when every byte of a known length arrived, or when the length was
					// unknown and the stream ended; a cancelled download of known length leaves
					// Position short and skips the rename.
					if ((FileLength==Position||(FileLength<0&&finished))&&tmpFile.exists()){
						//更改下载完的文件名		
						boolean _b=tmpFile.renameTo(apkFile);
						if(_b){
							Helper.Debug(TAG, "下载成功"+apkFile.toString());
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						}else
							Helper.Debug(TAG, "更改文件名失败"+apkFile.toString());
					}else
						Helper.Debug(TAG, "下载失败"+FileLength+"/"+Position);
				}else{
					Helper.Debug(TAG, "SD卡没有读写权限");
					// Posted to mHandler so the tip is shown on the handler's thread rather than
					// the download thread.
					mHandler.post(new Runnable() {
						public void run() {
							showTips(R.drawable.tips_error, "SD卡没有读写权限");
						}
					});
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Releases the stream and connection when an exception skipped the closes above.
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) conn.disconnect();
			}
			// 关闭下载对话框
			downloadDialog.dismiss();
		}
	};
	// 获取文件保存路径
	private String getSavePath() {
		// Both the download and the install paths build their file from this folder.
		return Helper.getMyPath(context).toString();
	}
	// 显示更新
	private void ShowUpdateInfoDialog(final EAppInfo model) {
		this.setApkUrl(model.AppUrl);
		// The name packageName_Ver.apk matches what Install rebuilds from the stored model, so a
		// finished download can be installed later.
		this.setApkName(context.getPackageName()+"_"+model.Ver+".apk");
		if(autoInstall)//自动跟新
			showDownloadDialog();
		else//显示更新提示框
		{
			// Returns early so a second prompt is not stacked over one already on screen.
			if(alert!=null&&alert.isShowing()){
				Helper.Debug(TAG, "Alert isShowing");
				return;
			}
			// Left button dismisses and starts the download, right button only dismisses; the
			// prompt cannot be cancelled by back or outside taps.
			alert=Alert.create(context, context.getString(R.string.live_update_title),			
					Html.fromHtml(String.format(context.getString(R.string.live_update_download_tips), model.Version,model.AppDescription)),false,new Alert.OnClickListener() {
				@Override
				public void onRightClick(Alert sender,View v) {
					alert.dismiss();
				}
				
				@Override
				public void onLeftClick(Alert sender, View v) {
					alert.dismiss();
					//显示等待下载对话框
					showDownloadDialog();
				}
				
			});
			alert.setLeftButtonText("立即更新");
			alert.setRightButtonText("暂不更新");
			alert.setCancelable(false);
			alert.show();
			
			return;
		}
		
	}
	
	class ViewHolder{
		private ProgressBar progressBar;
		
		public ViewHolder(View v){
			// Holds the progress bar from the inflated softupdate_progress layout.
			progressBar               = (ProgressBar) v.findViewById(R.id.update_progress);
		}
	}
	
	/**更新检查后台操作*/
	private class CheckTask extends AsyncTask<Void, Void, Boolean>{
		EAppInfo model=null;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b=false;
			try {
				// Any network or JSON exception is printed and leaves the result false.
				model=new EAppInfo(new JSONObject(HttpHelper.GetString(jsonFile)));
				if(model!=null)
					b=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			Helper.Debug(TAG, "onPostExecute");
			// Cleared first so a later checkUpdate can start a new task.
			checkTask=null;			
			hideLoading();
			if(!result){
				Helper.Debug(TAG, "检查失败");
				return;
			}
			else{
				int currVersion = Helper.getPackageInfo(context).versionCode;
				// The installed integer versionCode is compared with the fetched Ver; equal
				// versions count as up to date.
				if (currVersion < model.Ver) {
					Helper.Debug(TAG, "需要更新");
					// Stores the fetched model through appInfo so Install can later read it back
					// with getItem.
					appInfo.Update(model, "1=1", "Ver", "");
		            ShowUpdateInfoDialog(model);	        
		        }else{
		        	Helper.Debug(TAG, "不需要更新");
		        	// The "no update" tip appears only for checks that showed the loading prompt.
		        	if(showloadtip)
		        		showTips(R.drawable.tips_smile, context.getString(R.string.soft_update_no));
		        }
			}
		}
		
		@Override
		protected void onCancelled() {
			// Same cleanup as onPostExecute, so a cancelled check also frees the guard and hides
			// the prompt.
			checkTask=null;
			hideLoading();
			Helper.Debug(TAG, "onCancelled");
		}
	}
	
	/**提示更新*/
	public void showDeprecated(final EAppInfo model,final String UpdateInfo){	
		
		// Shows a one-button prompt; confirming reruns the check with autoInstall true, so a newer
		// version goes straight to download.
		if(alert!=null&&alert.isShowing()){
			return;
		}
		String tip=String.format(context.getString(R.string.live_update_deprecated_tips), model.Version,model.AppDescription);
		alert=Alert.create(context, "当前版本已过时", Html.fromHtml(tip), false, new Alert.OnClickListener() {
			
			@Override
			public void onRightClick(Alert sender, View arg1) {
				sender.dismiss();
			}
			
			@Override
			public void onLeftClick(Alert sender, View arg1) {
				sender.dismiss();
				checkUpdate(UpdateInfo,true);
			}
		});
		alert.setOneButton(true);
		alert.setLeftButtonText("立即更新");
		alert.setCancelable(false);
		alert.show();
	}
	
	
	/**安装新版本*/
	public void Install(){
		// Works from the model saved by the last successful check and needs its APK already
		// downloaded.
		EAppInfo model=appInfo.getItem();
		int currVersion = Helper.getPackageInfo(context).versionCode;
		if (currVersion >= model.Ver) {
			showTips(R.drawable.tips_smile, context.getString(R.string.soft_update_no));
			return;
		}
		setApkName(context.getPackageName()+"_"+model.Ver+".apk");
		final File _file = new File(getSavePath(),getApkName());
		// A missing file ends here with an error tip instead of opening the prompt.
		if (!_file.exists())	{//安装包文件不存在
			Helper.Debug(TAG, "文件不存在或对话框已打开");
			showTips(R.drawable.tips_error, "安装包不存在");
			return;
		}
		if(alert!=null&&alert.isShowing())
			alert.dismiss();
		alert=Alert.create(context, "安装新版本", Html.fromHtml(String.format(context.getString(R.string.live_update_install_tips), model.Version,model.AppDescription)), false, new Alert.OnClickListener() {			
			@Override
			public void onRightClick(Alert sender,View v) {
				sender.dismiss();
			}
			
			@Override
			public void onLeftClick(Alert sender,View v) {
				sender.dismiss();
				installApk(_file);
			}
		});
		alert.show();
		
	}
	
	private void installApk(File apkfile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the file to the system installer through a file URI with the APK MIME type.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		context.startActivity(i);
	}
	
	/**关闭所有对话框***/
	public UpdateManager onDestroy() {
		if(alert!=null&&alert.isShowing())
			alert.dismiss();
		if(downloadDialog!=null&&downloadDialog.isShowing())
			downloadDialog.dismiss();
		if(loading!=null&&loading.isShowing())
			loading.dismiss();
		return this;
	}

	/**显示提示信息*/
	public void showTips(int iconResId,String tips) {
		// One toast is reused; on SDK levels below 14 it is cancelled before showing again, and
		// icon and text are set after show.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(context.getApplicationContext(), tips, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
}
