package com.mellatra.core.domain;

/**
 * 支付方式：1 余额，3 支付宝，4 网页支付，6 微信
 */
public class PaymentPlatform {
	private Integer id;
	private String name, intro, icon;
	private String notify_url, callback_url, target = "";
	private String partnerid, sellerid, privateKey;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIntro() {
		return intro;
	}

	/** drawable 名或图片地址 */
	public String getIcon() {
		return icon;
	}

	public String getNotify_url() {
		return notify_url;
	}

	/** 网页支付地址，可含 {taskid}、{userid}、{amount} */
	public String getCallback_url() {
		return callback_url;
	}

	/** "_blank" 为用外部浏览器打开 */
	public String getTarget() {
		return target;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public String getSellerid() {
		return sellerid;
	}

	public String getPrivateKey() {
		return privateKey;
	}
}
