/*
 * Holds a user's profile, role, rank and balances and builds it from a server JSON string, a
 * JSONObject keyed by field names, a database cursor, or SharedPreferences. Save writes a subset
 * of the fields to SharedPreferences, and the SharedPreferences constructor reads back that same
 * subset, so values such as Email, UserFace, Birthday and the voucher amounts do not survive that
 * round trip. Gender is kept as an int where 1 means male, and getGender and getGenderValue turn
 * it into a display label or a letter code. The guest flag has no storage annotation and is set
 * only by the string constructor or setGuest.
 */
package com.mellatra.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("UserInfo")
public class EUserInfo implements Serializable {
	private static final long serialVersionUID = 5073710273987810272L;

	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	@JsonProperty("userid")
	public int UserID;

	@FieldInfo
	@JsonProperty("buserid")
	public int BUserID;

	/**
	 * The dotted property name refers to the id inside a nested userRole object rather than to a
	 * top-level key.
	 */
	@FieldInfo
	@JsonProperty("userRole.id")
	public int UserRole;

	@FieldInfo
	@JsonProperty("userMoney")
	public float UserMoney;

	@FieldInfo
	public float voucherMoney;

	@FieldInfo
	public float voucherExpiryMoney;

	@FieldInfo(Length = 50)
	public String UserName;

	@FieldInfo(Length = 50)
	@JsonProperty("realName")
	public String RealName;

	@FieldInfo
	@JsonProperty("userType")
	public int UserType;

	@FieldInfo(Length = 50)
	@JsonProperty("nickName")
	public String NickName;

	@FieldInfo(Length = 50)
	@JsonProperty("userFace")
	public String UserFace;

	/**
	 * Has no storage annotation, and none of the constructors shown sets it.
	 */
	public String UserFacePicture;

	@FieldInfo(Length = 50)
	public String Province;

	@FieldInfo(Length = 50)
	public String City;

	@FieldInfo
	@JsonProperty("regionid")
	public int RegionID;

	@FieldInfo(Length = 50)
	@JsonProperty("birthday")
	public Date Birthday;

	@FieldInfo(Length = 50)
	@JsonProperty("email")
	public String Email;

	@FieldInfo(Length = 50)
	@JsonProperty("cellPhone")
	public String CellPhone;

	@FieldInfo(Length = 20)
	@JsonProperty("defTelephone")
	public String DefTelephone;

	@FieldInfo
	@JsonProperty("userRank.id")
	public int UserRank;
	@FieldInfo(Length = 50)
	@JsonProperty("userRank.name")
	public String userRankTitle;

	@FieldInfo
	@JsonProperty("vipExpiry")
	public Date vipExpiry;

	@FieldInfo
	@JsonProperty("status")
	public int Status;

	/**
	 * 1 means male, and every other value, including the default 0, is treated as female by the
	 * getters below.
	 */
	@FieldInfo
	public int Gender;

	@FieldInfo
	@JsonProperty("integral")
	public int Integral;

	/**
	 * Only the cursor constructor sets this field.
	 */
	@FieldInfo
	public Date LastUpdated;

	@FieldInfo(Length = 50)
	@JsonProperty("organization")
	public String organization;
	/**
	 * 用户的助理id
	 */
	@FieldInfo
	@JsonProperty("advisorid")
	public long advisorid;

	/*
	 * 是否是游客用户
	 */
	private boolean guest;

	/*
	 * 是否在线
	 */
	@FieldInfo
	public boolean online;

	public EUserInfo() {
	}

	/**
	 * Returns 男 for Gender 1 and 女 for anything else, so an unset gender shows as female.
	 */
	public String getGender() {
		return Gender == 1 ? "男" : "女";
	}

	/**
	 * Same rule as getGender, giving the M/F letter that the string constructor compares against.
	 */
	public String getGenderValue() {
		return Gender == 1 ? "M" : "F";
	}

