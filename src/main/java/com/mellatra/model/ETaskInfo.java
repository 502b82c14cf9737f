/*
 * ETaskInfo holds one task or order and maps it to the "Task" table through @FieldInfo column
 * annotations. It can be filled three ways. fromJson hands the text to JsonConvert, which follows
 * the @JsonProperty paths, including dotted ones such as "ownerLawyer.realName". The JSONObject
 * constructor reads flat keys spelled like the field names. The Cursor constructor reads a
 * database row by column name. Both JSON routes finish by calling InitSortid, which derives sortid
 * from the Status bit flags. The Cursor route instead takes sortid as it was stored.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonConvert;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaskID is the only field flagged IsPrimaryKey, so it is the row key for this table.
 */
@TableInfo("Task")
public class ETaskInfo {
	/**
	 * UserNewMsg and LawyerNewMsg carry no annotations, and none of the constructors here assigns
	 * them, so they stay 0 unless other code sets them.
	 */
	public int UserNewMsg;

	public int LawyerNewMsg;

	/**
	 * Has a column annotation but no JSON mapping, and none of the constructors here reads it.
	 */
	@FieldInfo(Length = 200)
	public String TelephoneAttach;

	/**
	 * A long column that no constructor here fills, so it stays 0 after any of them.
	 */
	@FieldInfo
	public long Privilege;

	/**
	 * Hits has no annotations and is not set by the constructors here.
	 */
	public int Hits;

	/**
	 * displayuser has a column but is not read by either constructor.
	 */
	@FieldInfo(Length = 50)
	public String displayuser;

	/**
	 * 服务类型
	 */
	@FieldInfo
	@JsonProperty("serviceType")
	public int serviceType;
	/**
	 * 被服务的律所id
	 */
	@FieldInfo
	public long orgID;

	/**
	 * 激活商品id
	 */
	public int ActivityProductID;

	/**
	 * 用户可用乐享积分
	 */
	@FieldInfo
	@JsonProperty("payIntegral")
	public int PayIntegral;

	/**
	 * 用户可用优惠积分
	 */
	@FieldInfo
	@JsonProperty("lyIntegral")
	public int LYIntegral;
	/**
	 * 总价
	 */
	@FieldInfo
	@JsonProperty("total")
	public float Total;

	/**
	 * 后台折扣
	 */
	@FieldInfo
	@JsonProperty("userdiscount")
	public float discount;

	/**
	 * 接受订单时间
	 */
	@FieldInfo
	@JsonProperty("acceptTime")
	public Date AcceptTime;

	/**
	 * 手机号
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("cellPhone")
	public String CellPhone;

	/**
	 * 法律领域id
	 */
	@FieldInfo
	@JsonProperty("columnId")
	public int ColumnID;

	/**
	 * 栏目名称
	 */
	public String ColumnName;

	/**
	 * NewMsg has a column but no JSON key, so only the Cursor constructor fills it.
	 */
	@FieldInfo
	public int NewMsg;

	/**
	 * 当前子任务
	 */
	@FieldInfo
	@JsonProperty("currentSubTask")
	public int CurrentSubTask;
	/**
	 * 完成日期
	 */
	@FieldInfo
	@JsonProperty("completeTime")
	public Date CompleteTime;

	/**
	 * 验收时间
	 */
	@FieldInfo
	@JsonProperty("confirmTime")
	public Date ConfirmTime;

	/**
	 * 创建时间
	 */
	@FieldInfo
	@JsonProperty("created")
	public Date Created;

	/**
	 * 简要描述
	 */
	@JsonProperty("descriptions")
	@FieldInfo(Length = 500)
	public String Descriptions;
	/**
	 * 邮箱
	 */
	@JsonProperty("email")
	@FieldInfo(Length = 50)
	public String Email;

	/**
	 * 预计收入
	 */
	@FieldInfo
	@JsonProperty("estEarnings")
	public float EstEarnings;

	/**
	 * 律师姓名
	 */
	@JsonProperty("ownerLawyer.realName")
	@FieldInfo(Length = 50)
	public String FullName;

