/*
 * Lets the user change the login password. onCreate sets up the action bar, a ViewHolder that
 * binds the three password fields and the submit button, and a loading dialog. Pressing the button
 * runs doSubmit, which checks the input. If the input is valid, the change goes out one of two
 * ways: through httpUtils as "dochangepassword" when app.isNewVersion() is true, or through
 * ChangePasswordTask, which calls Account.ChangePassword off the UI thread. Both paths disable the
 * button while the request runs and enable it again on every outcome they handle. onDestroy
 * dismisses any dialog still showing.
 */
package com.mellatra.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.Account;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EMessage;
import com.mellatra.utils.Helper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import org.apache.http.Header;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Non-null only while an old-path request runs. doSubmit starts a task only when this is null,
     * and the task resets it when it ends, so at most one task runs at a time.
     */
    private ChangePasswordTask changePasswordTask;
    Context context;
    /**
     * ProgressDialog for the old path; dismissed in onDestroy so it is not left attached to a
     * finished window.
     */
    Dialog dialog;
    ViewHolder holder;
    private LoadingDialog loading;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_change_password);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setHomeAction(new BackAction());
        actionBar.setTitle(getString(R.string.user_change_password));

        context = this;

        // ViewHolder's field initializers call findViewById, so it must be built after
        // setContentView or every view field would be null. Its constructor also wires the button
        // to doSubmit.
        holder = new ViewHolder();

        loading = new LoadingDialog(this);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onDestroy() {

        if (dialog != null)
            dialog.dismiss();
        if(loading!=null && loading.isShowing())
            loading.dismiss();
        super.onDestroy();
    }

    /**
     * Checks run in order and stop at the first failure, which sets an error on that field and
     * focuses it: old password present, new present, new at least 6 characters, new differs from
     * old, confirmation present, confirmation equals new. Example: old "abc123" with new "abc12"
     * fails the length check (5 < 6), so the later checks are not reached.
     */
    private void doSubmit() {

        if (TextUtils.isEmpty(holder.getOldPassword())) {
            holder.et_oldPassword.setError("请输入原登录密码");
            holder.et_oldPassword.requestFocus();
        } else if (TextUtils.isEmpty(holder.getNewPassword())) {
            holder.et_newPassword.setError("请输入新登录密码");
            holder.et_newPassword.requestFocus();
        } else if (holder.getNewPassword().length() < 6) {
            holder.et_newPassword.setError("请至少设置6位以上的登录密码");
            holder.et_newPassword.requestFocus();
        } else if (holder.getNewPassword().equals(holder.getOldPassword())) {
            holder.et_newPassword.setError("新密码不能与原密码相同");
            holder.et_newPassword.requestFocus();
        } else if (TextUtils.isEmpty(holder.getConfirmPassword())) {
            holder.et_confirmPassword.setError("请再次输入新密码");
            holder.et_confirmPassword.requestFocus();
        } else if (!holder.getNewPassword().equals(holder.getConfirmPassword())) {
            holder.et_confirmPassword.setError("两次输入的密码不同");
            holder.et_confirmPassword.requestFocus();
        } else {

            closeInput();
            // Disabled before sending so further taps cannot submit a second request while this
            // one is in flight.
            holder.button1.setEnabled(false);
            if(app.isNewVersion()){
                Helper.Debug(TAG,"新版修改密码");
                RequestParams data = new RequestParams();
                data.put("oldpassword", holder.getOldPassword());
                data.put("password", holder.getNewPassword());
                httpUtils.get("dochangepassword", data,new ResponseHandler() {

                    @Override
                    public void onStart() {
                        loading.setText("正在提交请求...");
                        loading.show();
                    }

                    @Override
                    public  void onSuccess(Response response,String responseBody){
                        loading.dismiss();
                        // Only code 200 counts as success. The new password is then stored in
                        // user_shp under "password" and the fields are cleared. clear() also
                        // enables the button again.
                        if(response.getCode()==200){
                            showTips(R.drawable.tips_smile, response.getMessage());
                            user_shp.edit().putString("password", holder.getNewPassword()).commit();
                            holder.clear();
                        }
                        else {
                            showTips(R.drawable.tips_error, response.getMessage());
                            holder.button1.setEnabled(true);
                        }
                    }

                    @Override
                    public void  onFailure(int statusCode, Header[] headers,byte[] responseBody,Throwable error) {
                        loading.dismiss();
                        showTips(R.drawable.tips_error, ChangePasswordActivity.this.getString(R.string.network_connection_failure));
                        holder.button1.setEnabled(true);
                    }

                    @Override
                    public  void onNext(Next next){
                        // Follow-up steps from the server go to httpUtils.doNext with the shared
                        // handler, not with this one.
                        httpUtils.doNext(next,null,httpUtils.responseHandler);
                    }
                });
            }
            else {

                // 开始执行异步线程
                if (changePasswordTask == null) {
                    // 请求dialog
                    dialog = ProgressDialog.show(this, null, getString(R.string.sending));
                    // doInBackground reads the passwords from the holder on the worker thread, so
                    // the fields should not change while the task runs.
                    changePasswordTask = new ChangePasswordTask();
                    changePasswordTask.execute(new Void[0]);
                }
            }
            }
    }

    /**
     * 线程：提交修改密码数据
     **/
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute.
         */
        EMessage msg = null;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                msg = Account.ChangePassword(app.getUserID(),
                        holder.getOldPassword(),
                        holder.getNewPassword());
                // Any non-null reply counts as success. Its Message text is shown as-is, whatever
                // the server decided. An exception is treated the same as a null reply.
                if (msg != null) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Cleared first so a later submit can start a new task.
            changePasswordTask = null;
            holder.button1.setEnabled(true);
            dialog.dismiss();
            if (!result) {
                showMessage(getString(R.string.network_connection_failure));
            } else {
                final Alert d = Alert.create(context, "温馨提示",msg.Message,false);
                d.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute, reported to the user as a network failure.
            changePasswordTask = null;
            holder.button1.setEnabled(true);
            dialog.dismiss();
            showMessage(getString(R.string.network_connection_failure));
        }
    }

    class ViewHolder {
        EditText et_oldPassword = (EditText) findViewById(R.id.et_oldPassword);
        EditText et_newPassword = (EditText) findViewById(R.id.et_newPassword);
        EditText et_confirmPassword = (EditText) findViewById(R.id.et_confirmPassword);
        /**
         * The button id comes from the core library's R class, not from this app's.
         */
        Button button1 = (Button) findViewById(com.mellatra.core.R.id.button1);

        public ViewHolder() {

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSubmit();
                }
            });
        }


        /**
         * Also enables the button again, which ends the disabled state set in doSubmit after a
         * successful change.
         */
        public void clear() {
            et_oldPassword.setText("");
            et_newPassword.setText("");
            et_confirmPassword.setText("");

            button1.setEnabled(true);
        }

        public String getOldPassword() {
            return et_oldPassword.getText().toString();
        }

        public String getNewPassword() {
            return et_newPassword.getText().toString();
        }

        public String getConfirmPassword() {
            return et_confirmPassword.getText().toString();
        }
    }
}
