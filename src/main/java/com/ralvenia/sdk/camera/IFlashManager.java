package com.ralvenia.sdk.camera;

/**
 * Manages the camera flash mode.
 */
public interface IFlashManager {
	/**
	 * Values are Android camera flash mode names; ON maps to "torch", while SNAPSHOT maps to "on".
	 */
	public enum FlashMode {
		ON("torch") /* continuously enabled */, OFF("off"), AUTO("auto"), SNAPSHOT(
				"on") /*
					 * enabled for short period of time (e.g. when taking
					 * picture)
					 */;

		public String value;

		private FlashMode(String value) {
			this.value = value;
		}

		/**
		 * Get enum type from String
		 * 
		 * @param type
		 * @return
		 */
		public static FlashMode fromValue(String type) {
			FlashMode[] enumElements = FlashMode.values();
			for (FlashMode enumElement : enumElements) {
				// Matching is exact and case-sensitive. Null or unknown strings fall back to OFF.
				if (enumElement.value.equals(type))
					return enumElement;
			}
			return OFF;
		}
	}

	/**
	 * Sets the flash mode.
	 * 
	 * @param eFlashMode
	 *            the mode
	 * @return false if the flash mode has not been set.
	 */
	boolean setFlashMode(FlashMode eFlashMode);

	FlashMode getFlashMode();
}
