// Stand-in for the ad SDK's ad unit listener (the ad service is not rebuilt here).
package com.ironsource.mobilcore;

public interface AdUnitEventListener {

	enum EVENT_TYPE {
		AD_UNIT_LOADED
	}

	void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType, MobileCore.AD_UNIT_TRIGGER... adUnitTrigger);
}