	/**
	 * 律师介绍
	 */
	@JsonProperty("intro")
	@FieldInfo(Length = 1000)
	public String Intro;

	/**
	 * 律所ID
	 */
	@JsonProperty("ownerLawyer.ownerOrg.userBase.userid")
	@FieldInfo
	public int LawFirmID;

	/**
	 * 律所名称
	 */
	@JsonProperty("ownerLawyer.ownerOrg.orgName")
	@FieldInfo(Length = 100)
	public String LawFirmName;

	/**
	 * 律师电话
	 */
	@JsonProperty("ownerLawyer.userBase.defTelephone")
	@FieldInfo(Length = 50)
	public String LawTelephone;

	/**
	 * 律所收益
	 */
	@FieldInfo
	@JsonProperty("lfEarnings")
	public float LFEarnings;

	/**
	 * 乐享收益
	 */
	@FieldInfo
	@JsonProperty("lyEarnings")
	public float LYEarnings;

	/**
	 * 所在城市
	 */
	@FieldInfo(Length = 50)
	public String Name;

	/**
	 * 用户昵称
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("nickName")
	public String NickName;

	/**
	 * 来源
	 */
	@FieldInfo
	public int OriginID;

	/**
	 * 创建者（ID）
	 */
	@FieldInfo
	@JsonProperty("ownerLawyer.userBase.userid")
	public int OwnerLawyerID;

	/**
	 * 父任务ID
	 */
	@FieldInfo
	@JsonProperty("parentId")
	public int ParentID;

	/**
	 * 任务市场价格
	 */
	@FieldInfo
	@JsonProperty("price")
	public float Price;

	/**
	 * 产品id
	 */
	@FieldInfo
	@JsonProperty("productid")
	public int ProductID;

	/**
	 * QQ
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("qq")
	public String QQ;

	/**
	 * 总体评分
	 */
	@FieldInfo
	@JsonProperty("rating")
	public float Rating;

	/**
	 * 服务态度评分
	 */
	@FieldInfo
	@JsonProperty("rating1")
	public float Rating1;

	/**
	 * 律师专业评分
	 */
	@FieldInfo
	@JsonProperty("rating2")
	public float Rating2;

	/**
	 * 办事效率
	 */
	@FieldInfo
	@JsonProperty("rating3")
	public float Rating3;

	/**
	 * 综合建议
	 */
	@FieldInfo
	@JsonProperty("rating4")
	public float Rating4;

	/**
	 * 律所环境
	 */
	@FieldInfo
	@JsonProperty("rating5")
	public float Rating5;

	/**
	 * 用户名
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("ownerUser.realName")
	public String RealName;

	/**
	 * 服务的类型
	 */
	@FieldInfo
	@JsonProperty("service1")
	public int Service1;

	/**
	 * Service2 and Service3 use the lowercase "service2" and "service3" paths for fromJson, while
	 * the JSONObject constructor reads "Service2" and "Service3".
	 */
	@FieldInfo
	@JsonProperty("service2")
	public int Service2;

	@FieldInfo
	@JsonProperty("service3")
	public int Service3;

	/**
	 * 任务状态（按位标志）
	 */
	@FieldInfo
	@JsonProperty("status")
	public int Status;

	/**
	 * 开始日期
	 */
	@FieldInfo
	public Date TaskBeginTime;

	/**
	 * ID
	 */
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	@JsonProperty("taskId")
	public int TaskID;

	/**
	 * 任务名称
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("taskName")
	public String TaskName;

	/**
	 * 任务类型
	 */
	@FieldInfo
	@JsonProperty("taskType")
	public int TaskType;

	/**
	 * 手机
	 */
	@FieldInfo(Length = 50)
	public String Telephone;

	/**
	 * 最后跟新时间
	 */
	@FieldInfo
	public Date Updated;
	/**
	 * 用户标识
	 */
	@FieldInfo
	@JsonProperty(value = "ownerUser.userid", requestKey = "userid")
	public int UserID;

