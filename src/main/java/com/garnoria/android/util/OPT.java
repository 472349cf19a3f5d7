package com.garnoria.android.util;

/**
 * request operation codes
 */
public class OPT {
	// 操作类
	public static final int LOGIN = 100;// 登录
	/**
	 * Each code names one request kind and must stay unique. Codes run in two blocks, 100-124 and
	 * 200-227.
	 */
	public static final int LOGOUT = 101;// 登出
	public static final int REGISTER = 102;// 注册
	public static final int BINDER = 103; // 第三方账号绑定
	public static final int GET_NEAR = 105;// 获取附近的人
	public static final int GET_FRIENDS = 106; // 获取好友
	public static final int GET_IMG = 107; // 获取图片
	public static final int ALTER_PASSWORD = 108;// 修改密码
	public static final int GET_BLACK_LIST = 109; // 获取黑名单列表
	public static final int DELETE_BLACK = 110;// 删除拉黑
	public static final int SEARCH_FRIEND = 111;// 搜索好友
	public static final int GET_LRC_NAME = 112; // 获取对方的听听歌曲
	public static final int GET_RCODE = 113; // 获取邀请码
	public static final int FORGET_PASSWORD = 114; // 忘记密码
	public static final int FEEDBACK = 115; // 意见反馈
	public static final int UPLOAD_USER_LOGO = 116; // 设置头像
	public static final int GET_IWANTHEAR_LIST = 117; // 用户听听列表
	public static final int UPDATE_LL = 118; // 用户更新位置
	public static final int ADDFRIEND = 119; // 申请加好友
	/**
	 * Lower-case name, but still an int code in the 1xx block.
	 */
	public final static int receive_add_friend = 120; // 收到加好友申请
	public static final int DELETE_BIND = 121;// 删除绑定
	public static final int UPDATE_USER_INFO = 122;// 用户更新个人信息
	public static final int ADD_TO_BLACK_LIST = 123; // 加入黑名单
	public static final int DELETE_IWANT_SONG = 124; // 删除听听
	
	
	
	/**
	 * 104 is declared here, apart from its neighbours 103 and 105.
	 */
	public static final int PUBLISH = 104;// 发布求歌
	
	/**
	 * CALLBACK opens the 2xx block at 200.
	 */
	public static final int CALLBACK = 200;// 回调
	
	public static final int UPLOAD_HEAD_IMG = 201;// 上传头像
	
	public static final int UPLOAD_BACKGROUND_IMG = 202;// 上传背景
	
	public static final int GET_IWANTSONG = 203;// 获取听听
	
	public static final int GET_USERINFO = 204;// 获取用户信息
	
	public static final int GET_VOICE = 205;// 获取聊天语音的歌曲名,歌手名和url
	
	public static final int DEL_FRIEND = 206;// 删除好友
	
	public static final int GET_VERSION = 207;// 获取新的版本
	
	public static final int GET_CITY = 208;// 获取全国城市列表
	
	public static final int GET_LRC_CONTENT = 209;// 获取歌词
	
	/**
	 * A separate code from REGISTER (102), though both carry the same description.
	 */
	public static final int REGISTER_ONCE = 210;// 注册
	
	public static final int GET_SHARE_PARAM = 211;// 获取分享参数
	
	public static final int BIND_MOBILE = 212;// 绑定手机
	
	public static final int SUGGEST_FRIENDS = 213;// 推荐好友
	
	public static final int SEARCH_USER = 214;// 查找用户
	
	public static final int GET_DEFAULT_PIC = 215;// 获取默认头像
	
	public static final int UPLOAD_CONTACT = 216;// 上传本地联系人
	
	public static final int GET_SHOW_PHOTOS = 217;// 获取照片列表
	
	public static final int UPLOAD_SHOW_PHOTOS = 218;// 上传照片列表
	
	public static final int DEL_SHOW_PHOTOS = 219;// 删除照片
	
	public static final int GET_SHOW_TAGS = 220;// 获取标签列表
	
	public static final int UPLOAD_SHOW_TAGS = 221;// 上传标签列表
	
	public static final int DEL_SHOW_TAGS = 222;// 删除标签列表
	
	public static final int GET_SHOW_INFO = 223;// 获取所有秀界面信息
	
	public static final int RECORD_SING = 224;// 录歌
	
	public static final int GET_COLLECT_SONG = 225;// 获取歌曲信息
	
	public static final int UPLOAD_COLLECT_SONG = 226;// 上传歌曲信息
	
	/**
	 * The next free codes are 228 in the 2xx block and 125 in the 1xx block.
	 */
	public static final int DEL_COLLECT_SONG = 227;// 删除歌曲
	
	
}
