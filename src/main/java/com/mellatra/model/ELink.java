/*
 * Menu link described either by JSON text or by id, title, icon and background. setActivity
 * attaches an optional target Activity and returns the same link, so calls can be chained.
 */
package com.mellatra.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜单链接，可由 {ID=1,Title="…",Icon=n,NeedLogin=true,key=…,Url="…"} 形式的文本创建
 */
public class ELink {
	public int ID;
	public String Title;
	public String Url;
	public boolean NeedLogin;
	public int Icon;
	public int Background;
	public int Color;
	public Class<?> Activity;
	private String key;

	/**
	 * Malformed text is only logged, leaving every field at its default: 0 for numbers, null for
	 * strings and false for NeedLogin.
	 */
	public ELink(String spec) {
		try {
			JSONObject json = new JSONObject(spec);
			ID = json.optInt("ID");
			Title = json.optString("Title");
			Url = json.optString("Url");
			NeedLogin = json.optBoolean("NeedLogin");
			Icon = json.optInt("Icon");
			Background = json.optInt("Background");
			Color = json.optInt("Color");
			key = json.optString("key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This form leaves Url and key null and NeedLogin false.
	 */
	public ELink(int id, String title, int icon, int background) {
		ID = id;
		Title = title;
		Icon = icon;
		Background = background;
	}

	public ELink setActivity(Class<?> activity) {
		Activity = activity;
		return this;
	}

	public String getKey() {
		return key;
	}
}
