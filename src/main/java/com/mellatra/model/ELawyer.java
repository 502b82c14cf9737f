/*
 * Models a lawyer record and fills it from four sources: the service's camelCase JSON text, a row
 * of the local table read through a cursor, saved preferences, and a JSON object keyed by the
 * field names themselves. The @JsonProperty paths record where each field sits in the service
 * JSON, with dots for nesting such as userBase.userid, and the string constructor follows those
 * same paths by hand. The @FieldInfo annotations give the Lawyer table its columns, and the cursor
 * and JSONObject constructors read back by field name. The sources cover different sets of fields,
 * so the constructor that built an object decides which fields are filled.
 */
package com.mellatra.model;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Lawyer")
public class ELawyer{

	/**
	 * UserID is the table's primary key. In service JSON it sits under userBase, not at the top
	 * level.
	 */
	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	@JsonProperty("userBase.userid")
	public int UserID;
	@FieldInfo
	@JsonProperty("defIntegralRatio")
	public int DefIntegralRatio;
	@FieldInfo
	public Date LastUpdated;
	@FieldInfo
	@JsonProperty("activityTag")
	public int ActivityTag;
	@FieldInfo(Length = 50)
	@JsonProperty("auditColumnIds")
	public String AuditColumnIds;
	@FieldInfo
	@JsonProperty("auditColumnDate")
	public Date AuditColumnDate;
	@FieldInfo(Length = 50)
	@JsonProperty("certificateNo")
	public String CertificateNo; //"VARCHAR2(50),
	@FieldInfo(Length = 50)
	@JsonProperty("certificatePicUrl")
	public String CertificatePicUrl;
	@FieldInfo(Length = 500)
	@JsonProperty("columnIds")
	public String ColumnIds;
	@FieldInfo(Length = 50)
	@JsonProperty("firstName")
	public String FirstName;
	/**
	 * FullName is filled from the service key realName, not from a key named after the field.
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("realName")
	public String FullName;
	@FieldInfo(Length = 1000)
	@JsonProperty("honors")
	public String Honors;
	@FieldInfo(Length = 1000)
	@JsonProperty("importantCase")
	public String ImportantCase;	
	
	@FieldInfo(Length = 50)
	@JsonProperty("lastName")
	public String LastName;
	/**
	 * Both firm fields come from the nested ownerOrg object; when it is absent they stay 0 and
	 * null.
	 */
	@FieldInfo
	@JsonProperty("ownerOrg.userBase.userid")
	public int LawFirmID;
	@FieldInfo(Length = 100)
	@JsonProperty("ownerOrg.orgName")
	public String LawFirmName;
	
	@FieldInfo
	@JsonProperty("kind")
	public int LawyerLevel; //INT,
	@FieldInfo
	@JsonProperty("lockEndTime")
	public Date LockEndTime; //BIGINT,
	
	@FieldInfo(Length = 50)
	@JsonProperty("organization")
	public String Organization;
	@FieldInfo(Length = 50)
	@JsonProperty("qualificationsNo")
	public String QualificationsNo; //"VARCHAR2(50),
	@FieldInfo(Length = 50)
	@JsonProperty("qualificationsPicUrl")
	public String QualificationsPicUrl;
	@FieldInfo
	@JsonProperty("status")
	public int Status; //INT,
	@FieldInfo
	@JsonProperty("taskCount")
	public int TaskCount; //INT,
	@FieldInfo
	public int TaskCount1;
	@FieldInfo
	public int TaskCount2;
	@FieldInfo
	public int TaskCount3;
	@FieldInfo
	public int TaskCount4;
	@FieldInfo
	public int TaskCount5;
	@FieldInfo(Length = 50)
	@JsonProperty("userBase.username")
	public String UserName;	//"VARCHAR2(50),
	@FieldInfo
	@JsonProperty("workAge")
	public int WorkAge; //INT,
	
	@FieldInfo(Length = 50)
	@JsonProperty("regionName")
	public String RegionName; //VARCHAR2(50)
	/**
	 * In the string constructor, RegionID and RegionName are filled from the id and name of the
	 * nested region object.
	 */
	@FieldInfo
	@JsonProperty("regionid")
	public int RegionID;
	@FieldInfo(Length = 50)
	@JsonProperty("shopPicUrl")
	public String ShopPicUrl;
	@FieldInfo(Length = 50)
	@JsonProperty("spacePicUrl")
	public String SpacePicUrl;
	@FieldInfo(Length = 200)
	@JsonProperty("userSign")
	public String UserSign;
	@FieldInfo(Length = 255)
	@JsonProperty("auditRemark")
	public String AuditRemark;
	@FieldInfo
	@JsonProperty("auditDate")
	public Date AuditDate;
	@FieldInfo(Length = 255)
	@JsonProperty("description")
	public String Description;
	@FieldInfo
	@JsonProperty("priceTag")
	public int PriceTag;
	/**
	 * 接受类型
	 */
	@FieldInfo
	@JsonProperty("recvType")
	public int RecvType; //INT,
	
