package com.mellatra.core.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 即时消息
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id, fromUserid;
	private String fromUserName, body;
	/** 11 图片；20、999、1104、1202 提示；30 底部按钮；其余为文字 */
	private int msgType;
	private Date created;

	public Long getId() {
		return id;
	}

	public Long getFromUserid() {
		return fromUserid;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public int getMsgType() {
		return msgType;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getCreated() {
		return created;
	}
}
