// Stand-in for the cocos2d-x engine's helper: hands on the running activity, and keeps the text of
// the last edit box for the game.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    static Cocos2dxActivity sHelperListener;
    private static String sEditTextResult;

    public static Cocos2dxActivity getHelperListener() {
        return sHelperListener;
    }

    /**
     * cocos2d-x hands this text to native code on its GL thread instead of storing it.
     */
    public static void setEditTextDialogResult(String text) {
        sEditTextResult = text;
    }

    public static String getEditTextDialogResult() {
        return sEditTextResult;
    }
}
