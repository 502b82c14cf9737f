/*
 * Serializable holder for the fields of a payment request and its result: parties, amounts,
 * gateway addresses, signature data and status. Almost every member is a plain getter or setter
 * over one field. The exception is getTotalFee, which fills totalFee from totalAmount times 100
 * when totalFee is unset or not positive, and keeps that value. Numeric fields use boxed types, so
 * unset ones read as null, while the three primitive booleans start false.
 */
package com.mellatra.core.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 支付信息
 */
public class Pay implements Serializable {
	/**
	 * Pins the serialized form's version id at 1; changing it makes objects serialized earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Party identifiers, names and credential strings; like every object field here, each starts
	 * null.
	 */
	private String encoding, partnerid, partnerName, sellerid, password, attach;
	private String version, description;
	/**
	 * Goods, key and party strings; nothing in this class derives one from another.
	 */
	private String goodsName, goodsCategory, privateKey, buyerid, buyerName, payerid, purchaserid, currency;
	/**
	 * Boxed Integer codes, null until set; unboxing one to int without a null check throws
	 * NullPointerException.
	 */
	private Integer feeType, tradeType, errorCode, transactionType;
	/**
	 * A Boolean with three states: null, true and false.
	 */
	private Boolean needAddress;
	/**
	 * Float charges; no method in this class adds freight, taxes or insurance into totalAmount or
	 * totalFee.
	 */
	private Float freight, taxes, insurance;
	/**
	 * Further boxed Integer settings, null until set.
	 */
	private Integer dataType, postMethod, openType, quantity;
	/**
	 * Gateway addresses, status texts and order strings, each stored and returned unchanged.
	 */
	private String key, signType, payNotifyUrl, payReturnUrl, message, payShowUrl, status, token, bargainorid,
			responseText, errorMessage, transport, transportType, orderNo;

	/**
	 * transportFee is an Integer while freight is a Float; the two are separate fields and nothing
	 * here relates them.
	 */
	private Integer transportFee, payGateType;
	/**
	 * 交易总金额
	 */
	private Float totalAmount;
	/**
	 * totalFee is in cents per the accessor comments; price is a separate Long that getTotalFee
	 * never reads.
	 */
	private Long totalFee, price;
	/**
	 * The three gateway addresses are stored independently; no method chooses between them.
	 */
	private String requestType, cmd, queryGateUrl, payGateUrl, payGateUrl2;

	/**
	 * 交易流水
	 */
	private String transactionid, bankid;

	/**
	 * Both dates are held as the very instances passed in.
	 */
	private Date orderDate, payDate;
	private Integer payPlatformid, resultCode;
	private String payMethod, queryReturn, resultStatus, sign, gatewaySerialNumber,userip;

	/**
	 * Primitive flags that default to false and change only through their own setters.
	 */
	private boolean signMatch,debug,success;

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the transactionType
	 */
	public Integer getTransactionType() {
		// Null until set; passing null to the setter returns it to unset.
		return transactionType;
	}

	/**
	 * @param transactionType
	 *            the transactionType to set
	 */
	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * @return the freight
	 */
	public Float getFreight() {
		// A Float object, null when unset, so arithmetic on it needs a null check first.
		return freight;
	}

	/**
	 * @param freight
	 *            the freight to set
	 */
	public void setFreight(Float freight) {
		this.freight = freight;
	}

	/**
	 * @return the taxes
	 */
	public Float getTaxes() {
		return taxes;
	}

	/**
	 * @param taxes
	 *            the taxes to set
	 */
	public void setTaxes(Float taxes) {
		this.taxes = taxes;
	}

	/**
	 * @return the insurance
	 */
	public Float getInsurance() {
		return insurance;
	}

	/**
	 * @param insurance
	 *            the insurance to set
	 */
	public void setInsurance(Float insurance) {
		this.insurance = insurance;
	}

	/**
	 * @return the transportFee
	 */
	public Integer getTransportFee() {
		// Not included in getTotalFee either, which reads only totalAmount.
		return transportFee;
	}

	/**
	 * @param transportFee
	 *            the transportFee to set
	 */
	public void setTransportFee(Integer transportFee) {
		this.transportFee = transportFee;
	}

	public String getTransport() {
		return transport;
	}

