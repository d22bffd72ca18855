// Stand-in for the ad SDK (the ad service is not rebuilt here): it keeps its state in memory,
// shows no ads and reaches no network. In a game, the SDK brings the real class.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all ad state in static fields: init records the enabled units and clears the loaded
 * triggers. loadAdUnit stores a unit's triggers only if init enabled that unit, and then tells any
 * set listener. An interstitial counts as showing from a ready show call until hideInterstitial
 * clears it and reports INTERSTITIAL_BACK.
 */
public class MobileCore {

	private static final String LOG_TAG = "MobileCore";

	public enum AD_UNITS {
		INTERSTITIAL, STICKEEZ, DIRECT_TO_MARKET
	}

	public enum LOG_TYPE {
		DEBUG, PRODUCTION
	}

	public enum EStickeezPosition {
		TOP_LEFT, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	/** The trigger name that the game passed. */
	public static final class AD_UNIT_TRIGGER {
		private final String mName;

		AD_UNIT_TRIGGER(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	private static List<AD_UNITS> sAdUnits = Arrays.asList();
	/** The triggers each loaded unit is ready for. */
	private static final Map<AD_UNITS, List<String>> sLoaded = new EnumMap<AD_UNITS, List<String>>(AD_UNITS.class);
	private static AdUnitEventListener sListener;
	private static CallbackResponse sShowingCallback;
	private static AD_UNIT_TRIGGER sShowingTrigger;
	private static boolean sStickeeShowing;
	private static EStickeezPosition sStickeezPosition = EStickeezPosition.BOTTOM_LEFT;

	public static void init(Activity activity, String devKey, LOG_TYPE logType, UserProperties userProperties, AD_UNITS... adUnits) {
		sAdUnits = Arrays.asList(adUnits);
		sLoaded.clear();
		Log.d(LOG_TAG, "init devKey=" + devKey + " logType=" + logType + " userProperties=" + userProperties + " adUnits=" + sAdUnits);
	}

	public static void init(Activity activity, String devKey, LOG_TYPE logType, AD_UNITS... adUnits) {
		init(activity, devKey, logType, null, adUnits);
	}

	private static void setMediationParams(String params) {
		Log.d(LOG_TAG, "mediation params " + params);
	}

	public static void setAdUnitEventListener(AdUnitEventListener listener) {
		sListener = listener;
	}

	public static void loadAdUnit(AD_UNITS adUnit, String... triggers) {
		if (!sAdUnits.contains(adUnit)) {
			return;
		}
		sLoaded.put(adUnit, Arrays.asList(triggers));
		if (sListener != null) {
			AD_UNIT_TRIGGER[] adUnitTriggers = new AD_UNIT_TRIGGER[triggers.length];
			for (int i = 0; i < triggers.length; i++) {
				adUnitTriggers[i] = new AD_UNIT_TRIGGER(triggers[i]);
			}
			sListener.onAdUnitEvent(adUnit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOADED, adUnitTriggers);
		}
	}

	public static boolean isReady(AD_UNITS adUnit, String trigger) {
		return sLoaded.containsKey(adUnit) && sLoaded.get(adUnit).contains(trigger);
	}

	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		show(sLoaded.containsKey(AD_UNITS.INTERSTITIAL), null, callback);
	}

	public static void showInterstitial(Activity activity, String trigger, CallbackResponse callback) {
		show(isReady(AD_UNITS.INTERSTITIAL, trigger), new AD_UNIT_TRIGGER(trigger), callback);
	}

	private static void show(boolean ready, AD_UNIT_TRIGGER trigger, CallbackResponse callback) {
		if (!ready) {
			callback.onConfirmation(trigger, CallbackResponse.TYPE.INTERSTITIAL_NOT_READY);
		} else if (sShowingCallback != null) {
			callback.onConfirmation(trigger, CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING);
		} else {
			sShowingCallback = callback;
			sShowingTrigger = trigger;
		}
	}

	/** Closes a showing interstitial, as the back key does. */
	public static boolean hideInterstitial() {
		CallbackResponse callback = sShowingCallback;
		if (callback == null) {
			return false;
		}
		sShowingCallback = null;
		callback.onConfirmation(sShowingTrigger, CallbackResponse.TYPE.INTERSTITIAL_BACK);
		return true;
	}

	public static void showStickee(Activity activity, String trigger) {
		if (sAdUnits.contains(AD_UNITS.STICKEEZ)) {
			sStickeeShowing = true;
		}
	}

	public static void hideStickee() {
		sStickeeShowing = false;
	}

	public static boolean isStickeeShowing() {
		return sStickeeShowing;
	}

	/** Nobody opens the stickee here. */
	public static boolean isStickeeShowingOffers() {
		return false;
	}

	public static void setStickeezPosition(EStickeezPosition position) {
		sStickeezPosition = position;
		Log.d(LOG_TAG, "stickeez position " + sStickeezPosition);
	}

	public static void directToMarket(Activity activity, String app) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
	}
}
