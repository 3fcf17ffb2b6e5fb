/*
 * Reads the first-start flag, auto-login flag and DCDN type from preferences, shows the splash
 * layout for 2.5 seconds, then opens the welcome, main or login screen and finishes itself. The
 * back key is swallowed while the splash is showing.
 */
package com.cyvolio.miner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

public class SplashActivity extends BaseActivity {
    
    private boolean isFirstStart = false;
    private boolean isAutoLogin = false;
    private int dcdnType = Const.DCDN_TYPE_UNKNOWN;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Defaults to true, so an install with no stored flag goes to the welcome screen.
        isFirstStart = PreferenceHelper.getInstance().getBoolean(Const.IS_FIRST_START, true);
        isAutoLogin = PreferenceHelper.getInstance().getBoolean(Const.USER_AUTO_LOGIN, false);
        dcdnType = PreferenceHelper.getInstance().getInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);
        
        View view = View.inflate(this, R.layout.activity_splash, null);
        setContentView(view);

        // 展示启动屏2.5秒后跳转
        AlphaAnimation aa = new AlphaAnimation(1.0f, 1.0f);
        aa.setDuration(2500);
        view.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isFirstStart) {
                    redirect2Welcome();
                } else {
                    // The main screen is reached only when auto-login is set and a DCDN type is
                    // stored. If either is missing, the user goes to login.
                    if (isAutoLogin && dcdnType != Const.DCDN_TYPE_UNKNOWN) {
                    	Log.e(TAG, "redirect2Main");
                        redirect2Main();
                    } else {
                    	Log.e(TAG, "redirect2Login");
                        redirect2Login();
                    }
                }
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) //
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            return true; // 禁用BACK功能
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void redirect2Welcome() {
        Intent intent = new Intent(SplashActivity.this, //
                WelcomeActivity.class);
        startActivity(intent);
        // Finishing here keeps the splash out of the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }
    private void redirect2Login() {
        Intent intent = new Intent(SplashActivity.this, //
                LoginActivity.class);
        startActivity(intent);
        finish();
    }
    private void redirect2Main() {
    	Intent intent = new Intent();
    	// MainActivity receives need_login set to true on this path.
    	intent.putExtra("need_login", true);
    	intent.setClass(SplashActivity.this, MainActivity.class);
    	startActivity(intent);
    	finish();
    }
}
