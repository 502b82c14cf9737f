package com.mellatra.pay;

import java.util.Date;

public class EPay
{
    /**
     *Config Settings
     */
	public String Password;
	public String Key;//实时的MD5密钥
	public int PayPlatformID;//支付平台的ID
	
	//支付宝 提交支付的网关地址属性
	public String PayGateUrl;//支付网关
	public String PayGateUrl2;//支付宝快速支付网关
	public String QueryGateUrl;//查询网关
	public String Cmd;// 执行命令
	public int CmdID;//执行命令标识编码
	public boolean IsDebug;
	public int ErrorCode;
	public String ErrorMessage;
	//请求参数，支付信息表
	public String ResponseText;
    public String RequestType;
    public int ResultCode;
    public String ResultStatus;
	/**
	 *商品订单信息
	 */
	public String OrderID;//商品订单编号
	public long Price;//商品单价
	public long TotalFee;//商品总价
	public float Taxes;//税,支付宝手续费
	public float Insurance;//保险
	public float Freight;//运输费
	public float TotalAmount;//商品总费用
	public String GoodsName;//商品名称
	public String GoodsCategory;//商品类别
	public String TransportType;//商品运输类别 EMS，物流，平邮
	public int TransportFee;//商品运费
	public String Transport;//商家运输情况
	public String Currency;//币种
	public int CurrencyID;//币种
	
	//以下为可选资料
	public int Quantity;//商品数量	
    public String Description;//商品描述
    public String PayNotify;//支付平台通知业务系统 接口页
    public String PayReturnUrl;//返回交易信息  接口页
    public String PayShowUrl;//业务系统的商品展示页面 商品详细资料
    public boolean NeedAddress;//买家是否需要填写收货地址
    //买家资料
    public String UserIP;//客户IP
    public Date OrderDate;//订单日期
    public Date PayDate;//支付完成日期
    /**
     * 支付结果返回的属性
     */
   
	public String Token;//授权令牌返回的参数
    public String BuyerID;//买家的ID
    public String PurchaserID;//买家编号
    public String PayerID; //付款人编号
    public String BuyerName;//买家名称
    public String PartnerID;//合作者ID
    public String PartnerName;//合作者名称
    public String SellerID;//卖家编号
    public String TransactionID;//交易号
    public String Status;//订单状态
    public int OpenType;//交易创建方式
    public String Attach;//商城订单支付返回参数
    public String BargainorID;//成交用户邮箱，Email地址
	public String BankID;
	public int PayGateType;
    public int EncodingCode;
    public String PayMethod;//卖家支持的支付方式
	public String SignType;//EMail, MD5加密签名
	public String Sign;//验证交易数据传输的可靠性
	public String Message;//支付网关或用户之间的附言消息


	public int TransactionType;//交易类型

    public int DataType;//数据类型
    //交付方式
    public int FeeType;
    public String GatewaySerialNumber;//通信流水号   即时到帐返回的通知ID

    public String Version;//支付宝网关版本

    public int TradeType;
    public int PostMethod;//传输方法

    public String QueryReturn;//查询的返回函数




}
