/*
 * Shows and edits the current user's lawyer profile. On each start, Reload binds the locally
 * cached record and starts GetLawyerTask when there is no cache or it is over five minutes old. A
 * tapped row opens either EditDialogActivity, for text and image fields, or a single-choice list,
 * for level and work age. Both paths end in doSave, which compares the new value with the shown
 * one, stores it locally, rebinds and sends the changed field names to the server in SetLawyerTask
 * under a progress dialog. The task fields double as guards, so at most one fetch and one upload
 * run at a time.
 */
package com.mellatra.lawyer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatra.Fetch;
import com.mellatra.bll.Lawyer;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.TimeHelper;

public class UserInfo_Lawyer extends BaseFragment implements View.OnClickListener {
	protected String TAG = "UserInfo";
	/**
	 * Request codes for startActivityForResult, reused as doSave selectors; Edit_WorkAge and
	 * Edit_Type only ever reach doSave directly from the list dialogs.
	 */
	private static final int Edit_QNO = 3401;
	private static final int Edit_CNO = 3402;
	private static final int Edit_LastName = 3404;
	private static final int Edit_WorkAge = 3405;
	private static final int Edit_Type = 3407;
	private ViewHolder holder;
	private Lawyer lawyer;// 个人
	/**
	 * Record being edited, replaced by each DataBind or created holding only UserID when nothing
	 * has loaded yet.
	 */
	private ELawyer _Lawyer;
	public SetLawyerTask setLawyerTask = null;// 修改
	private GetLawyerTask getLawyerTask = null;// 获取
	private Dialog dialog;

	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start refreshes the screen after returning from the edit activity.
		Reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lawyer = new Lawyer(getActivity());
	}

	private void Reload() {
		ELawyer _law = lawyer.getItem(app.getUserID());
		if (_law != null) {
			DataBind(_law);
			// 5 * 60 * 1000 = 300000 ms, so a record last updated six minutes ago is fetched again
			// unless a fetch is already running.
			if (TimeHelper.getDate().getTime() - _law.LastUpdated.getTime() > 5 * 60 * 1000
					&& getLawyerTask == null) {
				getLawyerTask = new GetLawyerTask();
				getLawyerTask.execute();
			}
		} else {
			if (getLawyerTask == null) {
				getLawyerTask = new GetLawyerTask();
				getLawyerTask.execute();
			}
		}
	}

	/**
	 * Replacing _Lawyer here means later edits build on the record currently shown.
	 */
	private void DataBind(ELawyer model) {
		_Lawyer = model;
		holder.vLastName.setText(model.LastName);
		holder.vLawyerType.setText(lawyer.getLawyerType(model.LawyerLevel));
		holder.vWorkAge.setText(lawyer.getWorkAge(model.WorkAge));
		holder.vQNO.setText(model.QualificationsNo);
		holder.vCNO.setText(model.CertificateNo);
		holder.vStatus.setText(lawyer.getStatus(model.Status));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userinfo_lawyer, container,
				false);
		holder = new ViewHolder(view);
		return view;
	}

	private class ViewHolder {
		private TextView vLawyerType;
		private TextView vLastName;
		private TextView vWorkAge;
		private TextView vQNO;
		private TextView vCNO;
		private TextView vStatus;
		private View rl_lastName;
		private View rl_WorkAge;
		private View rl_LawyerType;
		private View rl_QNO;
		private View rl_CNO;

		public ViewHolder(View view) {
			vLawyerType = (TextView) view.findViewById(R.id.tv_lawyerType);
			vLastName = (TextView) view.findViewById(R.id.tv_lastName);
			vWorkAge = (TextView) view.findViewById(R.id.tv_workAge);
			vCNO = (TextView) view.findViewById(R.id.tv_cno);
			vQNO = (TextView) view.findViewById(R.id.tv_qno);
			vStatus = (TextView) view.findViewById(R.id.tv_status);
			rl_lastName = view.findViewById(R.id.rl_lastName);
			rl_WorkAge = view.findViewById(R.id.rl_WorkAge);
			rl_LawyerType = view.findViewById(R.id.rl_LawyerType);
			rl_QNO = view.findViewById(R.id.rl_qno);
			rl_CNO = view.findViewById(R.id.rl_cno);
			rl_lastName.setOnClickListener(UserInfo_Lawyer.this);
			rl_WorkAge.setOnClickListener(UserInfo_Lawyer.this);
			rl_LawyerType.setOnClickListener(UserInfo_Lawyer.this);
			rl_QNO.setOnClickListener(UserInfo_Lawyer.this);
			rl_CNO.setOnClickListener(UserInfo_Lawyer.this);
		}
	}

	/**
	 * The remote fetch runs off the UI thread; onPostExecute clears the guard and binds only on
	 * success, so a failed fetch keeps the cached view.
	 */
	public class GetLawyerTask extends AsyncTask<Void, Void, Boolean> {

		ELawyer model = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			model = lawyer.getRemoteItem(app.getUserID());
			return model != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			getLawyerTask = null;
			if (result) {
				DataBind(model);
			}
		}
	}

	public class SetLawyerTask extends AsyncTask<String, Void, Boolean> {

		private ELawyer model;

		public SetLawyerTask(ELawyer model) {
			this.model = model;
		}

		/**
		 * params[0] is the comma-separated field list built in doSave; the returned flag is not
		 * read in onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			lawyer.setRemoteItem(model, params[0]);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Clearing the guard lets the next change in doSave start a new upload.
			setLawyerTask = null;
		}
	}

	@Override
	public void onDestroy() {
		// Only a pending fetch is cancelled here; the dialog is dismissed so it does not outlive
		// the fragment.
		if (getLawyerTask != null) {
			getLawyerTask.cancel(true);
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// A blank record with just UserID gives edits a target before any data has loaded.
		if (_Lawyer == null) {
			_Lawyer = new ELawyer();
			_Lawyer.UserID = app.getUserID();
		}
		Intent intent = new Intent(getActivity(), EditDialogActivity.class);
		String title = getString(R.string.text_edit);
		String prompt = "";
		String StrValue = "";
		int _type = 0;
		int _aid = 0;
		String ImagePrompt = "", ImageFileName = "";
		switch (v.getId()) {
		case R.id.rl_lastName:
			_aid = Edit_LastName;
			title = getString(R.string.user_edit_lastname);
			StrValue = _Lawyer.LastName;
			break;
		case R.id.rl_LawyerType:
			// Null intent tells the tail of this method not to launch the editor; the choice goes
			// straight to doSave.
			intent = null;
			// Stored levels are 1-based and list positions 0-based: LawyerLevel 3 preselects
			// position 2, and picking position 0 saves 1.
			doSelectItems(getString(R.string.law_user_type), getResources()
					.getStringArray(R.array.law_user_type_values), _Lawyer.LawyerLevel - 1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							data.putExtra("LawyerLevel", which + 1);
							doSave(Edit_Type, data);
							dialog.dismiss();
						}
					});
			break;
		case R.id.rl_WorkAge:
			intent = null;
			doSelectItems(getString(R.string.law_user_workage), getResources()
					.getStringArray(R.array.law_user_workage_values), _Lawyer.WorkAge - 1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							data.putExtra("WorkAge", which + 1);
							doSave(Edit_WorkAge, data);
							dialog.dismiss();
						}
					});
			break;
		case R.id.rl_qno:
			// EditType 6 is used only by the two rows that also carry an image prompt and file
			// name; the last-name row keeps 0.
			_type = 6;
			_aid = Edit_QNO;
			title = getString(R.string.law_user_edit_qno);
			StrValue = _Lawyer.QualificationsNo;
			ImagePrompt = getString(R.string.law_user_upload_qno);
			prompt = getString(R.string.law_user_prompt_qno);
			ImageFileName = "lawyer_qualifications.png";
			break;
		case R.id.rl_cno:
			_type = 6;
			_aid = Edit_CNO;
			title = getString(R.string.law_user_edit_cno);
			ImagePrompt = getString(R.string.law_user_upload_cno);
			StrValue = _Lawyer.CertificateNo;
			prompt = getString(R.string.law_user_prompt_cno);
			ImageFileName = "lawyer_certificate.png";
			break;
		default:
			break;
		}
		if (intent != null) {
			// Images for the editor go under the user's own data folder, "users/" followed by the
			// id.
			String ImagePath = Fetch.getDataPath(getActivity(),
					"users/" + app.getUserID()).toString();
			intent.putExtra("Title", title);
			intent.putExtra("Prompt", prompt);
			intent.putExtra("EditType", _type);
			intent.putExtra("StrValue", StrValue);
			intent.putExtra("ImagePrompt", ImagePrompt);
			intent.putExtra("ImagePath", ImagePath);
			intent.putExtra("ImageFileName", ImageFileName);
			startActivityForResult(intent, _aid);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any returned data is saved whatever the resultCode; a result without data saves nothing.
		if (data != null) {
			doSave(requestCode, data);
		}
	}

	private void doSave(int requestCode, Intent data) {
		if (_Lawyer == null) {
			_Lawyer = new ELawyer();
			_Lawyer.UserID = app.getUserID();
		}
		String StrValue = "";
		// For the two list choices the extra is absent, and StrValue is not used in those cases.
		if (data != null)
			StrValue = data.getStringExtra("StrValue");
		boolean _doChange = false;
		String _Fields = ""; 
		switch (requestCode) {
		case Edit_QNO:
			_Lawyer.UploadFile1 = data.getStringExtra("ImageData");
			// A change means the number differs from the one displayed or an image came back; the
			// same number with no image sends nothing.
			if (StrValue.equals(holder.vQNO.getText().toString())
					&& TextUtils.isEmpty(_Lawyer.UploadFile1))
				_doChange = false;
			else
				_doChange = true;
			// The number is copied into the record even when nothing changed, so the record
			// matches the editor's result.
			_Lawyer.QualificationsNo = StrValue;
			_Fields="QualificationsNo,UploadFile1";
			break;
		case Edit_CNO:
			_Lawyer.UploadFile2 = data.getStringExtra("ImageData");
			if (StrValue.equals(holder.vCNO.getText().toString())
					&& TextUtils.isEmpty(_Lawyer.UploadFile2))
				_doChange = false;
			else
				_doChange = true;
			_Lawyer.CertificateNo = StrValue;
			_Fields="CertificateNo,UploadFile2";
			break;
		case Edit_LastName:
			if (StrValue.equals(holder.vLastName.getText().toString()))
				_doChange = false;
			else
				_doChange = true;
			_Lawyer.LastName = StrValue;
			_Fields="LastName";
			break;
		case Edit_WorkAge:
			// Example: stored work age 2 and picked 2 means no change; picked 3 updates the record
			// and label and sets the field list.
			if (_Lawyer.WorkAge != data.getIntExtra("WorkAge", 0)) {
				_doChange = true;
			} else
				_doChange = false;
			if (_doChange) {
				_Lawyer.WorkAge = data.getIntExtra("WorkAge", 0);
				_Fields="WorkAge";
				holder.vWorkAge.setText(lawyer.getWorkAge(_Lawyer.WorkAge));
			}
			break;
		case Edit_Type:
			if (_Lawyer.LawyerLevel != data.getIntExtra("LawyerLevel", 0)) {
				_doChange = true;
			} else
				_doChange = false;
			if (_doChange) {
				_Lawyer.LawyerLevel = data.getIntExtra("LawyerLevel", 0);
				_Fields="LawyerLevel";
				holder.vLawyerType.setText(lawyer
						.getLawyerType(_Lawyer.LawyerLevel));
			}
			break;
		}
		// A change made while an upload is still running stays in _Lawyer but is not sent; unknown
		// request codes leave _Fields empty and send nothing.
		if (_doChange && setLawyerTask == null && !TextUtils.isEmpty(_Fields)) {
			dialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.sending));
			// The local store is updated and rebound before the upload starts, so the screen shows
			// the new value even while sending.
			lawyer.Update(_Lawyer, "", _Fields, "");
			DataBind(_Lawyer);
			setLawyerTask = new SetLawyerTask(_Lawyer);
			setLawyerTask.execute(_Fields);
		}
	}
}
