package com.lanvatia.plugin.unity.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part (and Android's) under Robolectric and calls the plug-in as a game
 * script would. It asserts nothing; the log, Unity's messages among it, goes to standard output.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() throws InterruptedException {
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;

		final LanvatiaLight plugin = new LanvatiaLight();
		plugin.setGameObjectForCallback("AdsManager");
		plugin.setAdUnitEventListener();
		plugin.init("example-dev-key", 0, LanvatiaLight.INTERSTITIAL, LanvatiaLight.STICKEEZ);
		plugin.loadAdUnit(LanvatiaLight.INTERSTITIAL, new String[] {"level_end"});
		System.out.println("isReady: " + plugin.isReady(LanvatiaLight.INTERSTITIAL, "level_end"));

		plugin.showInterstitialWithTrigger("level_end");
		Robolectric.buildActivity(MCInterstitialActivity.class, shadowOf(game).getNextStartedActivity()).setup();

		// Unity calls onBackPressed on a thread of its own; the main looper runs what it posts.
		Thread unityThread = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("onBackPressed: " + plugin.onBackPressed());
			}
		});
		unityThread.start();
		while (unityThread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			unityThread.join(10);
		}

		plugin.showStickee("main_menu");
		System.out.println("isStickeeShowing: " + plugin.isStickeeShowing());
	}
}
