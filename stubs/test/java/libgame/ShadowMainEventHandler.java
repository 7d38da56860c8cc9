// Stand-in for the native game library (libgame): a Robolectric shadow of MainEventHandler's native
// methods that keeps what the game receives, decoded from UTF-8. Registered in
// robolectric.properties; tests clear it with reset().
package libgame;

import com.dx.xtol.event.MainEventHandler;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MainEventHandler.class, isInAndroidSdk = false)
public class ShadowMainEventHandler {
    public static String downloadEndPath;
    public static String resPath;
    public static String account;
    public static String oid;
    public static String sid;
    public static String payUserId;
    public static int payAmount;

    public static void reset() {
        downloadEndPath = resPath = account = oid = sid = payUserId = null;
        payAmount = 0;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static void nativeDownloadEndEvent(byte[] filePathBytes) {
        downloadEndPath = text(filePathBytes);
    }

    @Implementation
    protected static void nativeUpdateResPath(byte[] filePathBytes) {
        resPath = text(filePathBytes);
    }

    @Implementation
    protected static void nativeLogin(byte[] accountBytes, byte[] oidBytes, byte[] sidBytes) {
        account = text(accountBytes);
        oid = text(oidBytes);
        sid = text(sidBytes);
    }

    @Implementation
    protected static void nativePaySuccess(byte[] userIdBytes, int amount) {
        payUserId = text(userIdBytes);
        payAmount = amount;
    }
}
