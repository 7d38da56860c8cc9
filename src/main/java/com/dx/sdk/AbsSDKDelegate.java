package com.dx.sdk;

import android.app.Activity;

/**
 * Base Activity for SDK delegates. Subclasses supply the SDKDelegate methods.
 */
public abstract class AbsSDKDelegate extends Activity implements SDKDelegate
{
	/**
	 * 本地代码在接收到渠道返回的用户信息时 ，
	 * 应该调用本方法 ，将数据传递给渠道的 游戏主程序
	 * 
	 * @param userId
	 *            用户ID，服务器端唯一ID
	 * @param userName
	 *            用户名字，方便游戏显示
	 * @param userLevel
	 *            用户等级，-1表示没有等级信息
	 * @param serverId
	 *            服务器ID，数字代号
	 * @param serverName
	 *            文字形式的服务器名字
	 */
	private void sendUserMsgToUC(String userId, String userName, int userLevel, int serverId, String serverName)
	{

	}
}
