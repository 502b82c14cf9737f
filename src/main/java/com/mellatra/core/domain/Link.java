/*
 * Holds a navigation target (activity class or name, plugin, url, args) plus display fields such
 * as title, icon and colours. getUrl and the string values in getBundle replace each {key}
 * placeholder with the matching entry of the values map, or with an empty string when no entry
 * exists. getBundle copies args into an Android Bundle, keeping Integer, Boolean, Long and Double
 * as typed entries and turning everything else into strings. fromJson fills an instance through
 * JsonUtils.
 */
package com.mellatra.core.domain;

import android.os.Bundle;
import android.text.TextUtils;

import com.mellatra.core.util.JsonUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 链接对象
 */
public class Link {
	private String url,title,icon,backgroundUrl,iconUrl,subText,tips,activityName,plugin,key,rightCorner;
	/**
	 * useCache starts true, so a Link never given setUseCache reports caching on.
	 */
	private boolean spacing,needLogin,useCache=true;
	private int id,iconResid,background,textColor,subTextColor,height,layout,newMsgIcon,newMsg=0;
	private Class<?> activity;
	/**
	 * args feed getArg and getBundle; values only supplies replacement text for {key}
	 * placeholders.
	 */
	private Map<String, Object> args,values;
	/**
	 * 创建新的链接对象
	 */
	public Link(){
		// key starts as an empty string rather than null.
		this.key="";
	}
	public static Link fromJson(String json){
		return JsonUtils.fromJson(json, Link.class);
	}
	public String getUrl() {
		// Never returns null: an unset or empty url gives an empty string, and placeholders are
		// resolved on each call, so later changes to values change the result.
		return enArgs(url);
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getBackground() {
		return background;
	}
	public void setBackground(int background) {
		this.background = background;
	}
	public String getBackgroundUrl() {
		return backgroundUrl;
	}
	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}

	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public String getTips() {
		return tips;
	}
	public void setTips(String tips) {
		this.tips = tips;
	}
	public Class<?> getActivity() {
		return activity;
	}
	public Link setActivity(Class<?> activity) {
		this.activity = activity;
		// Also records the class name; a null class throws NullPointerException at getName.
		this.setActivityName(activity.getName());
		return this;
	}
	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String className) {
		this.activityName = className;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getLayout() {
		return layout;
	}
	public void setLayout(int layout) {
		this.layout = layout;
	}
	
	public String getSubText() {
		return subText;
	}
	public void setSubText(String subText) {
		this.subText = subText;
	}
	
	public int getSubTextColor() {
		return subTextColor;
	}
	public void setSubTextColor(int subTextColor) {
		this.subTextColor = subTextColor;
	}
	
	public boolean isNeedLogin() {
		return needLogin;
	}
	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}
	
	public int getNewMsg() {
		return newMsg;
	}
	public void setNewMsg(int newMsg) {
		this.newMsg = newMsg;
	}
	
	public int getNewMsgIcon() {
		return newMsgIcon;
	}
	public void setNewMsgIcon(int newMsgIcon) {
		this.newMsgIcon = newMsgIcon;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public boolean isSpacing() {
		return spacing;
	}
	public void setSpacing(boolean spacing) {
		this.spacing = spacing;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

	public int getIconResid() {
		return iconResid;
	}
	public void setIconResid(int iconResid) {
		this.iconResid = iconResid;
	}
	public Map<String, Object> getArgs() {
		return args;
	}
	public void setArgs(Map<String, Object> args) {
		this.args = args;
	}
	public String getRightCorner() {
		return rightCorner;
	}
	public void setRightCorner(String rightCorner) {
		this.rightCorner = rightCorner;
	}
	public String getPlugin() {
		return plugin;
	}
	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}
	/**
	 * A missing map, missing key or null value all give an empty string, so an unknown placeholder
	 * is erased from the text.
	 */
	private String getString(String key) {
		if (values == null)
			return "";
		Object o = values.get(key);
		return o == null ? "" : o.toString();
	}
	/**
	 * 将 {key} 占位符替换为 values 中对应的值
	 */
	private String enArgs(String arg) {
		if (!TextUtils.isEmpty(arg)) {
			// Captures the text between a brace and the next closing brace, at least one character
			// long, so a bare {} is left as it is.
			Pattern p = Pattern.compile("\\{(.[^\\}]*)\\}");
			Matcher m = p.matcher(arg);
			while (m.find()) {
				String key = m.group(1);
				// replace swaps every copy of the token at once while the matcher scans the
				// unmodified input; e.g. "/u/{id}?x={id}" with id 7 becomes "/u/7?x=7", and the
				// second match then finds nothing left to replace.
				arg = arg.replace(m.group(), getString(key));
			}
		} else {
			return "";
		}
		return arg;
	}

	/**
	 * Returns an empty string when args is unset, the key is absent or its value is null.
	 */
	public String getArg(String key) {
		if (args == null)
			return "";
		if (args.containsKey(key) && args.get(key) != null)
			return args.get(key).toString();
		return "";
	}
	/**
	 * 获取包裹参数
	 */
	public Bundle getBundle() {
		// Returns null, not an empty Bundle, when args was never set.
		if (getArgs() == null)
			return null;
		Bundle bundle = new Bundle();
		Iterator<String> it = args.keySet().iterator();
		while (it.hasNext()) {
			String k = it.next();
			Object o = args.get(k);
			// Null values are skipped, so their keys are absent from the Bundle.
			if (o != null) {
				// Each typed value goes through toString and valueOf; other types such as Float
				// fall to the string branch, e.g. Integer 5 becomes putInt 5 while Float 1.5
				// becomes putString "1.5".
				if (o instanceof Integer) {
					bundle.putInt(k, Integer.valueOf(o.toString()));
				} else if (o instanceof Boolean) {
					bundle.putBoolean(k, Boolean.valueOf(o.toString()));
				} else if (o instanceof Long) {
					bundle.putLong(k, Long.valueOf(o.toString()));
				} else if (o instanceof Double) {
					bundle.putDouble(k, Double.valueOf(o.toString()));
				} else
					bundle.putString(k, enArgs(o.toString()));
			}
		}
		return bundle;
	}
	public boolean isUseCache() {
		return useCache;
	}
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	public Map<String, Object> getValues() {
		return values;
	}
	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
}
