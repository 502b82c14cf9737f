/*
 * Lawyer product list entry built from either of two server JSON shapes. The String constructor
 * reads the camelCase form with lawyer details nested; the JSONObject constructor reads the flat
 * form. Prices per service method are kept as JSON text in prices. getPrice looks one up by code,
 * parsing that text on each call and returning 0 when the price is absent or unreadable.
 */
package com.mellatra.model;

import android.text.TextUtils;

import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 律师产品列表项
 */
public class EProductList {
	public int UserID;
	public int BUserID;
	public int ProductID;
	public int ActivityTag;
	public String FullName;
	public String ProductName;
	public String LawFirmName;
	public String RegionName;
	public String PriceUnit;
	public String prices;
	public float Price;
	public float minPrice;
	public float maxPrice;
	public long serviceType;
	private boolean online;

	/**
	 * New server shape (camelCase, lawyer nested).
	 */
	public EProductList(String json) {
		// A JSONException is only logged. Fields read before the failure keep their values, and
		// the rest stay at their defaults.
		try {
			JSONObject obj = new JSONObject(json);
			ProductID = JsonUtils.getInt(obj, "id");
			ProductName = JsonUtils.getString(obj, "productName");
			Price = JsonUtils.getFloat(obj, "price");
			minPrice = JsonUtils.getFloat(obj, "minPrice");
			maxPrice = JsonUtils.getFloat(obj, "maxPrice");
			PriceUnit = JsonUtils.getString(obj, "priceUnit");
			serviceType = JsonUtils.getLong(obj, "serviceType");
			// The nested object is stored as text, so both shapes keep prices in the same form.
			if (!obj.isNull("priceValues"))
				prices = obj.getJSONObject("priceValues").toString();
			if (!obj.isNull("lawyer")) {
				JSONObject lawyer = obj.getJSONObject("lawyer");
				UserID = JsonUtils.getInt(lawyer, "userBase", "userid");
				BUserID = JsonUtils.getInt(lawyer, "userBase", "buserid");
				FullName = JsonUtils.getString(lawyer, "realName");
				LawFirmName = JsonUtils.getString(lawyer, "ownerOrg", "orgName");
				RegionName = JsonUtils.getString(lawyer, "region", "name");
				ActivityTag = JsonUtils.getInt(lawyer, "activityTag");
				online = JsonUtils.getBoolean(lawyer, "online");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Old server shape: keys are the field names, online is "isonline".
	 */
	public EProductList(JSONObject obj) throws JSONException {
		UserID = JsonUtils.getInt(obj, "UserID");
		BUserID = JsonUtils.getInt(obj, "BUserID");
		ProductID = JsonUtils.getInt(obj, "ProductID");
		ActivityTag = JsonUtils.getInt(obj, "ActivityTag");
		FullName = JsonUtils.getString(obj, "FullName");
		ProductName = JsonUtils.getString(obj, "ProductName");
		LawFirmName = JsonUtils.getString(obj, "LawFirmName");
		RegionName = JsonUtils.getString(obj, "RegionName");
		PriceUnit = JsonUtils.getString(obj, "PriceUnit");
		prices = JsonUtils.getString(obj, "prices");
		Price = JsonUtils.getFloat(obj, "Price");
		minPrice = JsonUtils.getFloat(obj, "minPrice");
		maxPrice = JsonUtils.getFloat(obj, "maxPrice");
		serviceType = JsonUtils.getLong(obj, "serviceType");
		online = JsonUtils.getBoolean(obj, "isonline");
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * 按服务方式代码取价格，同 EProduct.getPrice
	 */
	public float getPrice(String code) {
		try {
			if (!TextUtils.isEmpty(prices)) {
				JSONObject json = new JSONObject(prices);
				// A missing or null code gives 0. For example, prices {"1":"200"} with code "1"
				// give 200.0. A value such as "abc" raises NumberFormatException, which is logged,
				// and the result is 0.
				if (!json.isNull(code))
					return Float.valueOf(json.getString(code));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
