/*
 * Holds one product record and fills it from one of three sources: a server JSON string with its
 * own key names and nested objects, a JSONObject keyed by the field names themselves, or a
 * database cursor whose columns carry the field names. Each constructor catches its own errors and
 * prints them, so a bad input yields a partly filled object rather than an exception. The prices
 * field keeps a JSON object as text, and getPrice parses it through getPriceJson on every call to
 * look up the price for one method code.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.HtmlHelper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Product")
public class EProduct {

	@FieldInfo
	@JsonProperty("serviceType")
	public long serviceType;

	@FieldInfo
	@JsonProperty("minPrice")
	public float minPrice;

	@FieldInfo
	@JsonProperty("maxPrice")
	public float maxPrice;

	/**
	 * JSON object text of per-method prices; the string constructor fills it from "priceValues",
	 * and getPriceJson and getPrice read it.
	 */
	@FieldInfo(Length = 255)
	@JsonProperty("prices")
	public String prices;

	@FieldInfo
	public int AgentID;

	@FieldInfo
	@JsonProperty("created")
	public Date Created;

	@FieldInfo(Length = 255)
	@JsonProperty("intro")
	public String Intro;

	@FieldInfo
	public int Kind;

	/**
	 * 图片url
	 */
	@FieldInfo(Length = 100)
	@JsonProperty("picurl")
	public String PicUrl;

	@FieldInfo
	@JsonProperty("price")
	public float Price;

	@FieldInfo
	@JsonProperty("productData")
	public String ProductData;

	/**
	 * 产品编号
	 */
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int ProductID;

	/**
	 * 产品名字
	 */
	@FieldInfo(Length = 50)
	@JsonProperty("productName")
	public String ProductName;

	@FieldInfo
	@JsonProperty("status")
	public int Status;

	@FieldInfo
	@JsonProperty("updated")
	public Date Updated;

	@FieldInfo
	@JsonProperty("userid")
	public int UserID;

	/**
	 * Only the cursor constructor sets this; both JSON constructors leave it null.
	 */
	@FieldInfo
	public Date LastUpdated;

	/**
	 * product details
	 */
	@FieldInfo
	@JsonProperty("details")
	public String Details;

	/**
	 * The server JSON calls this count "sales", while the JSONObject and cursor sources use the
	 * name OrdersCount.
	 */
	@FieldInfo
	@JsonProperty("sales")
	public int OrdersCount;

	/**
	 * 价格的单位
	 */
	@FieldInfo(Length = 10)
	@JsonProperty("priceUnit")
	public String PriceUnit;

	/**
	 * 栏目
	 */
	@FieldInfo
	@JsonProperty("columnid")
	public int ColumnID;

	public EProduct() {
	}

	/**
	 * Server keys differ from the field names, so for example "id" fills ProductID and "sales"
	 * fills OrdersCount; ColumnID is read through the key path column then id.
	 */
	public EProduct(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			this.AgentID = JsonUtils.getInt(obj, "agentid");
			this.ColumnID = JsonUtils.getInt(obj, "column", "id");
			this.Created = JsonUtils.getDate(obj, "created");
			this.Details = JsonUtils.getString(obj, "details");
			this.Intro = JsonUtils.getString(obj, "intro");
			this.Kind = JsonUtils.getInt(obj, "kind");
			this.maxPrice = JsonUtils.getFloat(obj, "maxPrice");
			this.minPrice = JsonUtils.getFloat(obj, "minPrice");
			this.OrdersCount = JsonUtils.getInt(obj, "sales");
			this.PicUrl = JsonUtils.getString(obj, "picurl");
			this.Price = JsonUtils.getFloat(obj, "price");
			this.PriceUnit = JsonUtils.getString(obj, "priceUnit");
			this.ProductData = JsonUtils.getString(obj, "productData");
			this.ProductID = JsonUtils.getInt(obj, "id");
			this.ProductName = JsonUtils.getString(obj, "productName");
			this.serviceType = JsonUtils.getLong(obj, "serviceType");
			this.Status = JsonUtils.getInt(obj, "status");
			this.Updated = JsonUtils.getDate(obj, "updated");
			// UserID is set only when a non-null "lawyer" object is present, taken from its
			// userBase then userid path; otherwise it stays 0.
			if (!obj.isNull("lawyer")) {
				JSONObject lawyer = obj.getJSONObject("lawyer");
				this.UserID = JsonUtils.getInt(lawyer, "userBase", "userid");
			}
			// Kept as JSON text instead of a parsed object so the field stays a plain string
			// column and getPriceJson can rebuild it on demand.
			if (!obj.isNull("priceValues"))
				this.prices = obj.getJSONObject("priceValues").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are the field names; a missing or null key gives 0, "" or null instead of throwing, and
	 * a null obj leaves every field at its default.
	 */
	public EProduct(JSONObject obj) {
		if (obj != null) {
			try {
				serviceType = obj.isNull("serviceType") ? 0 : obj
						.getLong("serviceType");

				// Reading through getString then Float.valueOf accepts the value whether the JSON
				// holds it as a number or as text, so both 12.5 and "12.5" give 12.5f.
				minPrice = obj.isNull("minPrice") ? 0 : Float.valueOf(obj
						.getString("minPrice"));
				maxPrice = obj.isNull("maxPrice") ? 0 : Float.valueOf(obj
						.getString("maxPrice"));
				prices = obj.isNull("prices") ? "" : obj.getString("prices");

				AgentID = obj.isNull("AgentID") ? 0 : obj.getInt("AgentID");
				Created = obj.isNull("Created") ? null : TimeHelper
						.strToDate(obj.getString("Created"));
				Intro = obj.isNull("Intro") ? "" : obj.getString("Intro");
				Kind = obj.isNull("Kind") ? 0 : obj.getInt("Kind");
				PicUrl = obj.isNull("PicUrl") ? "" : obj.getString("PicUrl");
				Price = obj.isNull("Price") ? 0 : Float.valueOf(obj
						.getString("Price"));
				// Only this constructor HTML-decodes ProductData; the other two store it exactly
				// as given.
				ProductData = obj.isNull("ProductData") ? "" : HtmlHelper
						.HtmlDecode(obj.getString("ProductData"));
				ProductID = obj.isNull("ProductID") ? 0 : obj
						.getInt("ProductID");
				ProductName = obj.isNull("ProductName") ? "" : obj
						.getString("ProductName");
				Status = obj.isNull("Status") ? 0 : obj.getInt("Status");
				Updated = obj.isNull("Updated") ? null : TimeHelper
						.strToDate(obj.getString("Updated"));
				UserID = obj.isNull("UserID") ? 0 : obj.getInt("UserID");
				Details = obj.isNull("Details") ? "" : obj.getString("Details");
				PriceUnit = obj.isNull("PriceUnit") ? "" : obj
						.getString("PriceUnit");
				OrdersCount = obj.isNull("OrdersCount") ? 0 : obj
						.getInt("OrdersCount");
				ColumnID = obj.isNull("ColumnID") ? 0 : obj.getInt("ColumnID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created and Updated are stored as epoch milliseconds, so a stored 0 becomes the 1970 epoch
	 * date, not null. Any cursor failure lands in the catch below and leaves the remaining fields
	 * at their defaults.
	 */
	public EProduct(Cursor cursor) {
		try {
			serviceType = cursor.getLong(cursor
					.getColumnIndex("serviceType"));

			minPrice = cursor.getFloat(cursor
					.getColumnIndex("minPrice"));
			maxPrice = cursor.getFloat(cursor
					.getColumnIndex("maxPrice"));
			prices = cursor.getString(cursor.getColumnIndex("prices"));

			AgentID = cursor.getInt(cursor.getColumnIndex("AgentID"));
			Created = new Date(cursor.getLong(cursor
					.getColumnIndex("Created")));
			Intro = cursor.getString(cursor.getColumnIndex("Intro"));
			Kind = cursor.getInt(cursor.getColumnIndex("Kind"));
			PicUrl = cursor.getString(cursor.getColumnIndex("PicUrl"));
			Price = cursor.getFloat(cursor.getColumnIndex("Price"));
			ProductData = cursor.getString(cursor
					.getColumnIndex("ProductData"));
			ProductID = cursor.getInt(cursor.getColumnIndex("ProductID"));
			ProductName = cursor.getString(cursor
					.getColumnIndex("ProductName"));
			Status = cursor.getInt(cursor.getColumnIndex("Status"));
			Updated = new Date(cursor.getLong(cursor
					.getColumnIndex("Updated")));
			UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
			LastUpdated = TimeHelper.getDate(cursor.getLong(cursor
					.getColumnIndex("LastUpdated")));
			Details = cursor.getString(cursor.getColumnIndex("Details"));
			OrdersCount = cursor.getInt(cursor
					.getColumnIndex("OrdersCount"));
			PriceUnit = cursor.getString(cursor
					.getColumnIndex("PriceUnit"));
			ColumnID = cursor.getInt(cursor.getColumnIndex("ColumnID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses prices again on each call and returns null when the text is empty or is not a valid
	 * JSON object.
	 */
	public JSONObject getPriceJson() {
		JSONObject json = null;
		try {
			if (!TextUtils.isEmpty(this.prices))
				json = new JSONObject(this.prices);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns 0 when there are no prices, the key is missing or null, or its value is not numeric;
	 * with prices {"phone":"30"}, getPrice("phone") gives 30.0 and getPrice("visit") gives 0.
	 */
	public float getPrice(String methodCode) {
		float price = 0;
		JSONObject json = getPriceJson();
		if (json != null && !json.isNull(methodCode)) {
			try {
				price = Float
						.valueOf(json.getString(methodCode));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return price;
	}
}
