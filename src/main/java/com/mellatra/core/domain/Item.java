package com.mellatra.core.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 选项（特权、价格等），另可带若干数值
 */
public class Item {
	private String key, title, subtitle, intro, tips, disableTips, value, need, icon;
	private long keyvalue;
	private int kind;
	private boolean enabled = true, selected;
	private Boolean visible;
	private Map<String, Object> extras = new HashMap<String, Object>();

	public Item() {
	}

	public String getKey() {
		return key;
	}

	/** 选项对应的位值 */
	public long getKeyvalue() {
		return keyvalue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTips() {
		return tips;
	}

	/** 不可选时的提示 */
	public String getDisableTips() {
		return disableTips;
	}

	/** 需要的订单状态位，逗号分隔 */
	public String getNeed() {
		return need;
	}

	/** 图标的 drawable 名 */
	public String getIcon() {
		return icon;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** null 为显示 */
	public Boolean isVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void putInt(String key, int value) {
		extras.put(key, value);
	}

	public int getInt(String key, int def) {
		Object o = extras.get(key);
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	public void putFloat(String key, float value) {
		extras.put(key, value);
	}

	public float getFloat(String key, float def) {
		Object o = extras.get(key);
		return o instanceof Number ? ((Number) o).floatValue() : def;
	}
}
