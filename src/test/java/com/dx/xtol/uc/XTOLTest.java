/*
 * Checks XTOL's behaviour as an activity under Robolectric, reading results back from the UC SDK,
 * the game's event handler and Android shadows. The areas covered are start-up, SDK release,
 * back-key exit, login and payment hand-off, the web view, the edit box, toasts, screen bars,
 * daily reminders, device info and the files path. Before each test, reset clears the handler's
 * recorded values and returns the SDK to uninitialised, no float button and unpaid, since both
 * keep their state across tests. Most tests idle the main looper after an action because XTOL's
 * results arrive through posted work.
 */
package com.dx.xtol.uc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSDK;

import com.dx.sdk.CrossSDK;
import com.dx.xtol.uc.event.EventNotification;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;

import libgame.ShadowMainEventHandler;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class XTOLTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UCGameSDK sdk = UCGameSDK.defaultSDK();

    @Before
    public void reset() {
        ShadowMainEventHandler.reset();
        sdk.exitSDK();
        sdk.destoryFloatButton(null);
        sdk.setPaid(false);
    }

    private static void idle() {
        // Runs everything already due on the main looper without advancing the clock.
        shadowOf(getMainLooper()).idle();
    }

    private static XTOL start() {
        // setup runs create, start and resume.
        return Robolectric.buildActivity(XTOL.class).setup().get();
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void splashStartsXtolTwoSecondsLaterAndFinishes() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // At 1.9 s nothing has started yet; the next 100 ms reaches 2 s and the start fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        XTOL xtol = Robolectric.buildActivity(XTOL.class, intent).setup().get();
        // getActivity returns the instance just created.
        assertSame(xtol, XTOL.getActivity());
    }

    @Test
    public void startInitialisesTheSdkAndSetsTheTwoDailyRemindersASecondLater() {
        // Moves the fake clock to 18:30 on the next day, after both reminder times of that day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ShadowSystemClock.currentTimeMillis());
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 18);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(at.getTimeInMillis() - ShadowSystemClock.currentTimeMillis()));
        XTOL xtol = start();
        assertTrue(sdk.isInitialized());
        assertTrue(sdk.isFloatButtonShown());

        ShadowAlarmManager alarms = shadowOf(xtol.getSystemService(AlarmManager.class));
        // No alarms right after start; they are set one second later.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // One second of looper time lets the delayed scheduling run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Started at 18:30, both reminders are due tomorrow, at 11:55 and 17:55.
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.MINUTE, 55);
        at.set(Calendar.HOUR_OF_DAY, 11);
        long noon = at.getTimeInMillis();
        at.set(Calendar.HOUR_OF_DAY, 17);
        // The sorted trigger times must be exactly 11:55 and 17:55 of the following day.
        assertArrayEquals(new long[] { noon, at.getTimeInMillis() }, alarms.getScheduledAlarms().stream()
                .mapToLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs).sorted().toArray());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarms repeat daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        idle();
        // Firing one alarm and idling posts notification 1122.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1122));

        xtol.cancelTimeNotify();
        // cancelTimeNotify removes both alarms.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void startWithNoNetworkShowsTheNetworkAlertInsteadOfTheSdk() {
        // With no active network, XTOL must show the network alert and leave the SDK
        // uninitialised.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertFalse(sdk.isInitialized());
        // The first dialog shown, a progress dialog, is closed again.
        assertFalse(((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).isShowing());
        // The alert text must match exactly.
        assertEquals("网络未连接,请设置网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backAsksAndOnlyOkQuits() {
        XTOL xtol = start();
        // Back on key-up opens a confirm dialog; the negative button keeps both the activity and
        // the SDK.
        xtol.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(xtol.isFinishing());
        assertTrue(sdk.isInitialized());

        xtol.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Reuses the first dialog, so the same AlertDialog is expected to be shown again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sdk.isInitialized());
        assertTrue(xtol.isFinishing());
        // OK exits the SDK, finishes the activity, and kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void destroyReleasesTheSdk() {
        ActivityController<XTOL> controller = Robolectric.buildActivity(XTOL.class).setup();
        assertTrue(sdk.isFloatButtonShown());
        // Destroying the activity releases the SDK and removes the float button.
        controller.destroy();
        assertFalse(sdk.isInitialized());
        assertFalse(sdk.isFloatButtonShown());
    }

    @Test
    public void webViewIsPlacedLoadsAndIsRemoved() {
        XTOL xtol = start();
        // The arguments are x, y, width and height, placed as margins and size.
        xtol.showWebView(10, 20, 300, 200);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) xtol.m_webView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);

        xtol.updateURL("file:///android_asset/notice.html");
        assertEquals("file:///android_asset/notice.html", shadowOf(xtol.m_webView).getLastLoadedUrl());
        xtol.removeWebView();
        // Removal takes the web view out of its parent.
        assertNull(xtol.m_webView.getParent());
    }

    @Test
    public void loginHandsTheSdkSessionToTheGame() {
        start().showLoginView();
        idle();
        assertEquals(sdk.getSid(), ShadowMainEventHandler.sid);
        // The game gets the SDK's own sid, which is 36 characters long.
        assertEquals(36, ShadowMainEventHandler.sid.length());
    }

    @Test
    public void onlyAPaidPaymentReachesTheGame() {
        XTOL xtol = start();
        xtol.showPayView("role7", 30);
        idle();
        // While unpaid, the game hears nothing of the payment.
        assertNull(ShadowMainEventHandler.payUserId);

        sdk.setPaid(true);
        xtol.showPayView("role7", 30);
        idle();
        // Once paid, the game gets the user id and amount as passed.
        assertEquals("role7", ShadowMainEventHandler.payUserId);
        assertEquals(30, ShadowMainEventHandler.payAmount);
    }

    @Test
    public void editBoxHandsTheTypedTextToTheGameCutToMaxLength() {
        // Mode 6 with flag 1 gives text without suggestions, and the last argument, 5, is expected
        // to become the length limit.
        start().showEditTextDialog("Name", "old", 6, 1, 1, 5);
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The title and the starting content show as passed.
        assertEquals("Name", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        EditText input = (EditText) dialog.findViewById(R.id.et_input);
        assertEquals("old", input.getText().toString());

        // setText passes through the length filter, so of eight letters only abcde are kept.
        input.setText("abcdefgh");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("abcde", Cocos2dxHelper.getEditTextDialogResult());
        // OK also dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void toastIsReusedWithTheLastText() {
        XTOL xtol = start();
        xtol.showToast("first");
        xtol.showToast("second");
        // A set of one: both calls show the same Toast object.
        assertEquals(1, new HashSet<>(shadowOf(app).getShownToasts()).size());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barsFillTheSpaceAboveAndBelowAShorterGame() {
        XTOL xtol = start();
        // The game's root view under content; the bars are added as its children.
        ViewGroup main = (ViewGroup) ((ViewGroup) xtol.findViewById(android.R.id.content)).getChildAt(0);
        int screenHeight = xtol.getResources().getDisplayMetrics().heightPixels;
        // A game as tall as the screen gets no bars.
        xtol.fixSceenSpace(0, 0, 320, screenHeight);
        assertEquals(0, main.getChildCount());

        // 200 pixels shorter gives two 100-pixel bars, the second aligned to the bottom.
        xtol.fixSceenSpace(0, 0, 320, screenHeight - 200);
        assertEquals(2, main.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView bar = (ImageView) main.getChildAt(i);
            // Each bar takes half of the 200-pixel gap and shows R.drawable.space.
            assertEquals(100, bar.getLayoutParams().height);
            assertEquals(R.drawable.space, shadowOf(bar.getDrawable()).getCreatedFromResId());
        }
        RelativeLayout.LayoutParams bottom = (RelativeLayout.LayoutParams) main.getChildAt(1).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, bottom.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    @Test
    public void reminderNotificationHasTheNoonTextOnlyAtNoonAndOpensXtol() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(ShadowSystemClock.currentTimeMillis());
        // (36 - hour) % 24 moves the clock into the noon hour: from 9 it adds 3, and from 15 it
        // adds 21.
        ShadowSystemClock.advanceBy(Duration.ofHours((36 - now.get(Calendar.HOUR_OF_DAY)) % 24));
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        new EventNotification().onReceive(app, new Intent("com.dx.xtol.ntaction"));
        Notification noon = shadowOf(manager).getNotification(1122);
        // Within the noon hour the title is notify_tile and the text is notify_content_1, and
        // tapping opens XTOL.
        assertEquals(app.getString(R.string.notify_tile), shadowOf(noon).getContentTitle());
        assertEquals(app.getString(R.string.notify_content_1), shadowOf(noon).getContentText());
        assertEquals(XTOL.class.getName(),
                shadowOf(noon.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // One hour later, at 13, the text changes to notify_content_2.
        new EventNotification().onReceive(app, new Intent("com.dx.xtol.ntaction"));
        assertEquals(app.getString(R.string.notify_content_2),
                shadowOf(shadowOf(manager).getNotification(1122)).getContentText());
    }

    @Test
    public void deviceInfoIsTheUtf8OfWhatTheDeviceReportsOrNull() throws Exception {
        XTOL xtol = start();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // The device id comes back as its UTF-8 bytes.
        shadowOf(phone).setDeviceId("356938035643809");
        // An empty line number is set to test the empty case apart from null.
        shadowOf(phone).setLine1Number("");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:11:f0:00:01");
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 0, 2, 15 }));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        assertEquals("356938035643809", utf8(xtol.getPhoneIMEI()));
        // An empty phone number comes back as an empty array, not null.
        assertArrayEquals(new byte[0], xtol.getPhoneNumber());
        // The model is the brand and the model joined by a hyphen.
        assertEquals(Build.BRAND + "-" + Build.MODEL, utf8(xtol.getPhoneModel()));
        assertEquals("02:1a:11:f0:00:01", utf8(xtol.getPhoneMac()));
        // The four address bytes come back as dotted text.
        assertEquals("10.0.2.15", utf8(xtol.getPhoneIP()));

        shadowOf(phone).setDeviceId("");
        shadowOf(phone).setLine1Number(null);
        WifiInfo noWifi = ShadowWifiInfo.newInstance();
        shadowOf(noWifi).setMacAddress(null);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(noWifi);
        // An empty device id, a null number, and no MAC or address all give null.
        assertNull(xtol.getPhoneIMEI());
        assertNull(xtol.getPhoneNumber());
        assertNull(xtol.getPhoneMac());
        assertNull(xtol.getPhoneIP());
    }

    @Test
    public void filesDirIsToldToTheGameOnlyWithFileLookup() throws Exception {
        XTOL xtol = start();
        // Starting alone does not tell the game a resource path.
        assertNull(ShadowMainEventHandler.resPath);
        assertTrue(new File(app.getFilesDir(), "fileLookup.plist").createNewFile());
        xtol.checkFilesPath();
        // Once fileLookup.plist exists, checkFilesPath tells the game the files dir.
        assertEquals(app.getFilesDir().getPath(), ShadowMainEventHandler.resPath);
    }

    @Test
    public void crossSdkBackAsksThenExitsTheSdkAndFinishes() {
        XTOL xtol = start();
        new CrossSDK(xtol).onBackPressed();
        // CrossSDK's back handling asks first; OK then exits the SDK and finishes XTOL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sdk.isInitialized());
        assertTrue(xtol.isFinishing());
    }
}
