/*
 * Lists device contacts with valid mobile numbers and marks each as a friend (Status 3),
 * registered (1) or unregistered (2). onCreate shows a progress dialog and posts ReLoad 500 ms
 * later. ReLoad reads ContactsContract on the main thread, sets each status with
 * UserInfo.getUserIDByCellPhone and Friend.Exists, then sends the unregistered numbers to
 * UserInfo.CheckCellPhone in an AsyncTask. onPostExecute merges the returned statuses into the
 * per-number map, sorts the map's values into the adapter's list, and closes the dialog. Tapping a
 * row opens ChatUserDetailsActivity with that row's user id, number and name.
 */
package com.mellatra.lawyer;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.adapter.PhoneContactAdapter;
import com.mellatra.bll.Friend;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.EPhoneContact;
import com.mellatra.utils.RegExp;
import com.mellatra.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactActivity extends BaseActivity {
	/**
	 * The adapter holds this same list instance, so ReLoad clears and refills it rather than
	 * replacing it.
	 */
	private List<EPhoneContact> list = new ArrayList<EPhoneContact>();
	private Handler mHandler=new Handler();
	private PhoneContactAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contact);		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_phone_contact_list));
		
		adapter = new PhoneContactAdapter(this, list);
		ListView lv=(ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EPhoneContact item=(EPhoneContact) parent.getItemAtPosition(position);
				Intent intent = new Intent(PhoneContactActivity.this, ChatUserDetailsActivity.class);
				intent.putExtra("UserID", item.UserID);
				intent.putExtra("CellPhone", item.CellPhone);
				intent.putExtra("Name", item.Name);
				startActivity(intent);
			}
		});
		CustomProgressDialog.show(this, " ", false);
		// Deferring ReLoad lets onCreate return and the dialog appear before the contact queries,
		// which run on the main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ReLoad();
			}
		}, 500);
	}
	
	private void ReLoad()
	{
        ContentResolver cr = getContentResolver(); 
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");
        Friend friend=new Friend(this);
        final UserInfo userinfo=new UserInfo(this);
		final List<String> _list = new ArrayList<String>();
        final Map<String,EPhoneContact> _data=new HashMap<String,EPhoneContact>();
		if (c != null) {
			int id_index;
			while (c.moveToNext()) {	
				id_index = c.getColumnIndex(ContactsContract.Contacts._ID);  
				String contactId = c.getString(id_index);  
				int phoneCount = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));  
				if (phoneCount >= 1) {  
					// Queries the phone rows of one contact at a time; c2 is closed before moving
					// to the next contact.
					Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);  
					String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  
					while (c2.moveToNext()) {  
						int phoneType = c2.getInt(c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));  
						// 只找手机  
						if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {  
							EPhoneContact model = new EPhoneContact();  
							String phoneNumber = c2.getString(c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
							// Only spaces are stripped; any other separator stays and is left to
							// RegExp.isMobileNO to accept or reject.
							model.CellPhone = phoneNumber.replaceAll(" ", "");  
							if (RegExp.isMobileNO(model.CellPhone) == true) {  
								model.Name = name;  
								model.UserID=userinfo.getUserIDByCellPhone(model.CellPhone);
								if (model.UserID>0){
									if (friend.Exists(app.getUserID(), model.UserID)){
										model.Status=3;
									}else{
										// 已在系统注册
										model.Status=1;																			
									}
								}else{
									// 未在系统注册
									model.Status=2;
								}
								// The map keeps the first contact seen for a number; a later
								// contact with the same unregistered number is not stored, but its
								// number is still appended to _list.
								if (!_data.containsKey(model.CellPhone)){
									_data.put(model.CellPhone,model);
								}
								if (model.Status==2){
									_list.add(model.CellPhone);
								}
							}  
						}  
					}  
					c2.close();  
				}  
			}  
			c.close();  
		}
        new AsyncTask<Void, Void, Boolean>(){        	
        	List<EPhoneContact> data=null;
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b=false;
				try{
					// Numbers are sent as one comma-joined string; on any exception data stays
					// null, and the list shows only the statuses found on the device.
					data=userinfo.CheckCellPhone(app.getUserID(), TextUtils.join(",", _list.toArray()));
					b=true;
				}catch(Exception e){
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (data!=null){
					for(EPhoneContact item:data){
						Fetch.Debug("PhoneContact",item.CellPhone);
						// Server results overwrite the status and user id of the entry stored
						// under the same number.
						_data.get(item.CellPhone).Status=item.Status;
						_data.get(item.CellPhone).UserID=item.UserID;
					}
				}
				// 重新加载到列表
				list.clear();
				Object[] _array = _data.values().toArray();
				// Arrays.sort on Object[] uses natural ordering, so EPhoneContact has to implement
				// Comparable or this throws ClassCastException.
				Arrays.sort(_array);
				list.clear();
				for (Object _item : _array) {
					list.add((EPhoneContact) _item);
				}
				adapter.notifyDataSetChanged();
				CustomProgressDialog.close();
			}
        	
        }.execute();
        
	}
}
