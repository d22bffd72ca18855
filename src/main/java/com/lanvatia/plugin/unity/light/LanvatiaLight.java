/*
 * Bridges a Unity game to the MobileCore ad library. Unity calls init first; on the UI thread it
 * turns ad unit names into library enums, builds optional user properties, starts a one-time
 * background unpack of a bundled preloader.zip asset, and initialises the library. The activity
 * captured by init is shared by the later calls, so directToMarket, loadAdUnit, showStickee and
 * the show-interstitial methods do nothing until init has run. Interstitials are shown through
 * MCInterstitialActivity, which is given the Unity game object name so it can report outcomes. Ad
 * unit events and confirmations go back to Unity as UnitySendMessage strings once a game object
 * name has been set.
 */
package com.lanvatia.plugin.unity.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER;
import com.ironsource.mobilcore.MobileCore.LOG_TYPE;
import com.ironsource.mobilcore.UserProperties;
import com.ironsource.mobilcore.UserProperties.Gender;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LanvatiaLight implements AdUnitEventListener,  CallbackResponse{

	private static final String LOG_TAG = "LanvatiaLight";
	/**
	 * Only this logType value selects debug logging in init; any other number means production.
	 */
	private static final int LOG_TYPE_DEBUG = 0;

	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
	/**
	 * Preference flag that reads as true when absent and is set to false only after preloader.zip
	 * has been copied and unpacked, so a failed unpack is tried again on the next init.
	 */
	private static final String SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES = SHARED_PREFS + ".SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";
	
	private static final boolean DEBUG = false;
	
	/**
	 * Names Unity passes for ad units; init, isReady and loadAdUnit compare them
	 * case-insensitively.
	 */
	public static final String INTERSTITIAL = "ad_unit_interstitial";
	public static final String STICKEEZ = "ad_unit_stickeez";
	public static final String DIRECT_TO_MARKET = "ad_unit_direct_to_market";
	
	/**
	 * Codes accepted by setStickeezPosition; any other number leaves the position unchanged.
	 */
	public static final int STICKEEZ_POSITION_TOP_LEFT = 10;
	public static final int STICKEEZ_POSITION_TOP_RIGHT = 11;
	public static final int STICKEEZ_POSITION_MIDDLE_LEFT = 12;
	public static final int STICKEEZ_POSITION_MIDDLE_RIGHT = 13;
	public static final int STICKEEZ_POSITION_BOTTOM_LEFT = 14;
	public static final int STICKEEZ_POSITION_BOTTOM_RIGHT = 15;
	
	/**
	 * Only 0 and 1 are tested in init; every other value, including 3, gives Gender.BOTH.
	 */
	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;
	public static final int GENDER_BOTH = 3;
	
	/**
	 * Set from UnityPlayer.currentActivity by init; while it is null, the methods that guard on it
	 * do nothing.
	 */
	private Activity mActivity;
	private MobileCore.LOG_TYPE mLogType;
	private MobileCore.AD_UNITS[] mCAdUnits;
	private String mDevHash;
	private UserProperties mUserProperties;
	/**
	 * Unity object that receives callback messages; while null, no messages are sent.
	 */
	private String mGameObjectName;
	
	/**
	 * Public so the UI-thread listener in onBackPressed can hand its result back to the waiting
	 * caller.
	 */
	public boolean mBackPressedHandled;

	
	/**
	 * Copies the asset named fileName byte for byte into the app's files directory and then
	 * unpacks it there; returns false if any step throws.
	 */
	private boolean loadAndStorePreloaderZip(String fileName) {
		boolean ret = false;
		
		File outFile = new File(mActivity.getFilesDir().getPath() + "/", fileName);
		try (InputStream in = mActivity.getAssets().open(fileName);
				FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] fb = new byte[1024];
            int numBytesRead = 0;
            while ((numBytesRead = in.read(fb)) != -1) {
                    out.write(fb, 0, numBytesRead);
            }
            out.flush();
            // Both streams are closed before extraction so the copied zip is complete on disk when
            // it is read back; the later automatic close adds nothing.
            out.close();
            in.close();
            ret = zipFileToInternalMemory(mActivity.getFilesDir().getPath() + "/", outFile);           
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Unpacks every file entry of the zip into a folder under des named after the zip, creating
	 * parent folders as needed; directory entries are skipped because folders come from the file
	 * paths. Returns false on an IOException and true otherwise.
	 */
	public static boolean zipFileToInternalMemory(String des, File file) {
		try (FileInputStream fis = new   FileInputStream(file);
	        ZipInputStream  is = new ZipInputStream(
	                        new BufferedInputStream(fis))) {
	        ZipEntry entry;
	        
	        // Drops the last four characters, the extension: "preloader.zip" becomes "preloader".
	        String zipInnerFolderName = file.getName().substring(0, file.getName().length() - 4);
	        
	        File saveFolder = new File(des + "/" + zipInnerFolderName);
	        if (!saveFolder.exists()) {
	                saveFolder.mkdirs();
	        }
	        
	        while ((entry = is.getNextEntry()) != null) {
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                if (!entry.isDirectory()) {
	                       File storeFile = new File(des + "/" + zipInnerFolderName + "/" + entry.getName());
	                        if(!storeFile.getParentFile().exists()) {
	                                storeFile.getParentFile().mkdirs();
	                        }
	                       
	                        File writeFile = new File(des + "/" + zipInnerFolderName, entry.getName());
	                        writeFile.getParentFile().mkdirs();

	                        // we must always close the output file
	                        try (FileOutputStream fos = new FileOutputStream(writeFile)) {
	                        int len;

	                        // read returns -1 at the end of the current entry, not the whole zip,
	                        // so this loop writes exactly one file; each chunk passes through out,
	                        // which is reset so no bytes are written twice.
	                        while ((len = is.read(buffer)) != -1) {
	                                // write the current buffer out to the output file
	                                out.write(buffer, 0, len);
	                                fos.write(out.toByteArray());
	                                out.reset();
	                        }
	                        }
	                        out.close();
	                        is.closeEntry();                        
	                }
	        }
	        
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Runs a listener on the UI thread and blocks the calling thread until it has finished.
	 */
	public class BlockingOnUIRunnable {
		private Activity activity;
		private Runnable uiRunnable;
		private BlockingOnUIRunnableListener listener;
		
		public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
			super();
			this.activity = activity;
			this.listener = listener;
			uiRunnable = new Runnable() {
				
				@Override
				public void run() {
					if (BlockingOnUIRunnable.this.listener != null) {
						BlockingOnUIRunnable.this.listener.onRunOnUIThread();
					}
					// Here this is the anonymous Runnable itself, the same object startOnUiAndWait
					// waits on, so the notify wakes that waiter.
					synchronized (this) {
						notify();
					}
				}
			};
		}
		
		public void startOnUiAndWait() {
			// The lock is taken before posting, so the UI thread's notify cannot run until wait
			// has released the lock, and the wake-up is not lost.
			synchronized (uiRunnable) {
				activity.runOnUiThread(uiRunnable);
				try {
					uiRunnable.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	public interface BlockingOnUIRunnableListener {
		void onRunOnUIThread();
	}
	
	/**
	 * Background form of the same copy-and-flag step that init runs on a plain thread; here the
	 * flag is written in onPostExecute, on the UI thread.
	 */
	class CopyFileTask extends AsyncTask<Void, Void, Void> {

		boolean isSuccessful = false;
		@Override
		protected Void doInBackground(Void... params) {
			isSuccessful = loadAndStorePreloaderZip("preloader.zip");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isSuccessful) {				
				mActivity.getSharedPreferences(SHARED_PREFS, Activity.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
			}			
			super.onPostExecute(result);
		}
		
	}

	public void directToMarket(final String app) {
        if (mActivity != null) {
                MobileCore.directToMarket(mActivity, app);
        }
	}
	
	
	public void hideStickee() {
		MobileCore.hideStickee();
	}
	
	/**
	 * Captures the current Unity activity and then does all setup on the UI thread, so the method
	 * returns before the library is initialised. A negative age, range bound or gender means not
	 * given; if all four are negative, no UserProperties are made.
	 */
	public void init(final String devKey, final int logType, final int genderInt, final int age, final int ageRangeMin, final int ageRangeMax, final String... adUnits) {
		mActivity = UnityPlayer.currentActivity;
		mActivity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				mDevHash = devKey;
				mLogType = (logType == LOG_TYPE_DEBUG) ? LOG_TYPE.DEBUG : LOG_TYPE.PRODUCTION;
				
				if (adUnits!=null && adUnits.length > 0) {
					List<AD_UNITS> cAdUnitsList = new ArrayList<MobileCore.AD_UNITS>();
					for (int i = 0; i<adUnits.length; i++) {
						String currentAdUnitName = adUnits[i];
						// Empty names and names matching no known unit are skipped; if none match,
						// the library is still initialised with an empty array.
						if (TextUtils.isEmpty(currentAdUnitName)) continue;
						
						if (INTERSTITIAL.equalsIgnoreCase(currentAdUnitName)) {
							cAdUnitsList.add(AD_UNITS.INTERSTITIAL);
						} else if (STICKEEZ.equalsIgnoreCase(currentAdUnitName)) {
							cAdUnitsList.add(AD_UNITS.STICKEEZ);
						} else if (DIRECT_TO_MARKET.equalsIgnoreCase(currentAdUnitName)) {
							cAdUnitsList.add(AD_UNITS.DIRECT_TO_MARKET);
						}
					}
						
					// finished parsing ad units
					// now setting up MobileCore
					
					mCAdUnits = new MobileCore.AD_UNITS[cAdUnitsList.size()];
					mCAdUnits = cAdUnitsList.toArray(mCAdUnits);
					
					// Any one given value creates properties, and gender is then always set, so
					// age 25 with gender -1 yields Gender.BOTH.
					if (age>=0 || ageRangeMin>=0 || ageRangeMax>=0 || genderInt >= 0 ) {
						mUserProperties = new UserProperties();
						
						if (age >= 0) {
							mUserProperties.setAge(age);
						}
						
						// The range is set only when both bounds are given.
						if (ageRangeMin >= 0 && ageRangeMax >= 0) {
							mUserProperties.setAgeRange(ageRangeMin, ageRangeMax);
						}
						
						Gender gender = Gender.BOTH;
						if (genderInt == GENDER_MALE) {
							gender = Gender.MALE;
						} else if (genderInt == GENDER_FEMALE) {
							gender = Gender.FEMALE;
						}
						
						mUserProperties.setGender(gender);
					}
					
					// A missing key reads as true, so the first init on a device unpacks the
					// preloader.
					boolean needToCopyFallbackFiles = 
							mActivity.getSharedPreferences(
									SHARED_PREFS, 
									Activity.MODE_PRIVATE).
									getBoolean(
											SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, true);
					// at this point we know we need this to be written only once
					if (needToCopyFallbackFiles) {
						// Unpacks off the UI thread; the flag is cleared only on success.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								boolean isSuccessful = loadAndStorePreloaderZip("preloader.zip");
								if (isSuccessful) {
									mActivity.getSharedPreferences(SHARED_PREFS, Activity.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
								}
							}
						}).start();
					}
					
					Log.d(LOG_TAG, "AAAA | mActivity=" + mActivity + " | mUserProperties=" + mUserProperties);
					if (mUserProperties != null) {
						MobileCore.init(mActivity, mDevHash, mLogType, mUserProperties, mCAdUnits);
					} else {
						MobileCore.init(mActivity, mDevHash, mLogType, mCAdUnits);
					}
					
					// Calls a non-public static library method by reflection to tag the setup as
					// coming from the Unity plugin; any failure is printed and init carries on.
					try {
						Method setMediationParams = MobileCore.class.getDeclaredMethod("setMediationParams", new Class[] { String.class });
				        setMediationParams.setAccessible(true);
				        setMediationParams.invoke(null, "{\"plugin\":\"unity\"}");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					// Without any ad unit names, neither the preloader copy nor library init
					// happens.
					Log.e(LOG_TAG, "you need to provide list of AD_UNITs you want to use");
				}
				
				
			}
		});
		
	}
	
	/**
	 * Passes -1 for gender, age and both range bounds, so no user properties are set.
	 */
	public void init(final String devKey, final int logType, final String... adUnits) {
		init(devKey, logType, -1, -1, -1, -1, adUnits);
	}
	
	/**
	 * An unknown ad unit name gives false without asking the library.
	 */
	public boolean isReady(String adUnit, String trigger) {
		AD_UNITS currentUnit = null;
		if (INTERSTITIAL.equalsIgnoreCase(adUnit)) {
			currentUnit = AD_UNITS.INTERSTITIAL;
		} else if (STICKEEZ.equalsIgnoreCase(adUnit)) {
			currentUnit = AD_UNITS.STICKEEZ;
		} else if (DIRECT_TO_MARKET.equalsIgnoreCase(adUnit)) {
			currentUnit = AD_UNITS.DIRECT_TO_MARKET;
		}
		
		return (currentUnit != null)? MobileCore.isReady(currentUnit, trigger) : false;
	}
	
	public boolean isStickeeShowing() {
		return MobileCore.isStickeeShowing();
	}
	
	public boolean isStickeeShowingOffers() {
		return MobileCore.isStickeeShowingOffers();
	}
	
	/**
	 * Runs on the UI thread; nothing happens before init or for an unknown ad unit name.
	 */
	public void loadAdUnit(final String adUnit, final String[] triggers) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AD_UNITS currentUnit = null;
					if (INTERSTITIAL.equalsIgnoreCase(adUnit)) {
						currentUnit = AD_UNITS.INTERSTITIAL;
					} else if (STICKEEZ.equalsIgnoreCase(adUnit)) {
						currentUnit = AD_UNITS.STICKEEZ;
					} else if (DIRECT_TO_MARKET.equalsIgnoreCase(adUnit)) {
						currentUnit = AD_UNITS.DIRECT_TO_MARKET;
					}
					
					if (currentUnit != null) {
						MobileCore.loadAdUnit(currentUnit, triggers);
					}
				}
			});
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onAdUnitEvent(AD_UNITS adUnit, EVENT_TYPE eventType,
			AD_UNIT_TRIGGER... adUnitTrigger) {
		// Sends "UNIT+EVENT+TRIGGER1+TRIGGER2": for STICKEEZ with event E and triggers A and B it
		// is "STICKEEZ+E+A+B"; with no triggers the message ends in a plus, "STICKEEZ+E+".
		if (mGameObjectName!=null) {
			StringBuilder triggerSB = new StringBuilder();
			for (AD_UNIT_TRIGGER adUnitTriggerValue : adUnitTrigger) {
				if (triggerSB.length() > 0) {
					triggerSB.append("+");
				}
				triggerSB.append(adUnitTriggerValue.toString());
			}
			
			// Upper-casing uses the default locale, which the SuppressLint note covers.
			final String finalMessage = adUnit.toString().toUpperCase() + "+" + eventType + "+" + triggerSB.toString();
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnRawEvent", finalMessage);
		}
	}

	/**
	 * Asks the library, on the UI thread, to hide an interstitial and blocks until it answers,
	 * returning what hideInterstitial reported; the field is reset first so a value from an
	 * earlier call is not returned if the listener never runs.
	 */
	public boolean onBackPressed() {
		mBackPressedHandled = false;
		new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			
			@Override
			public void onRunOnUIThread() {
				mBackPressedHandled = MobileCore.hideInterstitial();		
			}
		}).startOnUiAndWait();
		
		return mBackPressedHandled;
	}

	@Override
	public void onConfirmation(AD_UNIT_TRIGGER trigger, CallbackResponse.TYPE type) {
		// Forwards the five interstitial outcomes by name to OnConfirmation; other types, or a
		// missing game object, send nothing.
		if (mGameObjectName != null) {
			switch (type) {
			case INTERSTITIAL_BACK:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_BACK");
				break;
			case INTERSTITIAL_NOT_READY:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_NOT_READY");
				break;
			case INTERSTITIAL_QUIT:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_QUIT");
				break;
			case INTERSTITIAL_SHOW_ERROR:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_SHOW_ERROR");
				break;
			case INTERSTITIAL_ALREADY_SHOWING:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "INTERSTITIAL_ALREADY_SHOWING");
				break;
			default:
				break;
			
			}
		}
		
	}

	

	/**
	 * Registers this object for onAdUnitEvent; without this call no event messages reach Unity.
	 */
	public void setAdUnitEventListener() {
		MobileCore.setAdUnitEventListener(this);
	}
	
	public void setGameObjectForCallback(String gameObjectName) {
		mGameObjectName = gameObjectName;
	}
	
	/**
	 * Maps codes 10 to 15 to library positions: 13 gives MIDDLE_RIGHT, while 9 returns without
	 * calling the library.
	 */
	public void setStickeezPosition(int position) {
		MobileCore.EStickeezPosition pos = MobileCore.EStickeezPosition.BOTTOM_LEFT;
		switch(position) {
		case STICKEEZ_POSITION_TOP_LEFT:
			pos = MobileCore.EStickeezPosition.TOP_LEFT;
			break;
		case STICKEEZ_POSITION_TOP_RIGHT:
			pos = MobileCore.EStickeezPosition.TOP_RIGHT;
			break;
		case STICKEEZ_POSITION_MIDDLE_LEFT:
			pos = MobileCore.EStickeezPosition.MIDDLE_LEFT;
			break;
		case STICKEEZ_POSITION_MIDDLE_RIGHT:
			pos = MobileCore.EStickeezPosition.MIDDLE_RIGHT;
			break;
		case STICKEEZ_POSITION_BOTTOM_LEFT:
			pos = MobileCore.EStickeezPosition.BOTTOM_LEFT;
			break;
		case STICKEEZ_POSITION_BOTTOM_RIGHT:
			pos = MobileCore.EStickeezPosition.BOTTOM_RIGHT;
			break;
		default:
			return;
		}
		
		MobileCore.setStickeezPosition(pos);
		
	}
	
	/**
	 * Opens the transparent activity that shows the interstitial, passing the game object name so
	 * it can report the outcome; a null name means it sends no confirmation.
	 */
	public void showInterstitial() {
        if (mActivity != null) {
                Intent mcIntentActivity = new Intent(mActivity.getApplicationContext(), MCInterstitialActivity.class);
                mcIntentActivity.putExtra(MCInterstitialActivity.UNITY_GAME_OBJ_NAME, mGameObjectName);
                mActivity.startActivity(mcIntentActivity);
        }
	}
	
	/**
	 * Same as showInterstitial plus the trigger; an empty trigger makes the activity use the
	 * untriggered call.
	 */
	public void showInterstitialWithTrigger(String trigger) {
		if (mActivity != null) {
			Intent mcIntentActivity = new Intent(mActivity.getApplicationContext(), MCInterstitialActivity.class);
			mcIntentActivity.putExtra(MCInterstitialActivity.UNITY_GAME_OBJ_NAME, mGameObjectName);
			mcIntentActivity.putExtra(MCInterstitialActivity.MC_TRIGGER_NAME, trigger);
			mActivity.startActivity(mcIntentActivity);
		}
	}

	
	public void showStickee(String trigger) {
		if (mActivity != null) {
			MobileCore.showStickee(mActivity, trigger);
		}
	}
}
