/*
 * Adapts the UCGameSDK platform to the SDKDelegate interface, turning the game's init, login,
 * recharge and release requests into UCGameSDK calls made against the main activity. Init has to
 * finish before login or pay can work: it checks the network, registers a logout listener, then
 * initializes the SDK, and on success it creates and shows the float button. Status codes in the
 * callbacks choose what happens next: -10 (not initialized) leads back to ucSdkInit, and login and
 * pay successes are passed on to MainEventHandler. UI work is posted with runOnUiThread, and the
 * float button is tied to XTOL.getActivity() rather than mainActivity.
 */
package com.dx.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.dx.xtol.event.MainEventHandler;
import com.dx.xtol.uc.APNUtil;
import com.dx.xtol.uc.XTOL;

import org.json.JSONObject;

public class CrossSDK implements SDKDelegate {
	
	/**
	 * Used for dialogs, the SDK context and UI-thread posting; set once in the constructor.
	 */
	private final Activity mainActivity;
	
	/**
	 * Shared pay-result handler that the listener in ucSdkPay calls first. Code -10 re-runs init
	 * through dispalyGameLoginUI, 0 only logs the order details, and -500 only logs.
	 */
	private UCCallbackListener<OrderInfo> payResultListener = new UCCallbackListener<OrderInfo>() {
		// statudcode: 0 支付成功, -10 未初始化, -500 支付退出
		@Override
		public void callback(int statudcode, OrderInfo orderInfo){
			
			// 订单信息
			if (statudcode == -10) {//没有初始化
				System.out.println("Not init");
				dispalyGameLoginUI();
			}
			if (statudcode == 0) {//支付成功
				System.out.println("pay success");
				// orderInfo is read only when present, so a success callback with no order does
				// not throw.
				if (orderInfo != null) {
					String ordereId = orderInfo.getOrderId();//订单号
					float orderAmount = orderInfo.getOrderAmount();//金额
					int payWay = orderInfo.getPayWay();//支付方式
					String payWayName = orderInfo.getPayWayName();
					System.out.print(ordereId + "," + orderAmount + "," + payWay + "," + payWayName);
				}

			}
			if (statudcode == -500) {// 支付退出
				System.out.println("pay exit");
			}
		}
	};
	
	public CrossSDK(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void initSDK() {
		ucSdkInit();
	}

	@Override
	public void releaseSDK() {
		// The float-button teardown is posted to the UI thread, so it runs after this method
		// returns and after exitSDK has been called.
		ucSdkExit();
		ucSdkDestoryFloatButton();
	}

	@Override
	public void recharge(String userId, int amount) {
		ucSdkPay(userId, amount);
	}

	@Override
	public void accountLogin() {
		ucSdkLogin();
	}
	
	private void ucSdkInit() {
		System.out.println("ucSdkInit......");
		
		// The dialog cannot be cancelled, so the user is held until the init callback dismisses it
		// or the network check fails below.
		final ProgressDialog dialog = ProgressDialog.show(mainActivity, "", "正在初始化", true);
		dialog.setCancelable(false);
		// With no network, no SDK call is made at all. The alert lets the user open settings or
		// quit, but init does not run again on its own afterwards.
		if (checkNetwork() == false) {
			dialog.dismiss();
			return ;
		}

		try {
			// The logout listener is registered again on every init. Code -10 re-runs init, -11
			// and 0 open login, and -2 logs out.
			UCGameSDK.defaultSDK().setLogoutNotifyListener(
					new UCCallbackListener<String>() {
						@Override
						public void callback(int statuscode, String msg) {
							String s = "游戏接收到用户退出通知。" + msg + statuscode;
							Log.e("UCGameSDK", s);							
							if (statuscode == -10) {
								ucSdkInit();
							}
							if (statuscode == -11) {
								ucSdkLogin();
							}
							if (statuscode == 0) {
								ucSdkLogin();
							}
							if (statuscode == -2) {
								ucSdkLogout();
							}
						}

					});
		} catch (UCCallbackListenerNullException e1) {}

		// These ids are fixed here, and the server id must match the one set in ucSdkPay.
		try {
			GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(27561);
			gpi.setGameId(536585);
			gpi.setServerId(2586);
			gpi.setFeatureSwitch(new FeatureSwitch(true, true));
			UCGameSDK.defaultSDK().setOrientation(
					UCOrientation.PORTRAIT);
			UCGameSDK.defaultSDK().setLoginUISwitch(
					UCLoginFaceType.USE_WIDGET);
			UCGameSDK.defaultSDK().initSDK(
					mainActivity.getApplicationContext(),
					UCLogLevel.ERROR, false, gpi,
					new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							// The dialog is dismissed for every code, so a -100 retry shows a
							// fresh dialog of its own.
							dialog.dismiss();
							Log.e("UCGameSDK",
									"UCGameSDK初始化接口返回数据 msg:" + msg + ",code:"
											+ code+ ",debug:false\n");
							switch (code) {
							// Each -100 starts a full new init pass, including the network check
							// and the dialog.
							case -100:
								// 初始化失败，重新初始化
								ucSdkInit();
								break;
							case 0:
								ucSdkCreateFloatButton(); //创建悬浮按钮
								ucSdkShowFloatButton(); //显示悬浮按钮
								break;
							default:
								break;
							}
						}
					});

		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("ucSdkInit end......");
	}