	/**
	 * 用户IP
	 */
	@FieldInfo(Length = 50)
	public String UserIP;
	/**
	 * 最后更新时间
	 */
	@FieldInfo
	public Date LastUpdated;

	/**
	 * 任务项明细
	 */
	@FieldInfo
	public String Details;
	/**
	 * 发单目的
	 */
	@FieldInfo
	public int SendTo;
	/**
	 * 专业服务区分
	 */
	@FieldInfo
	@JsonProperty("kind")
	public int Kind;
	/**
	 * 评价备注
	 */
	@FieldInfo(Length = 200)
	public String RatingRemark;

	/**
	 * 区域服务任务乐享推送id
	 */
	@FieldInfo
	@JsonProperty("pushRegionId")
	public int PushRegionID;

	/**
	 * 任务排序字段
	 */
	@FieldInfo
	public int sortid;
	
	/**
	 * 是否为免费 地方的辅助字段
	 */
	@FieldInfo
	public int freeTag;


	/**
	 * 企业订单 是否包含多余任务标示
	 */
	@FieldInfo
	public int orderType;


	/**
	 * 企业名称
	 */
	@FieldInfo(Length=200)
	public String CompanyName;

	/**
	 * CompanyRegionName has no annotations, and no constructor here assigns it.
	 */
	public String CompanyRegionName;

	/**
	 * 订单号
	 */
	@JsonProperty("orderNum")
	@FieldInfo(Length = 50)
	public String OrderNum;

	/**
	 * 支付方式
	 */
	@FieldInfo
	@JsonProperty("paymentType")
	public int PaymentType;

	/**
	 * Leaves every field at its Java default, 0 or null, and computes no sortid.
	 */
	public ETaskInfo() {
	}

	// 按状态位确定排序号
	private void InitSortid() {
		// (Status | b) == Status is true only when bit b is already set in Status. The bits 2, 4,
		// 8, 16, 32 and 64 are tested in that order, so the lowest of them that is set wins. For
		// example, Status 12 (4 + 8) fails the test for 2 and passes for 4, giving sortid 2.
		// Status 0, 1 or 128 matches none of them and gets 99, which places it after every flagged
		// status.
		if ((this.Status | 2) == this.Status) {
			this.sortid = 1;
		} else if ((this.Status | 4) == this.Status) {
			this.sortid = 2;
		} else if ((this.Status | 8) == this.Status) {
			this.sortid = 3;
		} else if ((this.Status | 16) == this.Status) {
			this.sortid = 4;
		} else if ((this.Status | 32) == this.Status) {
			this.sortid = 5;
		} else if ((this.Status | 64) == this.Status) {
			this.sortid = 6;
		} else {
			this.sortid = 99;
		}
	}
	