	@FieldInfo
	@JsonProperty("userBase.buserid")
	public int BUserID;
	/**
	 * PRValue has no JSON path, so only the cursor and JSONObject constructors set it.
	 */
	@FieldInfo
	public int PRValue;
	
	public String UploadFile1;
	public String UploadFile2;
	
	public ELawyer(){
	}
	
	/**
	 * Parses service JSON text. Malformed text makes the JSONObject constructor throw, and because
	 * the exception is caught and printed, the object stays fully default with UserID 0. Top-level
	 * values go through JsonUtils, and two-key calls such as (data, "userBase", "buserid") read
	 * one level down. A JSONException raised part way through, for example by getJSONObject below,
	 * leaves all later fields unset, including UserID near the end.
	 */
	public ELawyer(String json){	
		try {
			JSONObject data=new JSONObject(json);
			ActivityTag=JsonUtils.getInt(data,"activityTag"); 
			
			AuditColumnDate=JsonUtils.getDate(data,"auditColumnDate"); //"1394150400000",
			AuditColumnIds=JsonUtils.getString(data,"auditColumnIds"); //"",
			AuditDate=JsonUtils.getDate(data,"auditDate"); //"1394150400000",
			AuditRemark=JsonUtils.getString(data,"auditRemark"); //"",
			BUserID=JsonUtils.getInt(data,"userBase","buserid"); //"0",
			CertificateNo=JsonUtils.getString(data,"certificateNo"); //"",
			CertificatePicUrl=JsonUtils.getString(data,"certificatePicUrl"); //"",
			ColumnIds=JsonUtils.getString(data,"columnIds"); //"header",
			Description=JsonUtils.getString(data,"description"); //"",
			FirstName=JsonUtils.getString(data,"firstName");
			FullName=JsonUtils.getString(data,"realName");
			Honors=JsonUtils.getString(data,"honors"); //"",
			ImportantCase=JsonUtils.getString(data,"importantCase"); //"",
			LastName=JsonUtils.getString(data,"lastName");
			
			// LastUpdated takes the device clock at parse time; it is not a value from the
			// payload.
			LastUpdated=new Date(System.currentTimeMillis());
			
			// ownerOrg is optional. When it is present but is not an object, getJSONObject throws
			// and every field after this point stays unset.
			if(!data.isNull("ownerOrg")){
				JSONObject ownerOrg=data.getJSONObject("ownerOrg"); //{"userBase":{"userid":1},"orgName":"锁定测试4","id":1},
				LawFirmID=JsonUtils.getInt(ownerOrg,"userBase","userid"); 
				LawFirmName=JsonUtils.getString(ownerOrg,"orgName");
			}
			LawyerLevel=JsonUtils.getInt(data,"kind"); //1,
			LockEndTime=JsonUtils.getDate(data,"lockEndTime"); //"",
			Organization=JsonUtils.getString(data,"organization"); //"",
			PriceTag=JsonUtils.getInt(data,"priceTag"); //"",
			QualificationsNo=JsonUtils.getString(data,"qualificationsNo"); //"",
			QualificationsPicUrl=JsonUtils.getString(data,"qualificationsPicUrl"); //"",
			RecvType=JsonUtils.getInt(data,"recvType"); //"",
			
			// region follows the same rule as ownerOrg: when it is absent, RegionID stays 0 and
			// RegionName stays null.
			if(!data.isNull("region")){
				JSONObject region=data.getJSONObject("region");//{"name":"上海市","id":1},
				RegionID=JsonUtils.getInt(region,"id");
				RegionName=JsonUtils.getString(region,"name");
			}
			ShopPicUrl=JsonUtils.getString(data,"shopPicUrl"); //"",
			SpacePicUrl=JsonUtils.getString(data,"spacePicUrl"); //"",
			Status=JsonUtils.getInt(data,"status"); //1
			
			TaskCount=JsonUtils.getInt(data,"taskCount"); //"",
			TaskCount1=JsonUtils.getInt(data,"taskCount1"); //"",
			TaskCount2=JsonUtils.getInt(data,"taskCount2"); //"",
			TaskCount3=JsonUtils.getInt(data,"taskCount3"); //"",
			TaskCount4=JsonUtils.getInt(data,"taskCount4"); //"",
			TaskCount5=JsonUtils.getInt(data,"taskCount5"); //"",
			
			// The lawyer's own id and login name come from the userBase object, the same object
			// that supplies BUserID above.
			UserID=JsonUtils.getInt(data,"userBase","userid");
			UserName=JsonUtils.getString(data,"userBase","username");
			UserSign=JsonUtils.getString(data,"userSign");
			WorkAge=JsonUtils.getInt(data,"workAge"); //1
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads the cursor's current row by column names equal to the field names. Unlike the ELawfirm
	 * cursor constructor, this one has no try/catch, so a failure while reading any column
	 * propagates to the caller.
	 */
	public ELawyer(Cursor c){
		DefIntegralRatio = c.getInt(c.getColumnIndex("DefIntegralRatio"));
		ActivityTag = c.getInt(c.getColumnIndex("ActivityTag"));
	    ColumnIds = c.getString(c.getColumnIndex("ColumnIds"));
	    FirstName = c.getString(c.getColumnIndex("FirstName"));
	    FullName = c.getString(c.getColumnIndex("FullName"));
	    LastName = c.getString(c.getColumnIndex("LastName"));
	    LawFirmID  = c.getInt(c.getColumnIndex("LawFirmID"));
	    LawFirmName = c.getString(c.getColumnIndex("LawFirmName"));
	    
	    LawyerLevel  = c.getInt(c.getColumnIndex("LawyerLevel")); //INT,
	    QualificationsNo = c.getString(c.getColumnIndex("QualificationsNo")); //"VARCHAR2(50),
	    QualificationsPicUrl = c.getString(c.getColumnIndex("QualificationsPicUrl"));
	    Status = c.getInt(c.getColumnIndex("Status")); //INT,
	    TaskCount  = c.getInt(c.getColumnIndex("TaskCount")); //INT,
	    TaskCount1 = c.getInt(c.getColumnIndex("TaskCount1"));
	    TaskCount2 = c.getInt(c.getColumnIndex("TaskCount2"));
	    TaskCount3 = c.getInt(c.getColumnIndex("TaskCount3"));
	    TaskCount4 = c.getInt(c.getColumnIndex("TaskCount4"));
	    TaskCount5 = c.getInt(c.getColumnIndex("TaskCount5"));
	    UserID	  = c.getInt(c.getColumnIndex("UserID"));
	    UserName = c.getString(c.getColumnIndex("UserName")); //"VARCHAR2(50),
	    WorkAge = c.getInt(c.getColumnIndex("WorkAge")); //INT,
	    	
		RegionID=c.getInt(c.getColumnIndex("RegionID")); //INT,	
		RegionName=c.getString(c.getColumnIndex("RegionName")); //VARCHAR2(50)
		// LastUpdated and AuditDate are built with new Date, so a stored 0 gives the epoch.
		// LockEndTime and AuditColumnDate go through TimeHelper.getDate instead.
		LastUpdated= new Date(c.getLong(c.getColumnIndex("LastUpdated"))); //BIGINT,
		LockEndTime=TimeHelper.getDate(c.getLong(c.getColumnIndex("LockEndTime"))); //BIGINT,
		AuditColumnDate=TimeHelper.getDate(c.getLong(c.getColumnIndex("AuditColumnDate"))); //BIGINT,
		AuditColumnIds=c.getString(c.getColumnIndex("AuditColumnIds")); //VARCHAR2(50),		
		CertificateNo=c.getString(c.getColumnIndex("CertificateNo")); //VARCHAR2(50),
		CertificatePicUrl=c.getString(c.getColumnIndex("CertificatePicUrl")); //VARCHAR2(50),		
		ImportantCase=c.getString(c.getColumnIndex("ImportantCase"));
		Honors=c.getString(c.getColumnIndex("Honors"));
		RecvType=c.getInt(c.getColumnIndex("RecvType")); //INT,
		UserSign=c.getString(c.getColumnIndex("UserSign"));
		Organization=c.getString(c.getColumnIndex("Organization")); //VARCHAR2(50),
		AuditRemark=c.getString(c.getColumnIndex("AuditRemark"));
		AuditDate=new Date( c.getLong(c.getColumnIndex("AuditDate"))); //BIGINT,
		Description=c.getString(c.getColumnIndex("Description"));
		ShopPicUrl=c.getString(c.getColumnIndex("ShopPicUrl")); //VARCHAR2(50),
		SpacePicUrl=c.getString(c.getColumnIndex("SpacePicUrl")); //VARCHAR2(50),
		PriceTag=c.getInt(c.getColumnIndex("PriceTag")); //INT,
		BUserID=c.getInt(c.getColumnIndex("BUserID"));
		PRValue=c.getInt(c.getColumnIndex("PRValue"));
	}
	
	/**
	 * Restores only UserID, which defaults to 0 when the key was never saved; every other field
	 * stays at its Java default.
	 */
	public ELawyer(SharedPreferences pref){
		UserID=pref.getInt("UserID",0);
	}
	
	/**
	 * Reads a flat JSON object whose keys match the field names in PascalCase, not the nested
	 * camelCase service shape that the string constructor parses. Null data leaves every field at
	 * its default. A missing or JSON-null key gives 0, "" or null, and dates go through
	 * TimeHelper.JsonToDate. A JSONException stops the remaining reads and is printed but not
	 * rethrown.
	 */
	public ELawyer(JSONObject data){
		if(data!=null){
			try {
				ActivityTag=data.isNull("ActivityTag")?0:data.getInt("ActivityTag");
				DefIntegralRatio = data.isNull("DefIntegralRatio")?0:data.getInt("DefIntegralRatio");
				RecvType=data.isNull("RecvType")?0:data.getInt("RecvType"); //INT,
				UserID=data.isNull("UserID")?0:data.getInt("UserID"); //int
				BUserID=data.isNull("BUserID")?0:data.getInt("BUserID"); //int
				WorkAge=data.isNull("WorkAge")?0:data.getInt("WorkAge");
				RegionID=data.isNull("RegionID")?0:data.getInt("RegionID");
				RegionName=data.isNull("RegionName")?"":data.getString("RegionName");
				LawyerLevel=data.isNull("LawyerLevel")?0:data.getInt("LawyerLevel");
				ColumnIds=data.isNull("ColumnIds")?"":data.getString("ColumnIds");
				LawFirmID=data.isNull("LawFirmID")?0:data.getInt("LawFirmID");
				TaskCount=data.isNull("TaskCount")?0:data.getInt("TaskCount");
				TaskCount1=data.isNull("TaskCount1")?0:data.getInt("TaskCount1");
				TaskCount2=data.isNull("TaskCount2")?0:data.getInt("TaskCount2");
				TaskCount3=data.isNull("TaskCount3")?0:data.getInt("TaskCount3");
				TaskCount4=data.isNull("TaskCount4")?0:data.getInt("TaskCount4");
				TaskCount5=data.isNull("TaskCount5")?0:data.getInt("TaskCount5");
				Status=data.isNull("Status")?0:data.getInt("Status");
				FullName=data.isNull("FullName")?"":data.getString("FullName"); //VARCHAR2(50)
				LastName=data.isNull("LastName")?"":data.getString("LastName"); //VARCHAR2(50)
				LawFirmName=data.isNull("LawFirmName")?"":data.getString("LawFirmName");
				CertificateNo=data.isNull("CertificateNo")?"":data.getString("CertificateNo"); //VARCHAR2(50)
				CertificatePicUrl=data.isNull("CertificatePicUrl")?"":data.getString("CertificatePicUrl"); //VARCHAR2(50)
				QualificationsNo=data.isNull("QualificationsNo")?"":data.getString("QualificationsNo"); //VARCHAR2(50)
				QualificationsPicUrl=data.isNull("QualificationsPicUrl")?"":data.getString("QualificationsPicUrl"); //VARCHAR2(50)
				LockEndTime=data.isNull("LockEndTime")?null:TimeHelper.JsonToDate( data.getString("LockEndTime")); //BIGINT,
				AuditColumnDate=data.isNull("AuditColumnDate")?null:TimeHelper.JsonToDate( data.getString("AuditColumnDate")); //BIGINT,
				AuditColumnIds=data.isNull("AuditColumnIds")?"":data.getString("AuditColumnIds"); //VARCHAR2(50),
				ImportantCase=data.isNull("ImportantCase")?"":data.getString("ImportantCase");
				Honors=data.isNull("Honors")?"":data.getString("Honors");
				UserSign=data.isNull("UserSign")?"":data.getString("UserSign");
				Organization=data.isNull("Organization")?"":data.getString("Organization"); //VARCHAR2(50),
				AuditRemark=data.isNull("AuditRemark")?"":data.getString("AuditRemark");
				AuditDate=data.isNull("AuditDate")?null: TimeHelper.JsonToDate(data.getString("AuditDate")); //BIGINT,
				Description=data.isNull("Description")?"":data.getString("Description");
				ShopPicUrl=data.isNull("ShopPicUrl")?"":data.getString("ShopPicUrl"); //VARCHAR2(50),
				SpacePicUrl=data.isNull("SpacePicUrl")?"":data.getString("SpacePicUrl"); //VARCHAR2(50),
				PriceTag=data.isNull("PriceTag")?0:data.getInt("PriceTag"); //INT,
				PRValue=data.isNull("PRValue")?0:data.getInt("PRValue");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
