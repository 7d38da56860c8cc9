package com.dx.platform.login;

// 用户登录信息类
public class UserLoginMsg
{

	public UserLoginMsg()
	{
		// Starts as -1 (failure) until a login result sets it.
		status = -1;
	}

	public String userId; // 用户短ID
	public String sessionId; // 会话ID，生成游戏订单信息需要
	public String userName; // 用户名称

	public String passwd; // 用户密码（在XyLogin.loginedUc 回调中不可见）

	public int status; // 登录状态 （在XyLogin.loginedUc 回调中不可见） 0成功 -1失败 -2没有登录
	public String msg; // 错误信息 （在XyLogin.loginedUc 回调中不可见）

};
