/*
 * Maps the device manufacturer, and for a few brands the model name, to one of nineteen shared
 * AudioProfile instances. selectProfile walks an ordered chain of case-insensitive checks and
 * returns the first match. If nothing matches, it returns fallbackProfile. isSpecialManufacturer
 * repeats the same checks in the same order, so it returns true exactly when selectProfile would
 * return something other than the fallback. A new brand must be added to both methods to keep them
 * aligned.
 */
package com.symevan.config;

import com.symevan.utils.DeviceUtils;

public final class AudioProfileSelector {
	/**
	 * Each profile is created once when the class loads and is handed to every caller, so one
	 * instance serves all selections for its brand.
	 */
	private static AudioProfile motorolaProfile = new Rate8kRightLeft16kProfile();
	private static AudioProfile samsungProfile = new ModelAwareProfile();
	private static AudioProfile htcProfile = new Rate8k44kLeftRightProfile();
	private static AudioProfile xiaomiProfile = new ProfileVariantD();
	private static AudioProfile sonyEricssonProfile = new ProfileVariantB();
	private static AudioProfile meizuProfile = new Rate8kLeftRightCProfile();
	private static AudioProfile coolpadProfile = new Rate8kLeftRightProfile();
	private static AudioProfile kTouchProfile = new Rate8kRightLeftProfile();
	private static AudioProfile lenovoProfile = new Rate8kRightLeftBProfile();
	private static AudioProfile philipsProfile = new DefaultProfile();
	private static AudioProfile huaweiProfile = new Rate8kDeviceAwareProfile();
	private static AudioProfile hedyProfile = new Rate8k10kLeftRightProfile();
	private static AudioProfile lgeProfile = new Rate8kLeftRightBProfile();
	private static AudioProfile rk30sdkProfile = new ProfileVariantA();
	private static AudioProfile nubiaProfile = new Rate8kLeftOnlyProfile();
	private static AudioProfile gioneeProfile = new Rate10kLeftRightProfile();
	private static AudioProfile alpsProfile = new Rate10kRightLeftProfile();
	private static AudioProfile bbkProfile = new ProfileVariantC();
	private static AudioProfile fallbackProfile = new Rate8kLeftRightAltProfile();

	/**
	 * Reads manufacturer and model fresh on each call. The model is lowercased before the
	 * substring checks, so a model such as "MyCoolpad" counts even when the manufacturer is not
	 * listed.
	 */
	public static boolean isSpecialManufacturer() {
		String manufacturer = DeviceUtils.getManufacturer();
		String model = DeviceUtils.getModel();

		if ("motorola".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("samsung".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("htc".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("xiaomi".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("sony ericsson".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("meizu".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		// Coolpad devices are recognised by either the coolpad or the yulong name, in the
		// manufacturer or anywhere in the model.
		if ("coolpad".equalsIgnoreCase(manufacturer)
				|| "yulong".equalsIgnoreCase(manufacturer)
				|| model.toLowerCase().indexOf("coolpad") >= 0
				|| model.toLowerCase().indexOf("yulong") >= 0) {
			return true;
		}
		if ("k-touch".equalsIgnoreCase(manufacturer)
				|| model.toLowerCase().indexOf("k-touch") >= 0) {
			return true;
		}
		if ("lenovo".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("philips".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("huawei".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("hedy".equalsIgnoreCase(manufacturer)
				|| model.toLowerCase().indexOf("hedy") >= 0) {
			return true;
		}
		if ("lge".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("rk30sdk".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("nubia".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("GiONEE".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("alps".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		if ("BBK".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		return false;
	}

	/**
	 * Order decides overlaps. A lenovo device whose model contains "hedy" gets lenovoProfile,
	 * because the lenovo check comes before the hedy model check. A lenovo device whose model
	 * contains "coolpad" gets coolpadProfile, because that check comes earlier.
	 */
	public static AudioProfile selectProfile() {
		String manufacturer = DeviceUtils.getManufacturer();
		String model = DeviceUtils.getModel();

		if ("motorola".equalsIgnoreCase(manufacturer)) {
			return motorolaProfile;
		}
        if("samsung".equalsIgnoreCase(manufacturer)) {			
            return samsungProfile;
        } 
		if ("htc".equalsIgnoreCase(manufacturer)) {
			return htcProfile;
		} else if ("xiaomi".equalsIgnoreCase(manufacturer)) {
			return xiaomiProfile;
		} else if ("sony ericsson".equalsIgnoreCase(manufacturer)) {
			return sonyEricssonProfile;
		} else if ("meizu".equalsIgnoreCase(manufacturer)) {
			return meizuProfile;
		} else if ("coolpad".equalsIgnoreCase(manufacturer)
				|| "yulong".equalsIgnoreCase(manufacturer)
				|| model.toLowerCase().indexOf("coolpad") >= 0
				|| model.toLowerCase().indexOf("yulong") >= 0) {
			return coolpadProfile;
		} else if ("k-touch".equalsIgnoreCase(manufacturer)
				|| model.toLowerCase().contains("k-touch")) {
			return kTouchProfile;
		} else if ("lenovo".equalsIgnoreCase(manufacturer)) {
			return lenovoProfile;
		} else if ("philips".equalsIgnoreCase(manufacturer)) {
			return philipsProfile;
		} else if ("huawei".equalsIgnoreCase(manufacturer)) {
			return huaweiProfile;
		} else if ("hedy".equalsIgnoreCase(manufacturer)
				|| model.toLowerCase().indexOf("hedy") >= 0) {
			return hedyProfile;
		} else if ("lge".equalsIgnoreCase(manufacturer)) {
			return lgeProfile;
		} else if ("rk30sdk".equalsIgnoreCase(manufacturer)) {
			return rk30sdkProfile;
		}
		else if ("nubia".equalsIgnoreCase(manufacturer)) {
			return nubiaProfile;
		}
		else if ("GiONEE".equalsIgnoreCase(manufacturer)) {
			// The mixed-case literal is compared case-insensitively, so "gionee" and "GIONEE" also
			// select this profile.
			return gioneeProfile;
		}
		else if ("alps".equalsIgnoreCase(manufacturer)) {
			return alpsProfile;
		} else if ("BBK".equalsIgnoreCase(manufacturer)) {
			return bbkProfile;
		} 

		// Reached for any unmatched manufacturer, including one that differs only in spelling,
		// such as "sony" instead of "sony ericsson".
		return fallbackProfile;
	}
}
