// Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), which is not to be had here: an
// Activity with no GL view; what the game runs on its GL thread runs on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.sHelperListener = this;
    }

    /**
     * Empty here, so no dialog ever shows; cocos2d-x posts an EditBoxMessage to its handler to
     * show one.
     */
    public void showEditTextDialog(String title, String content, int inputMode, int inputFlag, int returnType,
            int maxLength) {
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
