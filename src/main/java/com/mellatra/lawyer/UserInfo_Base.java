/*
 * Shows the signed-in user's profile (ID, nick name, real name, gender, region, birthday, email,
 * account, phone, face picture) and lets the user edit each field. Reload binds the locally stored
 * record and, on the older protocol, refreshes it in the background with GetUserTask. Each row's
 * click opens an edit activity, a dialog or the image pick-and-crop chain; every path ends in
 * doSave. doSave changes the shared _UserInfo (and _Lawyer for the real name). It then calls
 * doUpload or doUpdate when app.isNewVersion() is true, or otherwise starts SetUserTask and
 * SetLawyerTask.
 */
package com.mellatra.lawyer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Base64Coder;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo_Base extends BaseFragment implements View.OnClickListener {
	/**
	 * Log tag passed to Fetch.Debug and Helper.Debug calls throughout the fragment.
	 */
	protected String TAG = "LawInfo";
	private ViewHolder holder;
	/**
	 * Set by getImageToView after a crop succeeds; doSave reads it as the change flag for
	 * Edit_Face.
	 */
	private boolean isNewFace = false;
	public ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Temporary camera output file in the data directory; doSelPic, startPhotoZoom and
	 * onActivityResult all rebuild the same path from this name.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.png";
	/**
	 * These codes double as startActivityForResult request codes for EditDialogActivity, so
	 * onActivityResult's default branch passes them straight to doSave. They stay clear of the
	 * 4000–4003 codes used for the gallery, camera, crop and city results.
	 */
	private static final int Edit_NickName = 3401;
	private static final int Edit_RealName = 3402;
	private static final int Edit_Face = 3405;
	private static final int Edit_Gender = 3407;
	private static final int Edit_Birthday = 3408;
	private static final int Edit_Email = 3409;

	public void onStart() {
		super.onStart();
	}

	private HttpUtils httpUtils;
	private UserInfo userinfo;
	private EUserInfo _UserInfo;
	private ELawyer _Lawyer;
	private Lawyer lawyer;
	private SetUserTask setUserTask;
	private SetLawyerTask setLawyerTask;
	private GetLawyerTask getLawyerTask = null;
	private GetUserTask getUserTask = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userinfo = new UserInfo(getActivity());
		lawyer = new Lawyer(getActivity());
		httpUtils=HttpUtils.getInstance(getActivity());
		loading=new LoadingDialog(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Reload();
	}

	/**
	 * On the newer protocol only the cached record is shown. Otherwise a cached record is shown at
	 * once and refreshed if it is stale. A missing record triggers a blocking fetch under a
	 * progress dialog, and an intent extra "Reload"=true forces one more fetch.
	 */
	private void Reload() {
		EUserInfo _user = userinfo.getItem(app.getUserID());
		if (app.isNewVersion()) {
			if (_user != null)
				DataBind(_user);
		} else {
			if (_user != null) {
				DataBind(_user);
				// LastUpdated is compared in milliseconds; a record saved 90000 ms ago exceeds the
				// 60000 ms (one minute) limit and is re-fetched.
				if (TimeHelper.getDate().getTime() - _user.LastUpdated.getTime() > 60000) {
					getUserTask = new GetUserTask();
					getUserTask.execute();
				}
			} else {
				// Guards against starting a second fetch, and a second progress dialog, while one
				// is still running.
				if (getUserTask == null) {
					dialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
					getUserTask = new GetUserTask();
					getUserTask.execute();
				}
			}
			if (getActivity().getIntent().getBooleanExtra("Reload", false)) {
				getUserTask = new GetUserTask();
				getUserTask.execute();
			}
		}
	}

	/**
	 * Fetches the user record from the server off the UI thread and, on success, binds it and
	 * stores it locally.
	 */
	public class GetUserTask extends AsyncTask<Void, Void, Boolean> {
		EUserInfo model = null;
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			model = userinfo.getRemoteItem(app.getUserID(),msg);
			if (model != null) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first so a later Reload can start a new fetch even when this one failed.
			getUserTask = null;
			if (dialog != null)
				dialog.dismiss();
			if (result) {
				DataBind(model);
				// Stores the record only when it belongs to the signed-in user, writing it both to
				// the local store and to user_shp.
				if (model != null && model.UserID == app.getUserID()) {
					userinfo.Insert(model);
					model.Save(user_shp);
				}
			}
		}

	}

	/**
	 * Fetches the lawyer record remotely; the result is held in model only, and onPostExecute just
	 * releases the task reference.
	 */
	public class GetLawyerTask extends AsyncTask<Void, Void, Boolean> {
		ELawyer model = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			model = lawyer.getRemoteItem(app.getUserID());
			if (model != null) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			getLawyerTask = null;
		}

	}

	/**
	 * Shared by the loading ProgressDialog and the birthday DatePickerDialog; onDestroy and the
	 * tasks dismiss whichever is current.
	 */
	private Dialog dialog;

	/**
	 * Also makes model the editing target, so later clicks and doSave act on the bound record.
	 */
	private void DataBind(EUserInfo model) {
		_UserInfo = model;
		holder.tv_userid.setText(String.valueOf(model.UserID));
		holder.vNickName.setText(model.NickName);
		holder.vArea.setText(model.Province + " " + model.City);
		holder.vGender.setText(userinfo.getGender(model.Gender));
		holder.vRealName.setText(model.RealName);
		// A missing birthday shows "-", while a known one shows only year and month, for example
		// "1985-07".
		if (model.Birthday == null) {
			holder.vBirthday.setText("-");
		} else {
			holder.vBirthday.setText(TimeHelper.toString(model.Birthday, "yyyy-MM"));
		}
		holder.tv_email.setText(model.Email);
		// Hides the account row when the record has no user name.
		if (TextUtils.isEmpty(model.UserName)) {
			holder.rl_account.setVisibility(View.GONE);
		} else {
			holder.rl_account.setVisibility(View.VISIBLE);
			holder.tv_account.setText(model.UserName);
		}
		holder.tv_cellphone.setText(model.CellPhone);
		// The face image is loaded from the URL built from the user ID, not from the record's own
		// picture fields.
		imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.vFace, HeadOptions);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userinfo_base, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onDestroy() {
		if (getUserTask != null)
			getUserTask.cancel(true);
		if (getLawyerTask != null)
			getLawyerTask.cancel(true);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	private void doSelPic() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.user_setface))
				.setItems(getResources().getStringArray(R.array.user_selpic_values),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 picks an image from the gallery (request 4000), and item
								// 1 takes a photo with the camera (request 4001).
								switch (which) {
								case 0:
									// pick an image from the gallery
									Intent intentFromGallery = new Intent();
									intentFromGallery.setType("image/*");
									intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intentFromGallery, 4000);
									break;
								case 1:
									try {
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										File file = new File(Fetch.getDataPath(getActivity(), null),
												IMAGE_FILE_NAME);
										// Deleting the old photo first means onActivityResult's
										// existence check for 4001 finds a file only if the camera
										// wrote a new one.
										file.delete();
										Uri outputFileUri = Uri.fromFile(file);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
										startActivityForResult(intent, 4001);
									} catch (Exception e) {
										showTips(R.drawable.tips_error, "打开摄像头失败，请确认您的摄像头是否被其他应用打开.");
									}
									break;
								}
							}
						})
				.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Records the picked image's file path in picfile for the full-size upload, then asks the
	 * system crop activity for a square, 100 dp thumbnail returned inline as "data" (request
	 * 4002).
	 */
	public void startPhotoZoom(Uri uri) {

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
		// When the content resolver returns no cursor, as with the camera's file URI, the path
		// falls back to the temporary camera file.
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picfile = cursor.getString(columnIndex);
			cursor.close();
		} else {
			picfile = new File(Fetch.getDataPath(getActivity(), null), IMAGE_FILE_NAME).toString();
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", Fetch.dip2px(getActivity(), 100));
		intent.putExtra("outputY", Fetch.dip2px(getActivity(), 100));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 4002);
	}

	private String picfile;

	/**
	 * Takes the cropped thumbnail, saves a copy locally and encodes it as JPEG quality 80 in
	 * Base64 into UserFace. It reads the full image at picfile into UserFacePicture, then saves
	 * through doSave(Edit_Face).
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			storeInSD(photo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			byte[] b = stream.toByteArray();
			_UserInfo.UserFace = new String(Base64Coder.encodeLines(b));
			isNewFace = true;
			try {
				// A failed conversion leaves UserFacePicture unchanged; the thumbnail is still
				// saved.
				_UserInfo.UserFacePicture = (DrawingHelper.BitmapToString(picfile));
			} catch (Exception e) {
			}
			doSave(Edit_Face, null);
		}
	}

	/**
	 * Writes the bitmap as JPEG quality 50 to users/<userID>/face.png under the data path,
	 * creating the user's directory first; write errors are shown to the user and otherwise
	 * ignored.
	 */
	private void storeInSD(Bitmap bitmap) {
		Fetch.Debug(TAG, "保存到本地");
		Fetch.MkUserDir(getActivity(), app.getUserID());
		File imageFile = new File(Fetch.getDataPath(getActivity(), "users"),
				app.getUserID() + "/face.png");

		{
			try {
				imageFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				showMessage(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				showMessage(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depth-first search of a view tree that returns the first DatePicker found, or null when the
	 * group is null or has none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		// Creates an empty record for the signed-in user so editing works even before any record
		// has been bound.
		if (_UserInfo == null) {
			_UserInfo = new EUserInfo();
			_UserInfo.UserID = app.getUserID();
		}
		// Text rows fall through to the shared EditDialogActivity launch at the bottom; rows
		// handled by dialogs set intent to null to skip it.
		Intent intent = new Intent(getActivity(), EditDialogActivity.class);
		String title = getString(R.string.text_edit);
		String prompt = "";
		String StrValue = "";
		int _type = 0;
		int id = 0;
		switch (v.getId()) {
		case R.id.rl_area:
			intent = new Intent(getActivity(), SelectCityListActivity.class);
			// City selection returns RegionID and Name, which doSave handles under code 4003.
			id = 4003;
			break;
		case R.id.rl_face:
			intent = null;
			doSelPic();
			break;
		case R.id.rl_email:
			id = Edit_Email;
			title = getString(R.string.email);
			StrValue = _UserInfo.Email;
			break;
		case R.id.rl_nickName:
			id = Edit_NickName;
			title = getString(R.string.user_edit_nickname);
			prompt = getString(R.string.user_edit_nickname_prompt);
			StrValue = _UserInfo.NickName;
			break;
		case R.id.rl_realName:
			id = Edit_RealName;
			title = getString(R.string.user_edit_realname);
			prompt = getString(R.string.user_edit_realname_prompt);
			StrValue = _UserInfo.RealName;
			break;
		case R.id.rl_gender:
			intent = null;
			final Alert d = Alert.create(getActivity(), getString(R.string.user_gender), "请设置您的性别", false);
			// The current gender preselects the choice; selection is only read when the confirm
			// button is pressed.
			d.setSingleChoiceItems(_UserInfo.Gender, new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

				}
			}, getResources().getStringArray(R.array.user_gender_values));
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// Only the chosen index travels in the intent; doSave compares it with
					// _UserInfo.Gender to detect a change.
					data.putExtra("Gender", d.getRadioSelectID());
					doSave(Edit_Gender, data);
					d.dismiss();
				}
			});
			d.show();
			break;
		case R.id.rl_birthday:
			intent = null;
			id = Edit_Birthday;
			title = getString(R.string.user_edit_birthday);
			final Calendar calendar = Calendar.getInstance();
			if (_UserInfo.Birthday != null) {
				calendar.setTime(_UserInfo.Birthday);
			}
			dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Writes the new date into _UserInfo before saving, because doSave's birthday
					// branch reads it from there instead of from the intent.
					calendar.set(year, monthOfYear, dayOfMonth);
					_UserInfo.Birthday = calendar.getTime();
					Intent data = new Intent();
					UserInfo_Base.this.doSave(Edit_Birthday, data);

					dialog.dismiss();
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		default:
			break;
		}
		// EditType is always 0 here; the request code picks which field doSave updates.
		if (intent != null) {
			intent.putExtra("Title", title);
			intent.putExtra("Prompt", prompt);
			intent.putExtra("EditType", _type);
			intent.putExtra("StrValue", StrValue);
			startActivityForResult(intent, id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Image results chain gallery or camera (4000/4001) into crop (4002) and then into
		// getImageToView. Every other code goes to doSave, and a null data intent skips the step.
		switch (requestCode) {
		case 4000:
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case 4001:
			File tempFile = new File(Fetch.getDataPath(getActivity(), null), IMAGE_FILE_NAME);
			if (tempFile.exists()) {
				startPhotoZoom(Uri.fromFile(tempFile));
			}
			break;
		case 4002:
			if (data != null)
				getImageToView(data);
			break;
		default:
			if (data != null) {
				doSave(requestCode, data);
			}
			break;
		}
	}

	/**
	 * The change flags decide whether the older protocol sends anything; _Fields names the server
	 * fields and _Fields2 the lawyer fields.
	 */
	private void doSave(int requestCode, Intent data) {
		if (_UserInfo == null) {
			_UserInfo = new EUserInfo();
			_UserInfo.UserID = app.getUserID();
		}
		if (_Lawyer == null) {
			_Lawyer = new ELawyer();
			_Lawyer.UserID = app.getUserID();
		}
		String StrValue = "";
		if (data != null) {
			// Becomes null if the result intent has no StrValue extra; the text branches then call
			// equals on it.
			StrValue = data.getStringExtra("StrValue");
		}
		boolean _doChange1 = false;
		boolean _doChange2 = false;
		String _Fields = "";
		String _Fields2 = "";
		Helper.Debug(TAG, StrValue);
		switch (requestCode) {
		case Edit_NickName:
			_doChange1 = (StrValue.equals(holder.getNickName())) ? false : true;
			_UserInfo.NickName = StrValue;
			_Fields = "nickName";
			if (_doChange1)
				holder.vNickName.setText(StrValue);
			break;
		case Edit_RealName:
			// Real name updates both records; for example "Li" replacing a displayed "Wang" sets
			// both flags, giving fields "realName" and "FullName".
			_doChange2 = _doChange1 = (StrValue.equals(holder.getRealName())) ? false : true;
			_UserInfo.RealName = StrValue;
			_Lawyer.FullName = StrValue;
			_Fields = "realName";
			_Fields2 = "FullName";
			if (_doChange1)
				holder.vRealName.setText(StrValue);
			break;
		case Edit_Face:
			_doChange1 = isNewFace;
			_Fields = "UserFacePicture,UserFace";
			if (!app.isNewVersion() && _doChange1) {
				dialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending));
			}
			break;
		case Edit_Email:
			_doChange1 = (StrValue.equals(holder.tv_email.getText().toString())) ? false : true;
			_UserInfo.Email = StrValue;
			_Fields = "email";
			if (_doChange1)
				holder.tv_email.setText(StrValue);
			break;
		case Edit_Gender:
			// For example, a stored 0 and a chosen 1 mark a change; the label is refreshed either
			// way.
			_doChange1 = _UserInfo.Gender != data.getIntExtra("Gender",0) ? true : false;
			_UserInfo.Gender = data.getIntExtra("Gender",0);
			_Fields = "gender";
			holder.vGender.setText(userinfo.getGender(_UserInfo.Gender));
			break;
		case Edit_Birthday:
			// Always treated as changed; the full date is shown here as yyyy-MM-dd and also
			// becomes the value sent.
			_doChange1 = true;
			_Fields = "birthday";
			StrValue = TimeHelper.toString(_UserInfo.Birthday, "yyyy-MM-dd");
			holder.vBirthday.setText(StrValue);
			break;
		case 4003:
			if (data != null) {
				// Only a different RegionID counts as a change; the city name replaces City and
				// Province is cleared.
				_doChange1 = _UserInfo.RegionID != data.getIntExtra("RegionID", 0) ? true : false;
				if (_doChange1) {
					holder.vArea.setText(data.getStringExtra("Name"));
					_UserInfo.RegionID = data.getIntExtra("RegionID", 0);
					_UserInfo.City = data.getStringExtra("Name");
					_UserInfo.Province = "";
					_Fields = "RegionID,City,Province";
				}
			}
			break;
		}
		if (app.isNewVersion()) {
			// Newer protocol: a face change uploads both pictures, while a region change is sent
			// as field "region" with the numeric RegionID. A gender change is sent as "M" for 1
			// and "F" for anything else.
			if (_Fields.contains("UserFacePicture,UserFace")) {
				doUpload(_UserInfo.UserFacePicture, _UserInfo.UserFace);
			} else {
				if (_Fields.contains("RegionID,City,Province")) {
					_Fields = "region";
					StrValue = String.valueOf(_UserInfo.RegionID);
				} else if (_Fields.contains("gender")) {
					StrValue = _UserInfo.Gender==1?"M":"F";
				}
				doUpdate(_Fields, StrValue);
			}
		} else {
			// Older protocol: the local record is updated (excluding the face fields) and sent
			// only when something changed and no earlier save is still running; otherwise the edit
			// stays in memory only.
			if (_doChange1 && setUserTask == null && !TextUtils.isEmpty(_Fields)) {
				userinfo.Update(_UserInfo, "", _Fields, "UserFace,UserFacePicture");
				setUserTask = new SetUserTask();
				setUserTask.execute(_Fields);
			}
			if (_doChange2 && setLawyerTask == null && !TextUtils.isEmpty(_Fields2)) {
				lawyer.Update(_Lawyer, "", _Fields2, "");
				setLawyerTask = new SetLawyerTask();
				setLawyerTask.execute(_Fields2);
			}
		}
	}

	private LoadingDialog loading;

	/**
	 * SmallPicture is the Base64 thumbnail from UserFace and BigPicture the full image from
	 * UserFacePicture.
	 */
	private void doUpload(String BigPicture, String SmallPicture) {
		Helper.Debug(TAG, "上传头像");
		RequestParams data = new RequestParams();
		data.put("SmallPicture", SmallPicture);
		data.put("BigPicture", BigPicture);
		data.put("userid", app.getUserid());
		httpUtils.get("douploadhead", data, new ResponseHandler() {

			@Override
			public void onStart() {
				loading.setText("正在上传头像...");
				loading.show();
			}

			@Override
			public void onSuccess(Response response, String responseBody) {
				loading.dismiss();
				// On code 200 the image caches are cleared so the new face is fetched instead of a
				// cached copy; the URL comes from the "smallpicture" key of the result JSON and
				// stays empty if parsing fails.
				if (response.getCode() == 200) {
					imageLoader.clearDiskCache();
					imageLoader.clearMemoryCache();
					String url = "";
					try {
						url = new JSONObject(response.getResult()).getString("smallpicture");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Fetch.Debug(TAG, "重新加载头像" + url);
					imageLoader.displayImage(httpUtils.DeUri(url), holder.vFace, HeadOptions);
					showTips(R.drawable.tips_smile, response.getMessage());
				} else {
					showTips(R.drawable.tips_error, response.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loading.dismiss();
				showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
			}

			@Override
			public void onNext(Next next) {
				// Follow-up steps go to the shared handler from httpUtils, not to this one.
				httpUtils.doNext(next, null, httpUtils.responseHandler);
			}
		});
	}

	/**
	 * Does nothing when value is null. On a 200 reply it applies the field to the local record and
	 * calls Reload, which rebinds the views from that record.
	 */
	private void doUpdate(final String field, String value) {
		Helper.Debug(TAG, "新版修改资料");
		Helper.Debug(TAG, field + "=" + value);
		if (value != null) {
			RequestParams data = new RequestParams();
			data.put("field", field);
			data.put("value", value);
			data.put("userid", app.getUserid());
			httpUtils.get("doupdate", data, new ResponseHandler() {

				@Override
				public void onStart() {
					loading.setText("正在提交请求...");
					loading.show();
				}

				@Override

				public void onSuccess(Response response, String responseBody) {
					loading.dismiss();
					if (response.getCode() == 200) {
						Helper.Debug(TAG, "修改成功");
						userinfo.Update(_UserInfo, "", field, "");
						Reload();
					} else {
						showTips(R.drawable.tips_error, response.getMessage());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					loading.dismiss();
					showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
				}

				@Override
				public void onNext(Next next) {
					httpUtils.doNext(next, null, httpUtils.responseHandler);
				}
			});
		}
	}

	/**
	 * Success means setRemoteItem returned a reply. After a face save, the caches are cleared so
	 * the same URL is fetched again. It also dismisses the progress dialog shown for Edit_Face.
	 */
	public class SetUserTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Kept so onPostExecute knows whether the face fields were part of this save.
		 */
		String fields;

		@Override
		protected Boolean doInBackground(String... params) {
			fields = params[0];
			EMessage model = userinfo.setRemoteItem(_UserInfo, params[0]);
			if (model != null)
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (dialog != null)
				dialog.dismiss();
			setUserTask = null;
			if (result)
				if (fields.contains("UserFacePicture,UserFace")) {
					imageLoader.clearDiskCache();
					imageLoader.clearMemoryCache();
					Fetch.Debug(TAG, "重新加载头像");
					imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.vFace, HeadOptions);
				}
		}
	}

	/**
	 * Sends the lawyer fields; the result is always false and ignored, and onPostExecute only
	 * releases the reference so doSave can start the next one.
	 */
	public class SetLawyerTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			lawyer.setRemoteItem(_Lawyer, params[0]);
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			setLawyerTask = null;
		}
	}

	/**
	 * Looks up the profile views once and registers the fragment as click listener on seven
	 * editable rows; the account row gets no listener.
	 */
	private class ViewHolder {
		private TextView tv_userid;
		private TextView vNickName;
		private TextView vRealName;
		private TextView vGender;
		private TextView vArea;
		private ImageView vFace;
		private TextView vBirthday;
		private TextView tv_account;
		private TextView tv_cellphone;
		private TextView tv_email;

		private View rl_birthday;
		private View rl_area;
		private View rl_nickName;
		private View rl_realName;
		private View rl_gender;
		private View rl_face;
		private View rl_account;
		private View rl_email;

		public ViewHolder(View view) {
			tv_userid = (TextView) view.findViewById(R.id.tv_userid);
			vNickName = (TextView) view.findViewById(R.id.tv_nickName);
			vRealName = (TextView) view.findViewById(R.id.tv_realName);
			vGender = (TextView) view.findViewById(R.id.tv_gender);
			vArea = (TextView) view.findViewById(R.id.tv_area);
			vFace = (ImageView) view.findViewById(R.id.iv_head);
			vBirthday = (TextView) view.findViewById(R.id.tv_birthday);
			tv_account = (TextView) view.findViewById(R.id.tv_account);
			tv_cellphone = (TextView) view.findViewById(R.id.tv_cellphone);
			tv_email = (TextView) view.findViewById(R.id.tv_email);

			rl_birthday = view.findViewById(R.id.rl_birthday);
			rl_area = view.findViewById(R.id.rl_area);
			rl_nickName = view.findViewById(R.id.rl_nickName);
			rl_realName = view.findViewById(R.id.rl_realName);
			rl_gender = view.findViewById(R.id.rl_gender);
			rl_face = view.findViewById(R.id.rl_face);
			rl_account = view.findViewById(R.id.rl_account);
			rl_email = view.findViewById(R.id.rl_email);
			rl_area.setOnClickListener(UserInfo_Base.this);
			rl_birthday.setOnClickListener(UserInfo_Base.this);
			rl_nickName.setOnClickListener(UserInfo_Base.this);
			rl_realName.setOnClickListener(UserInfo_Base.this);
			rl_gender.setOnClickListener(UserInfo_Base.this);
			rl_face.setOnClickListener(UserInfo_Base.this);
			rl_email.setOnClickListener(UserInfo_Base.this);
		}

		/**
		 * Both getters return the displayed text, which doSave uses as the old value when
		 * detecting a change.
		 */
		public String getNickName() {
			return vNickName.getText().toString();
		}

		public String getRealName() {
			return vRealName.getText().toString();
		}
	}
}
