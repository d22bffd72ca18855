// Stand-in for the ad SDK's interstitial callback (the ad service is not rebuilt here).
package com.ironsource.mobilcore;

public interface CallbackResponse {

	enum TYPE {
		INTERSTITIAL_BACK, INTERSTITIAL_NOT_READY, INTERSTITIAL_QUIT, INTERSTITIAL_SHOW_ERROR, INTERSTITIAL_ALREADY_SHOWING
	}

	void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE type);
}
