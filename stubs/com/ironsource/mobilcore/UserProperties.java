// Stand-in for the ad SDK's user properties (the ad service is not rebuilt here).
package com.ironsource.mobilcore;

public class UserProperties {

	public enum Gender {
		MALE, FEMALE, BOTH
	}

	private Integer mAge;
	private String mAgeRange;
	private Gender mGender;

	public void setAge(int age) {
		mAge = age;
	}

	public void setAgeRange(int min, int max) {
		mAgeRange = min + "-" + max;
	}

	public void setGender(Gender gender) {
		mGender = gender;
	}

	/** What was set; null where nothing was. */
	@Override
	public String toString() {
		return "age=" + mAge + " ageRange=" + mAgeRange + " gender=" + mGender;
	}
}