	public static ETaskInfo fromJson(String json)
	{
		
			try {
				// Only the @JsonProperty paths are used here, such as "taskId" and
				// "ownerUser.userid". sortid has no path of its own, so InitSortid must run after
				// Status is filled.
				ETaskInfo info = new JsonConvert<ETaskInfo>().toModel(ETaskInfo.class, json);
				info.InitSortid();
				return info;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		// Reached only after one of the four caught exceptions has had its stack trace printed.
		// Callers must therefore check for null. Other unchecked exceptions are not caught and
		// propagate to the caller.
		return null;
		
	}

	public ETaskInfo(JSONObject js) {
		if (js != null) {
			try {
				serviceType = js.isNull("serviceType") ? 0 : js
						.getInt("serviceType");
				// Read with getLong because orgID is a long field, unlike the int IDs around it.
				orgID = js.isNull("orgID") ? 0 : js.getLong("orgID");
				PayIntegral = js.isNull("PayIntegral") ? 0 : js
						.getInt("PayIntegral");
				LYIntegral = js.isNull("LYIntegral") ? 0 : js
						.getInt("LYIntegral");
				// Floats are fetched as strings and parsed with Float.valueOf, so the JSON value
				// may be a number or a numeric string. A non-numeric string throws
				// NumberFormatException. That is not a JSONException, so it leaves the
				// constructor.
				Total = js.isNull("Total") ? 0 : Float.valueOf(js
						.getString("Total"));
				discount = js.isNull("discount") ? 0 : Float.valueOf(js
						.getString("discount"));
				// Dates arrive as strings and are converted by TimeHelper.strToDate. A null or
				// absent value keeps the field null rather than producing a date.
				AcceptTime = js.isNull("AcceptTime") ? null : TimeHelper
						.strToDate(js.getString("AcceptTime"));
				CellPhone = js.isNull("CellPhone") ? "" : js
						.getString("CellPhone");
				ColumnID = js.isNull("ColumnID") ? 0 : js.getInt("ColumnID");
				CompleteTime = js.isNull("CompleteTime") ? null : TimeHelper
						.strToDate(js.getString("CompleteTime"));
				ConfirmTime = js.isNull("ConfirmTime") ? null : TimeHelper
						.strToDate(js.getString("ConfirmTime"));
				Created = js.isNull("Created") ? null : TimeHelper
						.strToDate(js.getString("Created"));
				CurrentSubTask = js.isNull("CurrentSubTask") ? 0 : js
						.getInt("CurrentSubTask");
				Descriptions = js.isNull("Descriptions") ? ""
						: js.getString("Descriptions");
				Email = js.isNull("Email") ? "" : js.getString("Email");
				EstEarnings = js.isNull("EstEarnings") ? 0 : Float.valueOf(js
						.getString("EstEarnings"));
				FullName = js.isNull("FullName") ? "" : js.getString("FullName");
				Intro = js.isNull("Intro") ? "" : js.getString("Intro");
				LawFirmID = js.isNull("LawFirmID") ? 0 : js.getInt("LawFirmID");
				LawFirmName = js.isNull("LawFirmName") ? "" : js
						.getString("LawFirmName");
				LawTelephone = js.isNull("LawTelephone") ? "" : js
						.getString("LawTelephone");
				LFEarnings = js.isNull("LFEarnings") ? 0 : Float.valueOf(js
						.getString("LFEarnings"));
				LYEarnings = js.isNull("LYEarnings") ? 0 : Float.valueOf(js
						.getString("LYEarnings"));
				Name = js.isNull("Name") ? "" : js.getString("Name");
				NickName = js.isNull("NickName") ? "" : js
						.getString("NickName");
				OriginID = js.isNull("OriginID") ? 0 : js.getInt("OriginID");
				OwnerLawyerID = js.isNull("OwnerLawyerID") ? 0 : js
						.getInt("OwnerLawyerID");
				ParentID = js.isNull("ParentID") ? 0 : js.getInt("ParentID");
				Price = js.isNull("Price") ? 0 : Float.valueOf(js
						.getString("Price"));
				ProductID = js.isNull("ProductID") ? 0 : js
						.getInt("ProductID");
				QQ = js.isNull("QQ") ? "" : js.getString("QQ");
				Rating = js.isNull("Rating") ? 0 : Float.valueOf(js
						.getString("Rating"));
				Rating1 = js.isNull("Rating1") ? 0 : Float.valueOf(js
						.getString("Rating1"));
				Rating2 = js.isNull("Rating2") ? 0 : Float.valueOf(js
						.getString("Rating2"));
				Rating3 = js.isNull("Rating3") ? 0 : Float.valueOf(js
						.getString("Rating3"));
				Rating4 = js.isNull("Rating4") ? 0 : Float.valueOf(js
						.getString("Rating4"));
				Rating5 = js.isNull("Rating5") ? 0 : Float.valueOf(js
						.getString("Rating5"));
				RealName = js.isNull("RealName") ? "" : js.getString("RealName");
				Service1 = js.isNull("Service1") ? 0 : js.getInt("Service1");
				Service2 = js.isNull("Service2") ? 0 : js.getInt("Service2");
				Service3 = js.isNull("Service3") ? 0 : js.getInt("Service3");
				// Status must be assigned before InitSortid at the end, because sortid is derived
				// from it.
				Status = js.isNull("Status") ? 0 : js.getInt("Status");
				TaskBeginTime = js.isNull("TaskBeginTime") ? null : TimeHelper
						.strToDate(js.getString("TaskBeginTime"));
				TaskID = js.isNull("TaskID") ? 0 : js.getInt("TaskID");
				TaskName = js.isNull("TaskName") ? "" : js.getString("TaskName");
				TaskType = js.isNull("TaskType") ? 0 : js.getInt("TaskType");
				Telephone = js.isNull("Telephone") ? "" : js
						.getString("Telephone");
				Updated = js.isNull("Updated") ? null : TimeHelper
						.strToDate(js.getString("Updated"));
				UserID = js.isNull("UserID") ? 0 : js.getInt("UserID");
				UserIP = js.isNull("UserIP") ? "" : js.getString("UserIP");
				OrderNum = js.isNull("OrderNum") ? "" : js
						.getString("OrderNum");
				PaymentType = js.isNull("PaymentType") ? 0 : js
						.getInt("PaymentType");
				SendTo = js.isNull("SendTo") ? 0 : js.getInt("SendTo");
				Kind = js.isNull("Kind") ? 0 : js.getInt("Kind");
				PushRegionID = js.isNull("PushRegionID") ? 0 : js
						.getInt("PushRegionID");
				// NewMsg, LastUpdated, Details, orderType and CompanyName are not read here,
				// although the Cursor constructor reads them. OrderNum and PaymentType are read
				// here but not from a Cursor.
				freeTag = js.isNull("freeTag") ? 0 : js
						.getInt("freeTag");
				RatingRemark = js.isNull("RatingRemark") ? "" : js
						.getString("RatingRemark");
				// Runs only if every read above succeeded. A JSONException part way through jumps
				// to the catch, which keeps the fields already assigned and leaves sortid at 0
				// instead of a computed value.
				InitSortid();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 封装cursor到任务
	public ETaskInfo(Cursor cursor) {
		try {
			// Reads the cursor's current row, so the caller must position the cursor on a row
			// first. Each value is looked up by column name with getColumnIndex, which returns -1
			// for a column the query did not select.
			serviceType = cursor.getInt(cursor.getColumnIndex("serviceType"));
			orgID = cursor.getLong(cursor.getColumnIndex("orgID"));
			PayIntegral = cursor.getInt(cursor.getColumnIndex("PayIntegral"));
			LYIntegral = cursor.getInt(cursor.getColumnIndex("LYIntegral"));
			// Floats use getFloat directly, unlike the JSON constructor, which parses strings.
			Total = cursor.getFloat(cursor.getColumnIndex("Total"));
			discount = cursor.getFloat(cursor.getColumnIndex("discount"));
			// Dates are stored as millisecond longs and rebuilt with new Date. A stored 0 becomes
			// the 1970 epoch date, not null, which differs from the JSON constructor.
			AcceptTime = new Date(cursor.getLong(cursor
					.getColumnIndex("AcceptTime")));

			CellPhone = cursor.getString(cursor.getColumnIndex("CellPhone"));
			ColumnID = cursor.getInt(cursor.getColumnIndex("ColumnID"));
			NewMsg = cursor.getInt(cursor.getColumnIndex("NewMsg"));
			CompleteTime = new Date(cursor.getLong(cursor
					.getColumnIndex("CompleteTime")));
			ConfirmTime = new Date(cursor.getLong(cursor
					.getColumnIndex("ConfirmTime")));
			Created = new Date(cursor.getLong(cursor.getColumnIndex("Created")));
			CurrentSubTask = cursor.getInt(cursor
					.getColumnIndex("CurrentSubTask"));
			Descriptions = cursor.getString(cursor
					.getColumnIndex("Descriptions"));
			Email = cursor.getString(cursor.getColumnIndex("Email"));
			EstEarnings = cursor.getFloat(cursor.getColumnIndex("EstEarnings"));
			FullName = cursor.getString(cursor.getColumnIndex("FullName"));
			Intro = cursor.getString(cursor.getColumnIndex("Intro"));
			LawFirmID = cursor.getInt(cursor.getColumnIndex("LawFirmID"));
			LawFirmName = cursor.getString(cursor.getColumnIndex("LawFirmName"));
			LawTelephone = cursor.getString(cursor
					.getColumnIndex("LawTelephone"));
			LFEarnings = cursor.getFloat(cursor.getColumnIndex("LFEarnings"));
			LYEarnings = cursor.getFloat(cursor.getColumnIndex("LYEarnings"));
			Name = cursor.getString(cursor.getColumnIndex("Name"));
			NickName = cursor.getString(cursor.getColumnIndex("NickName"));
			OriginID = cursor.getInt(cursor.getColumnIndex("OriginID"));
			OwnerLawyerID = cursor
					.getInt(cursor.getColumnIndex("OwnerLawyerID"));
			ParentID = cursor.getInt(cursor.getColumnIndex("ParentID"));
			Price = cursor.getFloat(cursor.getColumnIndex("Price"));
			ProductID = cursor.getInt(cursor.getColumnIndex("ProductID"));
			QQ = cursor.getString(cursor.getColumnIndex("QQ"));
			Rating = cursor.getFloat(cursor.getColumnIndex("Rating"));
			Rating1 = cursor.getFloat(cursor.getColumnIndex("Rating1"));
			Rating2 = cursor.getFloat(cursor.getColumnIndex("Rating2"));
			Rating3 = cursor.getFloat(cursor.getColumnIndex("Rating3"));
			Rating4 = cursor.getFloat(cursor.getColumnIndex("Rating4"));
			Rating5 = cursor.getFloat(cursor.getColumnIndex("Rating5"));
			RealName = cursor.getString(cursor.getColumnIndex("RealName"));
			Service1 = cursor.getInt(cursor.getColumnIndex("Service1"));
			Service2 = cursor.getInt(cursor.getColumnIndex("Service2"));
			Service3 = cursor.getInt(cursor.getColumnIndex("Service3"));
			Status = cursor.getInt(cursor.getColumnIndex("Status"));
			// TaskBeginTime and LastUpdated go through TimeHelper.getDate instead of new Date.
			// Their conversion of a stored value can therefore differ from the other date columns.
			TaskBeginTime = TimeHelper.getDate(cursor.getLong(cursor
					.getColumnIndex("TaskBeginTime")));
			TaskID = cursor.getInt(cursor.getColumnIndex("TaskID"));
			TaskName = cursor.getString(cursor.getColumnIndex("TaskName"));
			TaskType = cursor.getInt(cursor.getColumnIndex("TaskType"));
			Telephone = cursor.getString(cursor.getColumnIndex("Telephone"));
			Updated = new Date(cursor.getLong(cursor.getColumnIndex("Updated")));
			UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
			UserIP = cursor.getString(cursor.getColumnIndex("UserIP"));
			LastUpdated = TimeHelper.getDate(cursor.getLong(cursor
					.getColumnIndex("LastUpdated")));
			SendTo = cursor.getInt(cursor.getColumnIndex("SendTo"));
			Kind = cursor.getInt(cursor.getColumnIndex("Kind"));
			PushRegionID = cursor.getInt(cursor.getColumnIndex("PushRegionID"));
			// sortid is taken as stored, and InitSortid is not called. It reflects whatever value
			// the row was written with, even if that no longer matches Status.
			sortid = cursor.getInt(cursor.getColumnIndex("sortid"));
			freeTag = cursor.getInt(cursor.getColumnIndex("freeTag"));
			orderType = cursor.getInt(cursor.getColumnIndex("orderType"));
			CompanyName = cursor.getString(cursor.getColumnIndex("CompanyName"));
			Details = cursor.getString(cursor.getColumnIndex("Details"));
			RatingRemark = cursor.getString(cursor
					.getColumnIndex("RatingRemark"));

		} catch (Exception e) {
			// Any failing read stops the copying at that column. The fields read before it keep
			// their values, and the rest stay at their defaults.
			e.printStackTrace();
		}
	}

}
