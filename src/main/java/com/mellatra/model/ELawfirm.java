/*
 * Holds one row of the LawFirm table and fills it either from a JSON object or from the current
 * row of a database cursor. The class and field annotations give the table name and column
 * lengths. Field names double as both the JSON keys and the cursor column names, so renaming a
 * field means changing both sources. The JSON path turns the Parents and Childrens id arrays into
 * comma-separated text, which is the form the cursor path reads back unchanged.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("LawFirm")
public class ELawfirm {
	@FieldInfo
	public Date Created; //BIGINT,
	@FieldInfo(Length=50)
	public String LastLoginIP; //VARCHAR2(50),
	@FieldInfo
	public Date LastLoginTime; //BIGINT,
	@FieldInfo(Length=100)
	public String LawFirmName; //VARCHAR2(100),
	@FieldInfo
	public Date LastUpdated; //BIGINT,
	@FieldInfo
	public int Lawyers; //INT,
	@FieldInfo
	public int LoginTimes; //INT,
	@FieldInfo(Length=50)
	public String RankTitle; //VARCHAR2(50),
	@FieldInfo
	public int RegionID; //INT,
	@FieldInfo
	public String Setting; //TEXT,
	@FieldInfo
	public int Status; //INT,
	@FieldInfo
	public Date Updated; //BIGINT,
	@FieldInfo
	public int UserID; //INT,
	@FieldInfo
	public int ParentID; //'上级律师事务所';
	@FieldInfo
	public String Details; //'事务所详情';
	@FieldInfo
	public int UnionID; //'加盟所';
	/**
	 * Holds parent firm ids as comma-separated text, e.g. "3,7,12", within the declared length of
	 * 100.
	 */
	@FieldInfo(Length=100)
	public String Parents; //'父级事务所ID';
	@FieldInfo(Length=500)
	public String Childrens; //'子级事务所';
	@FieldInfo(Length=50)
	public String UserName; //VARCHAR2(50)
	
	public ELawfirm(){
	}
	
	/**
	 * When data is null, every field stays at its Java default (null or 0). Otherwise a missing or
	 * JSON-null key gives "" for text, 0 for numbers and null for dates. A JSONException, such as
	 * a value of the wrong type, is printed and swallowed, so the fields after the failing key
	 * keep their defaults and the caller gets a partly filled object with no signal.
	 */
	public ELawfirm(JSONObject data){	
		if(data!=null){
			try {
				Created= data.isNull("Created")?null:TimeHelper.strToDate(data.getString("Created")); //BIGINT,
				LastLoginIP= data.isNull("LastLoginIP")?"":data.getString("LastLoginIP"); //VARCHAR2(50),
				LastLoginTime=data.isNull("LastLoginTime")?null:TimeHelper.strToDate( data.getString("LastLoginTime")); //BIGINT,
				LawFirmName= data.isNull("LawFirmName")?"":data.getString("LawFirmName"); //VARCHAR2(100),
				Lawyers=data.isNull("Lawyers")?0:data.getInt("Lawyers"); //INT,
				LoginTimes= data.isNull("LoginTimes")?0:data.getInt("LoginTimes"); //INT,
				RankTitle= data.isNull("RankTitle")?"":data.getString("RankTitle"); //VARCHAR2(50),
				RegionID= data.isNull("RegionID")?0:data.getInt("RegionID"); //INT,
				Setting= data.isNull("Setting")?"":data.getString("Setting"); //TEXT,
				Status=data.isNull("Status")?0:data.getInt("Status"); //INT,
				Updated=data.isNull("Updated")?null:TimeHelper.strToDate(data.getString("Updated")); //BIGINT,
				UserID= data.isNull("UserID")?0:data.getInt("UserID"); //INT,
				UserName= data.isNull("UserName")?"":data.getString("UserName"); //VARCHAR2(50),
				ParentID= data.isNull("ParentID")?0:data.getInt("ParentID"); //'上级律师事务所';
				Details= data.isNull("Details")?"":data.getString("Details"); //'事务所详情';
				UnionID= data.isNull("UnionID")?0:data.getInt("UnionID"); 
				
				// id arrays are stored as comma-separated lists
				if(!data.isNull("Parents")){
					// Example: [3,7,12] becomes "3,7,12" and [] becomes "". When the key is
					// absent, Parents stays null, not "". A non-integer element makes getInt
					// throw, which ends the whole parse.
					List<Integer> parents=new ArrayList<Integer>();	
					JSONArray p=data.getJSONArray("Parents");
					for (int i = 0; i < p.length(); i++) {
						parents.add(p.getInt(i));
					}
					Parents= TextUtils.join(",", parents.toArray()); //'父级事务所ID';
				}			
				// Childrens follows the same array-to-text rule as Parents, with a declared length
				// of 500.
				if(!data.isNull("Childrens")){				
					List<Integer> childrens=new ArrayList<Integer>();	
					JSONArray c=data.getJSONArray("Childrens");
					for (int i = 0; i < c.length(); i++) {
						childrens.add(c.getInt(i));
					}		
					Childrens=  TextUtils.join(",", childrens.toArray()); //'子级事务所';
				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
	 * Dates are rebuilt from stored longs, so a stored 0 gives the epoch Date rather than null.
	 * Any exception is printed and swallowed, which leaves the fields after the failing column at
	 * their defaults.
	 */
	public ELawfirm(Cursor c){
		try{
			Created=new Date(c.getLong(c.getColumnIndex("Created"))); //BIGINT,
			LastLoginIP=c.getString(c.getColumnIndex("LastLoginIP")); //VARCHAR2(50),
			LastLoginTime=new Date( c.getLong(c.getColumnIndex("LastLoginTime"))); //BIGINT,
			LawFirmName=c.getString(c.getColumnIndex("LawFirmName")); //VARCHAR2(100),
			Lawyers=c.getInt(c.getColumnIndex("Lawyers")); //INT,
			LoginTimes=c.getInt(c.getColumnIndex("LoginTimes")); //INT,
			RankTitle=c.getString(c.getColumnIndex("RankTitle")); //VARCHAR2(50),
			RegionID=c.getInt(c.getColumnIndex("RegionID")); //INT,
			Setting=c.getString(c.getColumnIndex("Setting")); //TEXT,
			Status=c.getInt(c.getColumnIndex("Status")); //INT,
			Updated=new Date(c.getLong(c.getColumnIndex("Updated"))); //BIGINT,
			UserID=c.getInt(c.getColumnIndex("UserID")); //INT,
			UserName=c.getString(c.getColumnIndex("UserName")); //VARCHAR2(50) 
			LastUpdated= TimeHelper.getDate(c.getLong(c.getColumnIndex("LastUpdated"))); //BIGINT,
			ParentID=c.getInt(c.getColumnIndex("ParentID")); //'上级律师事务所';
			Details=c.getString(c.getColumnIndex("Details")); //'事务所详情';
			UnionID=c.getInt(c.getColumnIndex("UnionID")); //'加盟所';
			// Parents and Childrens are taken as the stored comma-separated text, with no
			// conversion back into lists.
			Parents=c.getString(c.getColumnIndex("Parents")); //'父级事务所ID';
			Childrens=c.getString(c.getColumnIndex("Childrens")); //'子级事务所';
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
}
