/*
 * Shows a MobileCore interstitial from a transparent, full-screen, title-less activity started by
 * the plugin, and relays the library's outcome to the Unity object named in the launching intent.
 * Most outcomes also close the activity so the game is visible again.
 */
package com.lanvatia.plugin.unity.light;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

public class MCInterstitialActivity extends Activity implements CallbackResponse {
	
	private static final String LOG_TAG = "LanvatiaLight";
	
	private static final boolean DEBUG = false;
	
	public static final String UNITY_GAME_OBJ_NAME = "extra_game_obj_name";
	public static final String MC_TRIGGER_NAME = "extra_trigger_name";

	private String mGameObjectName;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent currentIntent = this.getIntent();
        mGameObjectName = currentIntent.getStringExtra(UNITY_GAME_OBJ_NAME);
        String triggerName = currentIntent.getStringExtra(MC_TRIGGER_NAME);
        
        // The window feature and flags are set before the interstitial is requested, since a
        // feature request must come before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // A missing or empty trigger extra picks the untriggered overload.
        if (TextUtils.isEmpty(triggerName)) {
        	MobileCore.showInterstitial(this, this);
        } else {
        	MobileCore.showInterstitial(this, triggerName, this);
        }
    }

	

	@Override
	public void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, CallbackResponse.TYPE type) {
		// Both the messages and finish depend on a game object name having come with the intent.
		if (mGameObjectName != null) {
			switch (type) {
			case INTERSTITIAL_BACK:
	            finish();
	            UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_BACK");
				break;
			case INTERSTITIAL_NOT_READY:
	            finish();
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_NOT_READY");
				break;
			case INTERSTITIAL_QUIT:
	            finish();
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_QUIT");
				break;
			case INTERSTITIAL_SHOW_ERROR:
	            finish();
	            UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_SHOW_ERROR");
				break;
			// Unlike the other four handled outcomes, this one leaves the activity open.
			case INTERSTITIAL_ALREADY_SHOWING:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_ALREADY_SHOWING");
				break;
			default:
				break;
			
			}
		}
		
	}
}
