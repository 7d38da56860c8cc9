// Stand-in for the UC game SDK (a sign-in and billing service, not to be had here).
// Init and login always succeed (a login makes a new session id); a payment answers -500 (the user
// left it) unless a test's own call to setPaid(true) says it was paid. The float button, logout,
// exit, zone and extend data keep plain state only.
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

import org.json.JSONObject;

public class UCGameSDK {
    private static final UCGameSDK sdk = new UCGameSDK();
    private UCCallbackListener<String> logoutListener;
    private boolean initialized;
    private boolean floatButtonCreated;
    private boolean floatButtonShown;
    private boolean paid;
    private String sid;
    private String zoneName;
    private JSONObject extendData;

    public static UCGameSDK defaultSDK() {
        return sdk;
    }

    private static void check(Object listener) throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException();
        }
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        logoutListener = listener;
    }

    /**
     * The orientation is ignored in this stub, while the UC game SDK uses it to lay out its own
     * screens.
     */
    public void setOrientation(UCOrientation orientation) {
    }

    /**
     * The login screen type is ignored in this stub, while the UC game SDK uses it to choose how
     * its login screen appears.
     */
    public void setLoginUISwitch(UCLoginFaceType type) {
    }

    public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
            UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        initialized = true;
        listener.callback(0, "init");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        if (!initialized) {
            listener.callback(-10, "not initialized");
            return;
        }
        sid = UUID.randomUUID().toString();
        listener.callback(0, "login");
    }

    public void login(Activity activity, UCCallbackListener<String> listener, IGameUserLogin gameUserLogin,
            String gameAccountTitle) throws UCCallbackListenerNullException {
        login(activity, listener);
    }

    public String getSid() {
        return sid;
    }

    public void logout() throws UCCallbackListenerNullException {
        check(logoutListener);
        sid = null;
    }

    public void exitSDK() {
        initialized = false;
        sid = null;
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException, UCFloatButtonCreateException {
        check(listener);
        if (!initialized) {
            throw new UCFloatButtonCreateException();
        }
        floatButtonCreated = true;
    }

    public void showFloatButton(Activity activity, double x, double y, boolean visible)
            throws UCCallbackListenerNullException {
        floatButtonShown = floatButtonCreated && visible;
    }

    public boolean isFloatButtonShown() {
        return floatButtonShown;
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonCreated = false;
        floatButtonShown = false;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void pay(Context context, PaymentInfo payment, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        check(listener);
        if (!initialized) {
            listener.callback(-10, null);
        } else if (paid) {
            listener.callback(0, new OrderInfo(payment));
        } else {
            listener.callback(-500, null);
        }
    }

    public void notifyZone(String zoneName, String roleLevel, String roleName) {
        this.zoneName = zoneName;
    }

    public void submitExtendData(String type, JSONObject data) {
        extendData = data;
    }
}