	/**
	 * @param transport
	 *            the transport to set
	 */
	public void setTransport(String transport) {
		this.transport = transport;
	}

	/**
	 * @return the transportType
	 */
	public String getTransportType() {
		return transportType;
	}

	/**
	 * @param transportType
	 *            the transportType to set
	 */
	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	/**
	 * @return the errorCode
	 */
	public Integer getErrorCode() {
		// An Integer, so compare it with equals or after a null check rather than with ==.
		return errorCode;
	}

	/**
	 * @param errorCode
	 *            the errorCode to set
	 */
	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserip() {
		return userip;
	}

	public void setUserip(String userip) {
		this.userip = userip;
	}

	public String getPurchaserid() {
		return purchaserid;
	}

	public void setPurchaserid(String purchaserid) {
		this.purchaserid = purchaserid;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsCategory() {
		return goodsCategory;
	}

	public void setGoodsCategory(String goodsCategory) {
		this.goodsCategory = goodsCategory;
	}

	/**
	 * Returned as stored, null when never set; using it directly as a condition unboxes it and
	 * throws on null.
	 */
	public Boolean getNeedAddress() {
		return needAddress;
	}

	public void setNeedAddress(Boolean needAddress) {
		this.needAddress = needAddress;
	}

	public String getBankid() {
		return bankid;
	}

	/**
	 * 设置银行流水
	 * 
	 * @param bankid
	 */
	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	/**
	 * 获取商品描述
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 设置商品描述
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 获取交易订单号
	 */
	public String getTransactionid() {
		return transactionid;
	}

	/**
	 * 设置交易订单号
	 * 
	 * @param transactionid
	 */
	public void setTransactionid(String transactionid) {
		// transactionid and orderNo are separate fields; nothing here copies one into the other.
		this.transactionid = transactionid;
	}

	/**
	 * 获取token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * 设置token
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * 获取支付金额(单位分)，未设置时由交易总金额换算
	 */
	public Long getTotalFee() {
		// A null or non-positive totalFee is rebuilt from totalAmount: 12.5 gives 1250.0 and then
		// 1250. longValue drops any fraction of a cent instead of rounding, and a null totalAmount
		// throws NullPointerException on unboxing.
		if (totalFee == null || totalFee <= 0)
			totalFee = Float.valueOf(totalAmount * 100).longValue();
		// The computed value is stored, so later changes to totalAmount have no effect until
		// totalFee is set back to null or a value of 0 or less.
		return totalFee;
	}

	/**
	 * 设置支付总金额(单位分)
	 * 
	 * @param totalFee
	 */
	public void setTotalFee(Long totalFee) {
		// Setting null, 0 or a negative value makes the next getTotalFee recompute from
		// totalAmount.
		this.totalFee = totalFee;
	}

	public Float getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(Float totalAmount) {
		// Read only by getTotalFee, and only while totalFee is null or not positive.
		this.totalAmount = totalAmount;
	}

	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	/**
	 * 交易类型
	 */
	public Integer getTradeType() {
		return tradeType;
	}

	/**
	 * Stores the argument into tradeType.
	 */
	public void setTradeType(Integer payType) {
		this.tradeType = payType;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	/**
	 * Keeps the caller's Date instance, so later changes to that object show through getOrderDate.
	 */
	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	/**
	 * Returns the stored Date itself, not a copy.
	 */
	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public Integer getFeeType() {
		return feeType;
	}

	public void setFeeType(Integer feeType) {
		this.feeType = feeType;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getQueryReturn() {
		return queryReturn;
	}

	public void setQueryReturn(String queryReturn) {
		this.queryReturn = queryReturn;
	}

	public String getPayNotifyUrl() {
		return payNotifyUrl;
	}

	/**
	 * 设置支付回调通知地址
	 * 
	 * @param payNotifyUrl
	 */
	public void setPayNotifyUrl(String payNotifyUrl) {
		this.payNotifyUrl = payNotifyUrl;
	}

	/**
	 * 获取支付完成后的转入地址
	 */
	public String getPayReturnUrl() {
		return payReturnUrl;
	}

	/**
	 * 设置支付完成后转入地址
	 * 
	 * @param payReturnUrl
	 */
	public void setPayReturnUrl(String payReturnUrl) {
		this.payReturnUrl = payReturnUrl;
	}

	public String getPayShowUrl() {
		return payShowUrl;
	}

	public void setPayShowUrl(String payShowUrl) {
		this.payShowUrl = payShowUrl;
	}

	public String getQueryGateUrl() {
		return queryGateUrl;
	}

	public void setQueryGateUrl(String queryGateUrl) {
		this.queryGateUrl = queryGateUrl;
	}

	public String getPayGateUrl() {
		return payGateUrl;
	}

	public void setPayGateUrl(String payGateUrl) {
		this.payGateUrl = payGateUrl;
	}

	public String getPayGateUrl2() {
		return payGateUrl2;
	}

	public void setPayGateUrl2(String payGateUrl2) {
		this.payGateUrl2 = payGateUrl2;
	}

	public Integer getPayGateType() {
		return payGateType;
	}

	/**
	 * 支付网关通讯模式
	 * 
	 * @param payGateType
	 */
	public void setPayGateType(Integer payGateType) {
		this.payGateType = payGateType;
	}

	/**
	 * 获取密钥
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 设置密钥
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 获取支付商id
	 */
	public String getBargainorid() {
		return bargainorid;
	}

	/**
	 * 设置支付商id
	 * 
	 * @param bargainorid
	 */
	public void setBargainorid(String bargainorid) {
		this.bargainorid = bargainorid;
	}

	/**
	 * 获取支付商家id
	 */
	public String getPartnerid() {
		return partnerid;
	}

	/**
	 * 设置支付商家id
	 * 
	 * @param partnerid
	 */
	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the payerid
	 */
	public String getPayerid() {
		return payerid;
	}

	/**
	 * @param payerid
	 *            the payerid to set
	 */
	public void setPayerid(String payerid) {
		this.payerid = payerid;
	}

	public String getSellerid() {
		return sellerid;
	}

	public void setSellerid(String sellerid) {
		this.sellerid = sellerid;
	}

	public String getBuyerid() {
		return buyerid;
	}

	public void setBuyerid(String buyerid) {
		this.buyerid = buyerid;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	/**
	 * 获取请求类型
	 */
	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * 签名类型
	 */
	public String getSignType() {
		return signType;
	}

	/**
	 * 设置签名类型
	 * 
	 * @param signType
	 */
	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getGatewaySerialNumber() {
		return gatewaySerialNumber;
	}

	public void setGatewaySerialNumber(String gatewaySerialNumber) {
		this.gatewaySerialNumber = gatewaySerialNumber;
	}

	public Integer getResultCode() {
		return resultCode;
	}

	/**
	 * resultCode, resultStatus and isSuccess are independent fields; none is derived from the
	 * others.
	 */
	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}

	public Integer getPayPlatformid() {
		return payPlatformid;
	}

	public void setPayPlatformid(Integer payPlatformid) {
		this.payPlatformid = payPlatformid;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Integer getPostMethod() {
		return postMethod;
	}

	public void setPostMethod(Integer postMethod) {
		this.postMethod = postMethod;
	}

	/**
	 * 获取支付打开方式
	 */
	public Integer getOpenType() {
		return openType;
	}

	/**
	 * 设置支付打开方式
	 * 
	 * @param openType
	 */
	public void setOpenType(Integer openType) {
		this.openType = openType;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Defaults to false; nothing else in this class reads it.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	/**
	 * @return the dataType
	 */
	public Integer getDataType() {
		return dataType;
	}

	/**
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the orderNo
	 */
	public String getOrderNo() {
		return orderNo;
	}

	/**
	 * @param orderNo
	 *            the orderNo to set
	 */
	public void setOrderNo(String orderNo) {
		// Stored as given; no format or emptiness check is made.
		this.orderNo = orderNo;
	}

	/**
	 * @return the privateKey
	 */
	public String getPrivateKey() {
		return privateKey;
	}

	/**
	 * @param privateKey
	 *            the privateKey to set
	 */
	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Set only through setSignMatch; no method here compares sign against anything.
	 */
	public boolean isSignMatch() {
		return signMatch;
	}

	public void setSignMatch(boolean signMatch) {
		this.signMatch = signMatch;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Set only through this setter; no method derives success from resultCode, resultStatus or
	 * errorCode.
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

}
