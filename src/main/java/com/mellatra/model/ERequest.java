/*
 * Serializable bundle of query filters, sort order and paging state. Defaults are page 1 of 10
 * rows, IsHistory -1 and SaveToDB true. QueryData and JsonData are transient, so Java
 * serialization drops them and they come back null.
 */
package com.mellatra.model;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 查询条件与分页
 */
public class ERequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public int UserID;
	public int LawyerID;
	public int PageSize = 10;
	/**
	 * 从 1 开始；小于等于 0 时不分页
	 */
	public int CurrentPage = 1;
	public int RecordCount;
	public int PageCount;
	public int IntKeyword1;
	public int IntKeyword2;
	public int IntKeyword3;
	public int IntKeyword4;
	public int GroupID;
	public int FromUserID;
	public int Status;
	public int RegionID;
	public int TaskID;
	/**
	 * -1 全部, 0 进行中, 1 历史
	 */
	public int IsHistory = -1;
	public int RecvType;
	public int NewOrder;
	public String Keyword1;
	public String Keyword2;
	public String Keyword3;
	public String Keyword4;
	public String OrgIds;
	public String TableName;
	public String CustomCondition;
	public String ColumnIds;
	public String SessionID;
	public String OrderExpression;
	public boolean Ascending;
	public boolean isRefresh;
	public boolean SaveToDB = true;
	public transient List<NameValuePair> QueryData;
	public transient JSONObject JsonData;
}
