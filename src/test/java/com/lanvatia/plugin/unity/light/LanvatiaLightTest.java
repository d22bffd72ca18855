/*
 * Robolectric tests that drive the plug-in as a Unity game script would. setUp builds a host
 * activity, publishes it through the Unity stub's static field, names the callback game object and
 * registers the ad unit listener before every test. Results are read back from ShadowLog: lines
 * tagged "Unity" are the messages the game object would receive, "MobileCore" lines come from the
 * ad stub, and "LanvatiaLight" lines come from the plug-in. Interstitial tests take the activity
 * the plug-in asked to start and build it through Robolectric, so they can check whether it
 * finishes.
 */
package com.lanvatia.plugin.unity.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanvatiaLightTest {

	/**
	 * Every expected Unity line starts with this object name, followed by ".Method: message".
	 */
	private static final String GAME = "AdsManager";
	private static final String INTERSTITIAL = LanvatiaLight.INTERSTITIAL;

	private Activity game;
	private LanvatiaLight plugin;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// This is set before any plug-in call, because the Unity stub exposes the host activity
		// only through this static field.
		UnityPlayer.currentActivity = game;
		plugin = new LanvatiaLight();
		plugin.setGameObjectForCallback(GAME);
		// The ad stub calls its listener on each load it accepts and skips the call when no
		// listener is set, so OnRawEvent lines depend on this registration.
		plugin.setAdUnitEventListener();
	}

	@After
	public void closeShowingInterstitial() {
		// The ad stub keeps the showing callback in a static field that outlives each test. Hiding
		// it here stops the next test from getting INTERSTITIAL_ALREADY_SHOWING; when nothing is
		// showing, the call just returns false.
		MobileCore.hideInterstitial();
	}

	/** The log under a tag; under "Unity", what the game received as "object.method: message". */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Runs init on a fresh plug-in with only the profile values varied. Returns the text after
	 * "mUserProperties=" in the last LanvatiaLight log line: UserProperties.toString output, or
	 * "null" when no object was built.
	 */
	private String userPropertiesLogged(int gender, int age, int ageRangeMin, int ageRangeMax) {
		new LanvatiaLight().init("key", 0, gender, age, ageRangeMin, ageRangeMax, INTERSTITIAL);
		List<String> lines = logs("LanvatiaLight");
		String last = lines.get(lines.size() - 1);
		// indexOf plus the 16 characters of the marker lands just past '='.
		return last.substring(last.indexOf("mUserProperties=") + "mUserProperties=".length());
	}

	private MCInterstitialActivity interstitialStarted() {
		return Robolectric.buildActivity(MCInterstitialActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private boolean backPressedFromUnityThread() throws InterruptedException {
		// A lambda can only capture effectively final locals, so a one-element array carries the
		// result out of the thread.
		final boolean[] handled = new boolean[1];
		// onBackPressed is called off the main thread, as Unity does. Each round idles the main
		// looper so that anything the call posts there can run, then waits up to 10 ms for the
		// thread.
		Thread unityThread = new Thread(() -> handled[0] = plugin.onBackPressed());
		unityThread.start();
		long deadline = System.currentTimeMillis() + 5000;
		while (unityThread.isAlive() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			unityThread.join(10);
		}
		// After 5 s the test fails here instead of hanging.
		assertFalse("onBackPressed did not return", unityThread.isAlive());
		return handled[0];
	}

	@Test
	public void initMatchesUnitNamesIgnoringCaseAndSkipsEmptyAndUnknownOnes() {
		// Names are expected to match ignoring case, and "", null and an unknown name are skipped.
		// Only the interstitial gets registered, so the ad stub ignores the STICKEEZ load.
		plugin.init("key", 0, "AD_UNIT_INTERSTITIAL", "", null, "ad_unit_unknown");
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"t"});
		plugin.loadAdUnit(LanvatiaLight.STICKEEZ, new String[] {"t"});
		assertTrue(plugin.isReady(INTERSTITIAL, "t"));
		assertFalse(plugin.isReady(LanvatiaLight.STICKEEZ, "t"));

		// A second init replaces the unit list, and the stub's init also clears loaded units. The
		// interstitial load is then rejected and is no longer ready.
		plugin.init("key", 0, "Ad_Unit_Stickeez", "ad_unit_DIRECT_TO_MARKET");
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"t"});
		plugin.loadAdUnit(LanvatiaLight.STICKEEZ, new String[] {"t"});
		plugin.loadAdUnit(LanvatiaLight.DIRECT_TO_MARKET, new String[] {"t"});
		assertFalse(plugin.isReady(INTERSTITIAL, "t"));
		assertTrue(plugin.isReady(LanvatiaLight.STICKEEZ, "t"));
		assertTrue(plugin.isReady(LanvatiaLight.DIRECT_TO_MARKET, "t"));
	}

	@Test
	public void initBuildsUserPropertiesByItsRules() {
		// Age 30 is set, while the range 18 to -1 is dropped for its missing bound. Gender 0 maps
		// to MALE and 1 to FEMALE.
		assertEquals("age=30 ageRange=null gender=MALE", userPropertiesLogged(0, 30, 18, -1));
		assertEquals("age=null ageRange=18-25 gender=FEMALE", userPropertiesLogged(1, -1, 18, 25));
		assertEquals("age=null ageRange=null gender=BOTH", userPropertiesLogged(3, -1, -1, -1));
		// Gender 3 gives BOTH, and so does gender -1 once any other value is given, even a lone
		// range maximum that sets no range. With every value -1, no properties object is built.
		assertEquals("age=null ageRange=null gender=BOTH", userPropertiesLogged(-1, -1, -1, 25));
		assertEquals("null", userPropertiesLogged(-1, -1, -1, -1));
	}

	@Test
	public void initWithoutAdUnitsLogsAnErrorAndInitialisesNothing() {
		plugin.init("key", 0);
		assertEquals(List.of("you need to provide list of AD_UNITs you want to use"), logs("LanvatiaLight"));
		// The stub's init would log under MobileCore, so an empty log shows the SDK was never
		// initialised.
		assertTrue(logs("MobileCore").isEmpty());
	}

	@Test
	public void firstInitUnpacksTheFallbackFilesOnceOnly() throws Exception {
		plugin.init("key", 0, INTERSTITIAL);
		long deadline = System.currentTimeMillis() + 5000;
		// The unpack runs off the calling thread, so the test polls the copy-needed flag in
		// private preferences (default true) until it turns false, failing after 5 s.
		while (game.getSharedPreferences("com.lanvatia.plugin.unity", Activity.MODE_PRIVATE)
				.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES", true)) {
			assertTrue("the copy flag was not cleared", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		File unpacked = new File(game.getFilesDir(), "preloader/readme.txt");
		assertTrue(unpacked.isFile());

		// Both the copied archive and its unpacked file are deleted. The second init must not
		// recreate them because the flag is now false, and the 300 ms sleep gives any background
		// copy time to show up.
		File copy = new File(game.getFilesDir(), "preloader.zip");
		assertTrue(copy.delete() && unpacked.delete());
		plugin.init("key", 0, INTERSTITIAL);
		Thread.sleep(300);
		assertFalse(copy.exists() || unpacked.exists());
	}

	@Test
	public void zipFileToInternalMemoryUnpacksEveryEntry() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		File zip = new File(folder, "pack.zip");
		// Bytes cycle 0..255, since the cast wraps 256 to 0, so a dropped or reordered byte fails
		// the comparison.
		byte[] big = new byte[3000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("top.txt"));
			out.write("top".getBytes("UTF-8"));
			// An explicit directory entry comes before the file inside it.
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/big.bin"));
			out.write(big);
		}
		// The archive is expected to unpack beside itself into a folder named without ".zip", here
		// pack/.
		assertTrue(LanvatiaLight.zipFileToInternalMemory(folder.getPath(), zip));
		assertEquals("top", new String(Files.readAllBytes(new File(folder, "pack/top.txt").toPath()), "UTF-8"));
		assertTrue(Arrays.equals(big, Files.readAllBytes(new File(folder, "pack/sub/big.bin").toPath())));

		// A missing archive gives false rather than an exception.
		assertFalse(LanvatiaLight.zipFileToInternalMemory(folder.getPath(), new File(folder, "missing.zip")));
	}

	@Test
	public void loadedAdUnitsReachTheGameObjectAsRawEvents() {
		plugin.init("key", 0, INTERSTITIAL, LanvatiaLight.STICKEEZ);
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"T1", "T2"});
		plugin.loadAdUnit(LanvatiaLight.STICKEEZ, new String[0]);
		// With no callback object, the third load still reaches the listener but sends the game
		// nothing, so only two Unity lines are expected.
		plugin.setGameObjectForCallback(null);
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"T3"});
		// Unit, event and each trigger are joined with '+'; a load with no triggers leaves a
		// trailing '+'.
		assertEquals(List.of(GAME + ".OnRawEvent: INTERSTITIAL+AD_UNIT_LOADED+T1+T2",
				GAME + ".OnRawEvent: STICKEEZ+AD_UNIT_LOADED+"), logs("Unity"));
	}

	@Test
	public void isReadyIsFalseForAnUnknownUnit() {
		plugin.init("key", 0, INTERSTITIAL);
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"t"});
		assertTrue(plugin.isReady(INTERSTITIAL, "t"));
		assertFalse(plugin.isReady("ad_unit_unknown", "t"));
	}

	@Test
	public void loadAdUnitBeforeInitDoesNothing() {
		// Only another instance is initialised, although the ad stub now accepts the unit through
		// its static list. The shared plug-in must still ignore its own load because it was never
		// initialised itself.
		new LanvatiaLight().init("key", 0, INTERSTITIAL);
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"t"});
		assertTrue(logs("Unity").isEmpty());
	}

	@Test
	public void interstitialShowsThenBackPressClosesIt() throws InterruptedException {
		plugin.init("key", 0, INTERSTITIAL);
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"level_end"});
		ShadowLog.clear();
		// Nothing is showing yet, so the back press is expected to stay unhandled. Clearing the
		// log first drops the init and load lines.
		assertFalse(backPressedFromUnityThread());

		plugin.showInterstitialWithTrigger("level_end");
		// peek leaves the intent queued, so interstitialStarted can still take it next.
		Intent intent = shadowOf(game).peekNextStartedActivity();
		assertEquals(GAME, intent.getStringExtra(MCInterstitialActivity.UNITY_GAME_OBJ_NAME));
		assertEquals("level_end", intent.getStringExtra(MCInterstitialActivity.MC_TRIGGER_NAME));
		MCInterstitialActivity showing = interstitialStarted();
		assertFalse(showing.isFinishing());

		// Without a trigger, the stub checks only that the interstitial is loaded. It then answers
		// ALREADY_SHOWING because a callback is held, and that activity must stay open.
		plugin.showInterstitial();
		MCInterstitialActivity second = interstitialStarted();
		assertNull(second.getIntent().getStringExtra(MCInterstitialActivity.MC_TRIGGER_NAME));
		assertFalse(second.isFinishing());

		// The ad stub closes the first interstitial and sends INTERSTITIAL_BACK to the callback it
		// held.
		assertTrue(backPressedFromUnityThread());
		assertTrue(showing.isFinishing());
		assertEquals(List.of(GAME + ".OnConfirmation: INTERSTITIAL_ALREADY_SHOWING",
				GAME + ".OnConfirmation: INTERSTITIAL_BACK"), logs("Unity"));
	}

	@Test
	public void interstitialNotReadyFinishesAndTellsTheGame() {
		plugin.init("key", 0, INTERSTITIAL);
		// Nothing was loaded, so the stub's isReady is false and it answers
		// INTERSTITIAL_NOT_READY.
		plugin.showInterstitialWithTrigger("level_end");
		assertTrue(interstitialStarted().isFinishing());
		assertEquals(List.of(GAME + ".OnConfirmation: INTERSTITIAL_NOT_READY"), logs("Unity"));
	}

	@Test
	public void interstitialActivityFinishesOnEveryOutcomeButAlreadyShowing() {
		plugin.init("key", 0, INTERSTITIAL);
		plugin.loadAdUnit(INTERSTITIAL, new String[] {"t"});
		plugin.showInterstitialWithTrigger("t");
		interstitialStarted();
		for (CallbackResponse.TYPE type : CallbackResponse.TYPE.values()) {
			// One shows already, so each new activity is told so and stays open.
			plugin.showInterstitialWithTrigger("t");
			MCInterstitialActivity activity = interstitialStarted();
			// This drops the ALREADY_SHOWING line from the show above, so only the confirmation
			// sent by hand remains.
			ShadowLog.clear();
			// The callback is fed every type directly, with a null trigger, to test the activity's
			// finish rule apart from what the stub would send.
			activity.onConfirmation(null, type);
			assertEquals(type != CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING, activity.isFinishing());
			assertEquals(List.of(GAME + ".OnConfirmation: " + type), logs("Unity"));
		}
	}

	@Test
	public void stickeeShowsHidesAndKeepsItsPositionForUnknownValues() {
		plugin.init("key", 0, LanvatiaLight.STICKEEZ);
		plugin.showStickee("menu");
		assertTrue(plugin.isStickeeShowing());
		plugin.hideStickee();
		assertFalse(plugin.isStickeeShowing());

		ShadowLog.clear();
		plugin.setStickeezPosition(LanvatiaLight.STICKEEZ_POSITION_TOP_RIGHT);
		// 9 and 16 are expected to change nothing and log nothing, while the named constants reach
		// the stub as TOP_RIGHT and BOTTOM_RIGHT.
		plugin.setStickeezPosition(9);
		plugin.setStickeezPosition(16);
		plugin.setStickeezPosition(LanvatiaLight.STICKEEZ_POSITION_BOTTOM_RIGHT);
		assertEquals(List.of("stickeez position TOP_RIGHT", "stickeez position BOTTOM_RIGHT"), logs("MobileCore"));
	}

	@Test
	public void directToMarketOpensTheMarketPageOnlyAfterInit() {
		// The stub would start the market intent for any activity, so this checks that the plug-in
		// itself waits for init.
		plugin.directToMarket("com.example.game");
		assertNull(shadowOf(game).getNextStartedActivity());

		plugin.init("key", 0, LanvatiaLight.DIRECT_TO_MARKET);
		plugin.directToMarket("com.example.game");
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.game", market.getDataString());
	}
}
