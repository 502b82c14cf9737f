/*
 * Integer codes shared across screens as handler message codes, activity request and result codes,
 * chat message types and page identifiers. Most groups sit in their own numeric range, so a code
 * shows which area it belongs to. Codes compared in the same switch must stay distinct. The
 * account screen, for example, opens recharge screens with RECHARGE and refreshes when
 * RECHARGE_SUCCESS comes back as the result code.
 */
package com.mellatra;

public class Define {

	//页面跳转
	  public static final int MSG_RESULT_JUMP=1201;  
	  /**
	   * Result codes 1201 to 1204 share the 12xx block, apart from MSG_NOTICE at 2201.
	   */
	  public static final int MSG_RESULT_NOTICE=1202;   
	  public static final int MSG_RESULT_NOT_NOTICE=1203;           
	  public static final int MSG_RESULT_SHOW_USERINFO=1204;
	  public static final int MSG_NOTICE=2201;

	  
	/**
	 * The five handler values are the powers of two 1, 2, 4, 8 and 16, so they can be OR-ed into
	 * one long mask and each tested as its own bit.
	 */
	public static final long HANDLER_BASE = 16L; // 基本响应
	public static final long HANDLER_HOME = 1L; // 主页响应
	public static final long HANDLER_TASK = 2L; // 任务响应
	public static final long HANDLER_FRIEND = 4L; // 好友响应
	public static final long HANDLER_MESSAGE = 8L; // 消息响应

	// 照相 request 1
	public static final int CAMERA_REQUEST_CODE = 4001; // 照相请求代码
	/**
	 * Request codes 4000 to 4011 go to startActivityForResult and must differ from one another so
	 * onActivityResult can tell which screen replied.
	 */
	public static final int IMAGE_REQUEST_CODE = 4000; // 图片请求代码
	public static final int RESULT_REQUEST_CODE = 4002; // 结果请求代码
	public static final int RESULT_REGION_DATA = 4003; // 结果请求代码
	public static final int RESULT_LOGON = 4004; // 结果请求代码
	public static final int RESULT_POST_DIALOG = 4005; // 结果请求代码
	public static final int RESULT_DATA = 4006; // 其它数据请求代码
	public static final int RESULT_LAWYER_DATA = 4011; // 其它数据请求代码
	public static final int SelColumn = 4007; // 结果请求代码
	public static final int SelParent = 4008; // 结果请求代码
	public static final int SelFile= 4009; // 结果请求代码
	public static final int SelImage= 4010; // 结果请求代码

	// 日志管理 request 2
	public static final int WRITE_LOG = 7002;

	// 消息交流 request 3
	public static final int MSG_TYPE_TEXT=10;//文本消息
	/**
	 * Content message types use 10 to 13 and the tip type uses 20, well apart from the friend
	 * types at 1100 and above.
	 */
	public static final int MSG_TYPE_IMAGE=11;//图像消息
	public static final int MSG_TYPE_VOICE=12;//语音消息
	public static final int MSG_TYPE_FILE=13;//文件消息
	public static final int MSG_TYPE_TIP=20;//提示消息
	
	public static final int MSG_TYPE_FRIEND_MSG=1100;//好友消息
	public static final int MSG_TYPE_FRIEND_ADD=1101;//添加好友
	public static final int MSG_TYPE_FRIEND_ADD_VALID=1102;//添加好友正确返回
	public static final int MSG_TYPE_FRIEND_ADD_NOTVALID=1103;//添加好友拒绝返回
	
	public static final int NOTICE_NEW_MESSAGE = 5101;
	public static final int NOTICE_MESSAGE_READ = 5102;
	// 页面内容管理 request 4
	public static final int PAGE_INDEX = 10301; // 主页
	public static final int PAGE_SETTING = 10303; // 设置页面
	public static final int PAGE_ABOUT = 10302; // 关于页面
	public static final int PAGE_MESSAGE_LIST = 10304; // 消息列表
	public static final int PAGE_CHAT_MAIN = 10305; // 进入咨询
	public static final int PAGE_CHAT_DETAILS = 10307; // 进入咨询
	public static final int PAGE_CHAT_SESSION = 10308; // 进入咨询
	public static final int PAGE_FRIEND_NEW = 10306; // 进入好友界面
	/**
	 * Equals PAGE_FRIEND_NEW (10306), so these two cannot be separate case labels in one switch.
	 */
	public static final int PAGE_TASK_DETAILS = PAGE_FRIEND_NEW; // 进入任务界面

	// 任务管理 request 5
	public static final int TASK_GET_NEW = 3001; // 获取最新任务
	/**
	 * The task codes span 3001 to 3007 but are not declared in numeric order; 3006 and 3007 come
	 * after 3005.
	 */
	public static final int TASK_SHOW = 3002; // 显示任务
	public static final int TASK_RELOAD = 3003; // 重载数据
	public static final int TASK_RELOAD_LOCAL = 3006; // 重载本地数据
	public static final int TASK_CALLING = 3004; // 改为接听中
	public static final int TASK_CALLEND = 3005; // 改为接听完毕
	public static final int TASK_ACCEPTED = 3007; // 改为已接受
	// 转向指定界面
	public static final int GO_HOME = 5000;// 程序启动页切入后切入至主页面
	public static final int GO_GUIDE = 5001;// 程序启动页切入后切入至引导页面
	public static final int GO_LOGON = 5002;// 再次登陆
	public static final int HOME_READY = 9005;
	
	// 功能消息
	public static final int METHOD_RELOAD_USERINFO = 2007; // 重载用户资料
	public static final int MSG_LOGON_SUCCESS = 1008;
	
	// 事件通知
	public static final int MSG_LIVEUPDATE = 1009;







	// 切换界面 Method 2001～2999
	public static final int METHOD_SWITCH_FRAGMENT = 2001; // 主页面切换Fragment
	/**
	 * METHOD_RELOAD_USERINFO (2007) also lies in this 2001 to 2999 range, between
	 * METHOD_RESUME_MENU_PLACE and METHOD_ADD.
	 */
	public static final int METHOD_INITED_DATA = 2002;
	public static final int METHOD_OPEN_URL = 2004;
	public static final int METHOD_FINISH = 2005;
	public static final int METHOD_RESUME_MENU_PLACE = 2006;
	public static final int METHOD_ADD = 2008;
	public static final int METHOD_EDIT = 2009;

	public static final int MSG_LOGON = 1005;
	public static final int MSG_LOGOFF = 1006;
	public static final int MSG_LOGOUT = 1007;
	public static final int RECHARGE_SUCCESS = 10901;
	/**
	 * BalanceActivity passes RECHARGE as the request code when it opens either recharge screen,
	 * and it treats a result code of RECHARGE_SUCCESS as the signal to fetch the balance again.
	 */
	public static final int RECHARGE = 10900;
	public static final int PAY = 10920;
	
	
	public static final int PAY_SUCCESS = 10921;
	public static final int DATA_CHANGE = 10701;
	/**
	 * BalanceActivity sets this as its result code when the shown balance changes, and again when
	 * it is destroyed.
	 */
	public static final int USERINFO_CHANGE = 10801;
	
	public static final int CHAT_OPEN_DIALOG = 10601;
	public static final int CHAT_DATA_CHANGE = 10602;
}
