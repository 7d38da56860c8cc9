/*
 * Hosts the Cocos2d-x game and lays a RelativeLayout over it for web views and screen bars,
 * bridging native game code and Android services. Login, payment, edit-box and download requests
 * arrive as public methods. Each is packed into a Message for mGameHandler, whose handleMessage
 * runs it on the main thread through sdkDelegate or a dialog class. Web view and bar methods use
 * runOnUiThread instead. onCreate must run first: it sets actInstance, sdkDelegate, the handler
 * and the overlay, cancels both daily notification alarms and reschedules them a second later.
 * Device queries return UTF-8 bytes or null.
 */
package com.dx.xtol.uc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dx.sdk.CrossSDK;
import com.dx.sdk.Payment;
import com.dx.sdk.SDKDelegate;
import com.dx.xtol.dialog.DownloadDialog;
import com.dx.xtol.dialog.EditTextDialog;
import com.dx.xtol.event.MainEventHandler;

import java.io.File;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;

public class XTOL extends Cocos2dxActivity implements Handler.Callback {
	private static final String LOG_TAG = "XtolDev";
	private static final String NOTIFY_ACTION = "com.dx.xtol.ntaction";
	/**
	 * These are the what codes for Messages sent to mGameHandler; each one maps to a single case
	 * in handleMessage.
	 */
	private static final int HANDLER_SHOW_EDITBOX_DIALOG = 1;
	private static final int HANDLER_SHOW_DOWNLOAD_DIALOG = 2;
	private static final int HANDLER_SHOW_LOGIN_VIEW = 3;
	private static final int HANDLER_SHOW_PAY_VIEW = 4;
	private static final int HANDLER_START_NOTIFY = 5;
	/**
	 * Request code of the 11:55 alarm; the 17:55 alarm uses NOTIFY_CODE + 1, which is 1123, so the
	 * two PendingIntents stay distinct.
	 */
	public static final int NOTIFY_CODE = 1122;

	static {
		// Loads the native library libgame.so when the class is initialized, before onCreate runs.
		System.loadLibrary("game");
	}

	/**
	 * Static reference to the latest XTOL instance, set in onCreate and returned by getActivity
	 * and getJavaActivity; it is null until the first onCreate.
	 */
	public static Activity actInstance;
	// Download types
	public static final int DWL_NONE = 0;
	public static final int DWL_ALL_RES = 1;
	public static final int DWL_UPDATE_APK = 2;
	public static final int DWL_INCREASE_UPDATE = 3;
	public static final int DWL_SOUND = 4;
	/**
	 * Created lazily by showToast and then reused, so each new message replaces the shown text
	 * instead of queuing another toast.
	 */
	private Toast mToast = null;
	