	/**
	 * Logs the raw text and then reads server key names, so the balance comes from "money" and the
	 * rank title from userRank then title. A null or empty string leaves every field at its
	 * default. Gender becomes 1 only when "gender" equals "M" in any case, and Birthday is parsed
	 * with the yyyy-MM-dd pattern.
	 */
	public EUserInfo(String json) {
		Helper.Debug("EUserInfo", json);
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				this.UserID = JsonUtils.getInt(obj, "userid");
				this.BUserID = JsonUtils.getInt(obj, "buserid");
				this.NickName = JsonUtils.getString(obj, "nickName");
				this.userRankTitle = JsonUtils
						.getString(obj, "userRank", "title");
				this.UserMoney = JsonUtils.getFloat(obj, "money");
				this.Gender = JsonUtils.getString(obj, "gender")
						.equalsIgnoreCase("M") ? 1 : 0;
				// This is the only constructor that sets the guest flag; every other path leaves
				// it false.
				this.setGuest(JsonUtils.getBoolean(obj, "guest"));
				this.UserRank = JsonUtils.getInt(obj, "userRank", "id");
				this.Birthday = TimeHelper.strToDate("yyyy-MM-dd",
						JsonUtils.getString(obj, "birthday"));

				this.CellPhone = JsonUtils.getString(obj, "cellPhone");
				this.Email = JsonUtils.getString(obj, "email");
				this.RealName = JsonUtils.getString(obj, "realName");
				this.DefTelephone = JsonUtils.getString(obj, "defTelephone");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * There is no try block here, unlike the other constructors, so any error while reading a
	 * column propagates to the caller.
	 */
	public EUserInfo(Cursor cur) {
		this.vipExpiry = TimeHelper.getDate(cur.getLong(cur
				.getColumnIndex("vipExpiry")));
		this.userRankTitle = cur.getString(cur
				.getColumnIndex("userRankTitle"));
		this.Integral = cur.getInt(cur.getColumnIndex("Integral"));
		this.organization = cur
				.getString(cur.getColumnIndex("organization"));
		this.DefTelephone = cur
				.getString(cur.getColumnIndex("DefTelephone"));
		this.CellPhone = cur.getString(cur.getColumnIndex("CellPhone"));
		this.City = cur.getString(cur.getColumnIndex("City"));
		this.Email = cur.getString(cur.getColumnIndex("Email"));
		this.Gender = cur.getInt(cur.getColumnIndex("Gender"));
		this.NickName = cur.getString(cur.getColumnIndex("NickName"));
		this.Province = cur.getString(cur.getColumnIndex("Province"));
		this.RealName = cur.getString(cur.getColumnIndex("RealName"));
		this.RegionID = cur.getInt(cur.getColumnIndex("RegionID"));
		this.Status = cur.getInt(cur.getColumnIndex("Status"));
		this.UserFace = cur.getString(cur.getColumnIndex("UserFace"));
		this.UserID = cur.getInt(cur.getColumnIndex("UserID"));
		this.UserMoney = cur.getFloat(cur.getColumnIndex("UserMoney"));
		this.voucherMoney = cur.getFloat(cur.getColumnIndex("voucherMoney"));
		this.voucherExpiryMoney = cur.getFloat(cur.getColumnIndex("voucherExpiryMoney"));
		this.UserName = cur.getString(cur.getColumnIndex("UserName"));
		this.UserRank = cur.getInt(cur.getColumnIndex("UserRank"));
		this.UserRole = cur.getInt(cur.getColumnIndex("UserRole"));
		this.UserType = cur.getInt(cur.getColumnIndex("UserType"));
		this.Birthday = TimeHelper.getDate(cur.getLong(cur
				.getColumnIndex("Birthday")));
		// Uses a plain Date of the stored milliseconds, whereas vipExpiry and Birthday above go
		// through TimeHelper.getDate.
		this.LastUpdated = new Date(cur.getLong(cur
				.getColumnIndex("LastUpdated")));
		this.BUserID = cur.getInt(cur.getColumnIndex("BUserID"));
		this.advisorid = cur.getLong(cur.getColumnIndex("advisorid"));
		// The flag is stored as an integer, and only 1 reads as online.
		this.online = cur.getInt(cur.getColumnIndex("online")) == 1 ? true
				: false;
	}

	/**
	 * Keys are the field names; a missing or null key gives 0 or "". A missing Birthday becomes
	 * the parsed date 1970-1-1 rather than null, while a missing vipExpiry stays null. The online
	 * state comes from the "isonline" key.
	 */
	public EUserInfo(JSONObject obj) {
		if (obj != null) {
			try {
				userRankTitle = obj.isNull("userRankTitle") ? "" : obj
						.getString("userRankTitle");
				organization = obj.isNull("organization") ? "" : obj
						.getString("organization");
				Integral = obj.isNull("Integral") ? 0 : obj.getInt("Integral");
				UserID = obj.isNull("UserID") ? 0 : obj.getInt("UserID");
				BUserID = obj.isNull("BUserID") ? 0 : obj.getInt("BUserID");
				UserType = obj.isNull("UserType") ? 0 : obj.getInt("UserType");
				UserRank = obj.isNull("UserRank") ? 0 : obj.getInt("UserRank");
				UserRole = obj.isNull("UserRole") ? 0 : obj.getInt("UserRole");
				UserMoney = obj.isNull("UserMoney") ? 0 : Float.valueOf(obj
						.getString("UserMoney"));
				voucherMoney = obj.isNull("voucherMoney") ? 0 : Float.valueOf(obj
						.getString("voucherMoney"));
				voucherExpiryMoney = obj.isNull("voucherExpiryMoney") ? 0 : Float.valueOf(obj
						.getString("voucherExpiryMoney"));
				Gender = obj.isNull("Gender") ? 0 : obj.getInt("Gender");
				RegionID = obj.isNull("RegionID") ? 0 : obj.getInt("RegionID");
				Status = obj.isNull("Status") ? 0 : obj.getInt("Status");
				UserName = obj.isNull("UserName") ? "" : obj
						.getString("UserName");
				RealName = obj.isNull("RealName") ? "" : obj
						.getString("RealName");
				CellPhone = obj.isNull("CellPhone") ? "" : obj
						.getString("CellPhone");
				NickName = obj.isNull("NickName") ? "" : obj
						.getString("NickName");
				Province = obj.isNull("Province") ? "" : obj
						.getString("Province");
				UserFace = obj.isNull("UserFace") ? "" : obj
						.getString("UserFace");
				Email = obj.isNull("Email") ? "" : obj.getString("Email");
				City = obj.isNull("City") ? "" : obj.getString("City");
				DefTelephone = obj.isNull("DefTelephone") ? "" : obj
						.getString("DefTelephone");
				Birthday = obj.isNull("Birthday") ? TimeHelper
						.strToDate("1970-1-1") : TimeHelper.strToDate(obj
						.getString("Birthday"));
				advisorid = obj.isNull("advisorid") ? 0 : obj
						.getLong("advisorid");
				vipExpiry = obj.isNull("vipExpiry") ? null : TimeHelper
						.strToDate(obj.getString("vipExpiry"));
				this.online = JsonUtils.getBoolean(obj, "isonline");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores the fields Save writes, using 0 or "" for any key not yet stored, for example
	 * before the first Save.
	 */
	public EUserInfo(SharedPreferences sp) {
		UserID = sp.getInt("UserID", 0);
		DefTelephone = sp.getString("DefTelephone", "");
		CellPhone = sp.getString("CellPhone", "");
		City = sp.getString("City", "");
		Gender = sp.getInt("Gender", 0);
		NickName = sp.getString("NickName", "");

		Province = sp.getString("Province", "");
		RealName = sp.getString("RealName", "");
		UserName = sp.getString("UserName", "");
		RegionID = sp.getInt("RegionID", 0);
		Status = sp.getInt("Status", 0);

		UserMoney = sp.getFloat("UserMoney", 0);

		UserRole = sp.getInt("UserRole", 0);
		UserRank = sp.getInt("UserRank", 0);

		UserMoney = sp.getFloat("UserMoney", 0);

		advisorid = sp.getLong("advisorid", 0);

		userRankTitle = sp.getString("userRankTitle", "");
	}

	/**
	 * Writes the key set that the SharedPreferences constructor reads, all in one editor. commit
	 * writes synchronously and returns whether the write succeeded; fields not listed here, such
	 * as Email and Birthday, are not kept.
	 */
	public boolean Save(SharedPreferences sp) {
		SharedPreferences.Editor ed = sp.edit();

		ed.putFloat("UserMoney", UserMoney);
		ed.putLong("advisorid", advisorid);
		ed.putInt("UserID", UserID);
		ed.putInt("Status", Status);
		ed.putInt("Gender", Gender);
		ed.putInt("UserRank", UserRank);
		ed.putInt("UserRole", UserRole);
		ed.putInt("RegionID", RegionID);
		ed.putFloat("UserMoney", UserMoney);
		ed.putString("userRankTitle", userRankTitle);

		ed.putString("UserName", UserName);
		ed.putString("NickName", NickName);
		ed.putString("CellPhone", CellPhone);
		ed.putString("Province", Province);
		ed.putString("City", City);

		ed.putString("DefTelephone", DefTelephone);
		ed.putString("RealName", RealName);

		return ed.commit();
	}

	public boolean isGuest() {
		return guest;
	}

	/**
	 * The flag is not written by Save, so a user rebuilt from SharedPreferences always has guest
	 * false.
	 */
	public void setGuest(boolean guest) {
		this.guest = guest;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

}
