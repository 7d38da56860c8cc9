/*
 * Shows the splash layout, then starts the XTOL activity by explicit component name after 2000 ms.
 * It finishes itself afterwards so it does not stay on the back stack.
 */
package com.dx.xtol.uc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	System.out.println("[SplashActivity] onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        
        // If startActivity throws, the exception is swallowed before finish is reached, so the
        // splash stays open.
        Runnable startXtol=new Runnable(){  
        	  public void run(){     
              ComponentName componetName = new ComponentName( "com.dx.xtol.uc", "com.dx.xtol.uc.XTOL" );	   		  	  
              try {
                            Intent intent = new Intent(); 
                            intent.setComponent(componetName); 
                            startActivity(intent);
                            finish();
                  } catch (Exception e) {
                       
           	  }         	 
            }
        };       
       // A Handler built in onCreate binds to the main looper, so startXtol runs on the UI thread,
       // where startActivity and finish belong.
       mHandler = new Handler();
       mHandler.postDelayed(startXtol, 2000);  
       
  
    }

    @Override
    protected void onDestroy() {
        // Left before the 2000 ms, the splash starts nothing.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