	/**
	 * Overlay added over the game content in onCreate; web views and the bars from fixSceenSpace
	 * become its children.
	 */
	private RelativeLayout m_MainLayout;
	private SDKDelegate sdkDelegate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "[XTOL] android platform onCreate!");
		super.onCreate(savedInstanceState);
		
		actInstance = this;
		sdkDelegate = new CrossSDK(this);
		// Handler(this) binds to the looper of the thread running onCreate, the UI thread, with
		// this activity as Callback, so posted messages reach handleMessage there.
		this.mGameHandler = new Handler(this);
		this.m_MainLayout = new RelativeLayout(actInstance);
		// FILL_PARENT on both axes makes the overlay span the whole window.
		LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		this.addContentView(this.m_MainLayout, containerLayoutParams);
		
		// Points native code at the files directory only when fileLookup.plist has been saved
		// there.
		checkFilesPath();
		
		sdkDelegate.initSDK();
		
		// Removing both alarms and re-adding them 1000 ms later through HANDLER_START_NOTIFY
		// leaves one pair scheduled however often the activity is created.
		cancelTimeNotify();
		mGameHandler.sendEmptyMessageDelayed(HANDLER_START_NOTIFY, 1000);
	}

	// KeyEvent
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bResult = true;
		// Back is consumed (true) and opens the exit confirmation instead of closing the activity;
		// every other key gets the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(0);// 退出程序
			break;
		default:
			bResult = super.onKeyUp(keyCode, event);
		}

		return bResult;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the exit confirmation for any id; the only id requested in this class is 0, from
		// onKeyUp.
		return new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否要退出游戏?")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// killProcess ends the process at once, so releaseSDK and finish
								// have to come before it.
								sdkDelegate.releaseSDK();
								XTOL.this.finish();
								android.os.Process.killProcess(android.os.Process.myPid());// 干掉进程
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						}).create();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(LOG_TAG,"[XTOL] onConfigurationChanged, keyboard : " + newConfig.keyboard);
	}

	public static Activity getActivity() {
		return actInstance;
	}

	public static Object getJavaActivity() {
		return actInstance;
	}

	WebView m_webView;

	public void showWebView(final int x, final int y, final int width,
			final int height) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A new WebView is made on each call and replaces m_webView, so updateURL and
				// removeWebView act only on the latest one.
				m_webView = new WebView(actInstance);
				// The view is added before its params are read because addView assigns the
				// RelativeLayout defaults the cast relies on; before that, getLayoutParams returns
				// null.
				m_MainLayout.addView(m_webView);
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) m_webView
						.getLayoutParams();

				// Margins put the view's top-left corner at (x, y) in pixels inside the overlay,
				// and width and height size it in pixels.
				linearParams.leftMargin = x;
				linearParams.topMargin = y;
				linearParams.width = width;
				linearParams.height = height;
				m_webView.setLayoutParams(linearParams); // 使设置好的布局参数应用到控件

				//关闭缓存
				m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				m_webView.getSettings().setAppCacheEnabled(false);

				m_webView.setWebViewClient(new WebViewClient() {
					// Returning false keeps every link inside this WebView instead of handing it
					// to another app.
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						return false;
					}
				});
			}
		});
	}

	public void updateURL(final String url) {
		// Queued through runOnUiThread like showWebView, so when both are called in order from one
		// thread, this runs after the view exists.
		runOnUiThread(new Runnable() {
			public void run() {

				m_webView.loadUrl(url);
			}

		});

	}
	
	public void removeWebView(){
		runOnUiThread(new Runnable() {
			public void run() {
				
				// The view is detached from the layout before destroy, so a destroyed view is
				// never left in the hierarchy.
				m_MainLayout.removeView(m_webView);
				m_webView.destroy();
			}
		});
	}
	
	public void showLoginView() {
		// Posting the request instead of calling accountLogin directly moves the SDK call onto the
		// handler's UI thread, whatever thread calls this.
		Message msg = new Message();
        msg.what = HANDLER_SHOW_LOGIN_VIEW;
        mGameHandler.sendMessage(msg);
	}
	
	public void showPayView(String userId, int amount) {
		Message msg = new Message();
        msg.what = HANDLER_SHOW_PAY_VIEW;
        // Payment carries userId and amount to handleMessage, which unpacks them for recharge.
        msg.obj = new Payment(userId, amount);
        mGameHandler.sendMessage(msg);
	}
	
	/**
	 * Overrides the Cocos2d-x method so edit boxes go through this activity's handler and open
	 * EditTextDialog.
	 */
	@Override
    public void showEditTextDialog(final String pTitle, final String pContent, final int pInputMode,
        final int pInputFlag, final int pReturnType, final int pMaxLength) {
        Message msg = new Message();
        msg.what = HANDLER_SHOW_EDITBOX_DIALOG;
        msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
        this.mGameHandler.sendMessage(msg);
    }
	
	public void showDownloadView(String url, String name, int dType){
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DOWNLOAD_DIALOG;
		// url and name travel as one string joined by '|', so url "a" and name "b" become "a|b";
		// dType rides in arg1.
		msg.obj = url + "|" + name;
		msg.arg1 = dType;
        this.mGameHandler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the UI thread; a code that matches no case is ignored.
		switch (msg.what) {
		case HANDLER_SHOW_EDITBOX_DIALOG:
            showEditTextDialog((Cocos2dxHandler.EditBoxMessage) msg.obj);
            break;
		case HANDLER_SHOW_DOWNLOAD_DIALOG:
			new DownloadDialog(XTOL.this, (String)msg.obj, msg.arg1).show();
			break;
		case HANDLER_SHOW_LOGIN_VIEW:
			System.out.println("sdkDelegate.accountLogin");
			sdkDelegate.accountLogin();
			break;
		case HANDLER_SHOW_PAY_VIEW:
			Payment payment = (Payment) msg.obj;
			sdkDelegate.recharge(payment.getUserId(), payment.getAmount());
			break;
		case HANDLER_START_NOTIFY:
			startTimeNotify();
			break;
		}
		// Returning false lets Handler.handleMessage run afterwards, which does nothing for the
		// plain Handler made in onCreate.
		return false;
	}
	
	public void showToast(String content){
		if(mToast == null){
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(content);
		mToast.show();
	}
	
	public void showEditTextDialog(Cocos2dxHandler.EditBoxMessage eBoxMsg) {
		new EditTextDialog(this, eBoxMsg.title, eBoxMsg.content, eBoxMsg.inputMode, eBoxMsg.inputFlag, eBoxMsg.returnType, eBoxMsg.maxLength).show();
	}
	
	Handler mGameHandler;
	
	public void checkFilesPath(){
		// list() returns null when the directory cannot be read, hence the null check before the
		// loop.
		File file = this.getContext().getFilesDir();
		String[] fileList = file.list();
		if(fileList!=null && fileList.length > 0){
			for ( int i=0; i<fileList.length; i++ )
			{
				// Only the presence of fileLookup.plist is tested; the first match sends the
				// directory path to native code and stops the scan.
				if(fileList[i].equals("fileLookup.plist")){
					MainEventHandler.NotifyUpdateFilePath(file.getPath());
					break;
				}
			}
		}
	}
	
	public void fixSceenSpace(final int x, final int y, final int width, final int height){
		runOnUiThread(new Runnable() {
			public void run() {
				// x, y and width are only logged; only height affects the bars.
				int screenWidht = XTOL.this.getResources().getDisplayMetrics().widthPixels;
				int screenHeight = XTOL.this.getResources().getDisplayMetrics().heightPixels;
				Log.d(LOG_TAG, "[XTOL] fixSceenSpace x:" + x + ", y:" + y + ", width:" + width + ", height:" + height + ", screenWidht:" + screenWidht + ", screenHeight:" + screenHeight);
				// Half the unused height goes to each bar. A 1280 px screen with height 960 gives
				// fixH 160, one 160 px bar at top and bottom. A height at or above the screen
				// height adds no bars, and an odd remainder is dropped.
				int fixH = (screenHeight - height)/2;
				if(fixH > 0){
					ImageView top = new ImageView(XTOL.this);
			        // The bar is added before getLayoutParams for the same reason as in
			        // showWebView, so the cast to RelativeLayout.LayoutParams holds.
			        XTOL.this.m_MainLayout.addView(top);
			        top.setImageResource(R.drawable.space);
					RelativeLayout.LayoutParams topPra = (RelativeLayout.LayoutParams)top.getLayoutParams();
					topPra.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					topPra.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					topPra.width = RelativeLayout.LayoutParams.FILL_PARENT;
					topPra.height = fixH;
					top.setLayoutParams(topPra);
					// FIT_XY stretches the space drawable to the bar's size, and turning off focus
					// keeps the bars out of key navigation.
					top.setScaleType(ImageView.ScaleType.FIT_XY);
					top.setFocusable(false);
					
					ImageView buttom = new ImageView(XTOL.this);
					XTOL.this.m_MainLayout.addView(buttom);
			        buttom.setImageResource(R.drawable.space);
					RelativeLayout.LayoutParams btmPra = (RelativeLayout.LayoutParams)buttom.getLayoutParams();
					btmPra.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					btmPra.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					btmPra.width = RelativeLayout.LayoutParams.FILL_PARENT;
					btmPra.height = fixH;
					buttom.setLayoutParams(btmPra);
					buttom.setScaleType(ImageView.ScaleType.FIT_XY);
					buttom.setFocusable(false);
				}
			}
		});
	}
	
	public void startTimeNotify(){
		// 设定每天重复的闹钟，到时发送通知广播
        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);  
        Intent intent = new Intent(NOTIFY_ACTION);  
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for NOTIFY_CODE, so calling this again
        // replaces that alarm instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(this, NOTIFY_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // curTime is read once so both alarms are computed from the same instant.
        long curTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(curTime);
        // Moves the alarm to the next day once 11:55 has passed today.
        if(cal.get(Calendar.HOUR_OF_DAY) > 11 || (cal.get(Calendar.HOUR_OF_DAY) == 11 && cal.get(Calendar.MINUTE) >= 55)){
        	// Incrementing DAY_OF_YEAR relies on Calendar being lenient by default: day 366 of a
        	// 365-day year rolls into the first day of the next year.
        	int day = cal.get(Calendar.DAY_OF_YEAR);
        	day ++;
        	cal.set(Calendar.DAY_OF_YEAR, day);
        }
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 55);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // RTC_WAKEUP uses wall-clock time and wakes the device; INTERVAL_DAY repeats the broadcast
        // every 24 hours after the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        
        
        // Resets every field to the current time before computing the 17:55 alarm, which has its own
        // pending intent so that it does not replace the first.
        cal.setTimeInMillis(curTime);
        // Example: at 14:00 the first check moved that alarm to tomorrow at 11:55, while this
        // check fails, so the second alarm fires today at 17:55.
        if(cal.get(Calendar.HOUR_OF_DAY) > 17 || (cal.get(Calendar.HOUR_OF_DAY) == 17 && cal.get(Calendar.MINUTE) >= 55)){
        	int day = cal.get(Calendar.DAY_OF_YEAR);
        	day ++;
        	cal.set(Calendar.DAY_OF_YEAR, day);
        }
        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 55);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        pi = PendingIntent.getBroadcast(this, NOTIFY_CODE + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}
	
	public void cancelTimeNotify(){
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);  
		Intent intent = new Intent(NOTIFY_ACTION);  
		// Same action and request codes as in startTimeNotify, so these PendingIntents match the ones
		// the two alarms were set with.
		PendingIntent sender = PendingIntent.getBroadcast(this, NOTIFY_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
		// FLAG_CANCEL_CURRENT discards any existing PendingIntent with this code before making the
		// one handed to am.cancel.
		am.cancel(sender);
		am.cancel(PendingIntent.getBroadcast(this, NOTIFY_CODE + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	/**
	 * Returns the device ID as UTF-8 bytes, or null when it is null or empty; an encoding
	 * exception is printed and also leaves null.
	 */
	public byte[] getPhoneIMEI(){
		byte[] data = null;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		
		if (imei!=null && imei.length() > 0) {
			
			try {
				data = imei.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	public byte[] getPhoneNumber(){
		byte[] data = null;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		// Only null is excluded, so an empty line number comes back as a zero-length array rather
		// than null.
		if (phoneNumber!=null) {
			
			try {
				data = phoneNumber.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	
	public byte[] getPhoneModel(){
		byte[] data = null;
		
		try {
			// BRAND and MODEL are joined by '-'; only an encoding exception would leave the result
			// null.
			String info = Build.BRAND + "-" + Build.MODEL;
			data = info.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	public byte[] getPhoneMac(){
		byte[] data = null;
		WifiManager wifiMgr = (WifiManager) this.getSystemService(WIFI_SERVICE); 
		// A missing WifiManager, connection info or MAC address all lead to a null result.
		WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		String macAddress = null;
		if (null != info) {
			macAddress = info.getMacAddress();
		}
		if (macAddress!=null) {
			try {
				data = macAddress.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	public byte[] getPhoneIP(){
		byte[] data = null;
		WifiManager wifiMgr = (WifiManager) this.getSystemService(WIFI_SERVICE); 
		WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		// 0 stands for no address here, so a missing connection or unset IP returns null.
		int ip = 0;
		if (null != info) {
			ip = info.getIpAddress();
		}
		String ipAdress = null;
		if (0 != ip) {
			ipAdress = (ip & 0xFF) + "." +
		               ((ip >> 8 ) & 0xFF) + "." +
		               ((ip >> 16 ) & 0xFF) + "." +
		               ( ip >> 24 & 0xFF);
		}
		if (ipAdress != null) {
			try {
				data = ipAdress.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	/**
	 * The lifecycle overrides here only log and delegate to Cocos2dxActivity.
	 */
	@Override
	protected void onStart() {
		System.out.println("GameActivity----------onStart---------");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		System.out.println("GameActivity ----------onRestart---------");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("GameActivity ----------onResume---------");
		super.onResume();
	}

	@Override
	protected void onPause() {
		System.out.println("GameActivity ----------onPause---------");
		super.onPause();
		System.out.println("GameActivity ----------onPause---------end");
		
	}

	@Override
	protected void onStop() {
		System.out.println("GameActivity ----------onStop---------");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		System.out.println("GameActivity ----------onDestroy---------");
		try {
			// releaseSDK runs before super.onDestroy, and any exception from either is caught and
			// dropped.
			sdkDelegate.releaseSDK();
			super.onDestroy();
		} catch (Exception e) {

		}

	}

}