	/**
	 * Returns at once. If there is no network it shows a non-blocking alert and returns false, and
	 * the alert's buttons act later.
	 */
	public boolean checkNetwork() {
		System.out.println("checkNetwork");
		boolean isNetworkAvailable = true;		
		if (!APNUtil.isNetworkAvailable(mainActivity)) {
			AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
			ab.setMessage("网络未连接,请设置网络");
			ab.setPositiveButton("设置",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Opens the system settings screen with request code 0.
							Intent intent = new Intent(
									android.provider.Settings.ACTION_SETTINGS);
							mainActivity
									.startActivityForResult(
											intent, 0);
						}
					});
			ab.setNegativeButton("退出",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {							
							// Ends the whole process, not just the activity.
							System.exit(0);
						}
					});
			ab.show();
			isNetworkAvailable = false;
		}
		return isNetworkAvailable;
	}
	
	private void ucSdkLogin() {
		System.out.println("ucSdkLogin......");
		// Login is posted to the UI thread, so this method logs its end before the login UI
		// appears.
		mainActivity.runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				// 是否使用游戏自己的账号验证
				boolean gameAccountEnable = false;
				try {
					// 游戏账号标签名
					String gameAccountTitle = "神仙途";
					UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							Log.e("UCGameSDK", "UCGameSdk登录接口返回数据:code=" + code + ",msg=" + msg);
							// On code 0 the SDK session id is forwarded with empty first two
							// arguments, and -10 re-runs init.
							if (code == 0) {
								MainEventHandler.NotifyLoginSuccess("", "", UCGameSDK.defaultSDK().getSid());
							}
							if (code == -10) {
								ucSdkInit();
							}
						}
					};
					if (gameAccountEnable) {
						IGameUserLogin gameUserLoginHook = new IGameUserLogin() {
							@Override
							public GameUserLoginResult process(String userName, String passWord) {
								GameUserLoginResult galr = new GameUserLoginResult();
								String sid = verifyGameUser(userName, passWord);
								// A non-empty sid gives login result 0 with that sid. Anything
								// else gives result -201 and an empty sid.
								if (sid != null && sid != "" && sid.length() > 0) {
									galr.setLoginResult(0);
									galr.setSid(sid);
								} else {
									galr.setLoginResult(-201);
									galr.setSid("");
								}
								return galr;
							}
						};
						UCGameSDK.defaultSDK().login(mainActivity, loginCallbackListener, gameUserLoginHook, gameAccountTitle);
					} else{
						UCGameSDK.defaultSDK().login(mainActivity, loginCallbackListener);
					}
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("ucSdkLogin end......");
	}

	private String verifyGameUser(String username, String password){
		System.out.println("verifyGameUser");
		String sid = "";
		if (username.equals(password)) {
			sid = "0c3b8357-2b24-4b2f-97d9-c14ff687bd6d113550";
		}
		return sid;
	}
	
	private void ucSdkExit() {
		System.out.println("ucSdkExit");
		UCGameSDK.defaultSDK().exitSDK();
	}
	
	private void ucSdkLogout() {
		System.out.println("ucSdkLogout");
		// A null-listener exception from logout is ignored, so nothing reports the failure.
		try {
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {}
	}
	
	private void ucSdkCreateFloatButton() {
		System.out.println("ucSdkCreateFloatButton");
		// XTOL.getActivity() must return a live activity when the init success callback fires,
		// because both the posting and the SDK call use it.
		XTOL.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					UCGameSDK.defaultSDK().createFloatButton(XTOL.getActivity(), new UCCallbackListener<String>() {
				        @Override 
				        public void callback(int statuscode, String data) {
				            Log.d("SelectServerActivity`floatButton Callback","statusCode == " + statuscode + "  data == " + data);
				        }
				    });
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void ucSdkShowFloatButton() {
		System.out.println("ucSdkShowFloatButton");
		XTOL.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					UCGameSDK.defaultSDK().showFloatButton(XTOL.getActivity(), 100.0, 50.0, true);
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void ucSdkDestoryFloatButton() {
		System.out.println("ucSdkDestoryFloatButton");
		XTOL.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				UCGameSDK.defaultSDK().destoryFloatButton(XTOL.getActivity());
			}
		});
	}
	
	//充值
	private void ucSdkPay(String userId, int amount) {
		System.out.println("ucSdkPay");
		// userId fills both the custom info and the role id, and the server id matches the one
		// used in init.
		PaymentInfo pInfo = new PaymentInfo();
		// cp自定义内容
		pInfo.setCustomInfo(userId);
		// 游戏内部的服务器ID
		pInfo.setServerId(2586);
		// 游戏内部的角色编号
		pInfo.setRoleId(userId);
		// 服务器回调地址
		pInfo.setNotifyUrl("");
		// 设置金额
		pInfo.setAmount(amount);
		// The shared handler runs first for every code, and only code 0 then notifies
		// MainEventHandler with the captured userId and amount. For example, a successful pay of 6
		// logs the order and then reports (userId, 6).
		UCCallbackListener<OrderInfo> payListener = new UCCallbackListener<OrderInfo>() {
			@Override
			public void callback(int statudcode, OrderInfo orderInfo) {
				payResultListener.callback(statudcode, orderInfo);
				if (statudcode == 0) {
					MainEventHandler.NotifyPaySuccess(userId, amount);
				}
			}
		};
		// If the SDK rejects the listener, the exception is swallowed and no pay result is ever
		// reported.
		try {
			UCGameSDK.defaultSDK().pay(
					mainActivity.getApplicationContext(), pInfo, payListener);
		} catch (UCCallbackListenerNullException e) {}
	}
	
	/**
	 * 通知SDK用户进入游戏分区功能
	 */
	private void ucSdkNotifyZone(String zoneName, int userLevel, String userName) {
		// Zone names and user names must not be null. The notify call is skipped when either is
		// empty or the level is negative, so level 0 passes and -1 does not. The level is sent as
		// a string.
		System.out.println("ucSdkNotifyZone");
		// 分区名称、角色等级、角色名字都有值时才通知
		if (zoneName.length() > 0 && userLevel > -1 && userName.length() > 0) {
			// 第一个参数为分区名字，第二个为角色的等级，第三个为角色的名字
			UCGameSDK.defaultSDK().notifyZone(zoneName, userLevel + "", userName);	
			Log.e("UCGameSDK","通知SDK用户进入游戏分区功能调用成功");
		}
	}
	/**
	 * 提交用户数据
	 */
	private void ucSdkSubmitExtendData(final String roleId,final String roleName,final int zoneId,final String zoneName){
		System.out.println("ucSdkSubmitExtendData");
		// The JSON is built on the calling thread and submitted on the UI thread. A put failure is
		// swallowed, and then nothing is submitted.
		try {
			final JSONObject jsonExData = new JSONObject();
			// 角色id
			jsonExData.put("roleId", roleId);
			// 角色名称
			jsonExData.put("roleName", roleName);
			// The zone id and zone name are stored under the keys "serverId" and "serverName".
			jsonExData.put("serverId", zoneId);// 角色所在的区Id
			jsonExData.put("serverName", zoneName);// 角色所在的区名称
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UCGameSDK.defaultSDK().submitExtendData(
							"createGameRole", jsonExData);
					Log.e("UCGameSDK","通知SDK用户进入游戏分区功能调用成功");
				}
			});
		}catch(Exception e){}
	}
	/**
	 * 重新初始化SDK
	 */
	private void dispalyGameLoginUI(){
		System.out.println("dispalyGameLoginUI");
		// Despite its name, this only re-runs init on the UI thread.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ucSdkInit();
			}
		});
	}
	
	/**
	 * Logs the player data, then sends the zone notification before the extended-data submission.
	 */
	private void sendUserMsgToUC(String playerId,String playerName,int grade,int zoneId,String zoneName){
		System.out.println("userId=" + playerId + ",userName=" + playerName 
				+ ",userLevel=" + grade +",serverId"+ zoneId + ",serverName=" + zoneName);
		// 通知分区信息
		ucSdkNotifyZone(zoneName, grade, playerName);
		// 提交用户信息操作
		ucSdkSubmitExtendData(playerId, playerName, zoneId, zoneName);
	}
	
	/**
	 * Confirming runs ucSdkExit and then finishes the activity, without destroying the float
	 * button as releaseSDK does. Cancelling only closes the dialog.
	 */
	public void onBackPressed() {
		System.out.println("onBackPressed");
		AlertDialog dialog = new AlertDialog.Builder(mainActivity)
				.setTitle("信息提示")
				.setMessage("您确定要退出游戏及UCSDK吗?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {								
								ucSdkExit();
								mainActivity.finish();
							}
						}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
								// 不需做任何处理
							}
						}).create();
		dialog.show();
	}
}
