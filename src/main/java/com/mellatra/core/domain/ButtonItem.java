package com.mellatra.core.domain;

import java.util.Map;

/**
 * Data bag for a button. toLink copies only plugin, actname, args, url, usecache and needlogin, so
 * display fields such as title or icon are not carried over. switchpage starts at -1.
 */
public class ButtonItem {

	public String icon_url,title,subtitle,plugin,actname,url,layout,right_corner,icon,image_url;
	public int font_size,switchpage=-1,type;
	public String text_color;
	public boolean usecache,needlogin;
	public Map<String, Object> args;
	
	/**
	 * 获取Link
	 */
	public Link toLink(){
		Link link=new Link();
		link.setPlugin(plugin);
		link.setActivityName(actname);
		link.setArgs(args);
		link.setUrl(url);
		link.setUseCache(usecache);
		link.setNeedLogin(needlogin);
		return link;
	}
	public String intro;
}
