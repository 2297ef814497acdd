package com.ralvenia.sdk.camera;

/**
 * The has* methods report what the device supports; isAutoFocusEnabled and isPreviewing report
 * current state.
 */
public interface ICamera {

	/**
	 * Camera API for autofocus<br>
	 * 
	 * @return the effect state : true is autofocus mode is enabled
	 */
	public abstract boolean isAutoFocusEnabled();

	/**
	 * Camera API for autofocus<br>
	 * 
	 * @return the effect state : true if autofocus is enabled on the device,
	 *         else false
	 */
	public abstract boolean hasAutoFocus();

	/**
	 * Camera API for autofocus<br>
	 * Turn on/off continuous auto focus.
	 * 
	 * @return false if the state has not changed
	 */
	public abstract boolean enableAutoFocus(boolean isEnabled);

	/**
	 * Camera API for flashlight.
	 * 
	 * @return FlashMode object (flash manager)
	 */
	public abstract IFlashManager getFlashManager();

	/**
	 * Camera API for zoom
	 * 
	 * @return zoom manager
	 */
	public abstract IZoomManager getZoomManager();

	public boolean startPreview();

	public boolean isPreviewing();

	/**
	 * Tells whether getFlashManager's flash can be used on this device.
	 */
	public boolean hasFlash();

	/**
	 * Tells whether getZoomManager's zoom can be used on this device.
	 */
	public boolean hasZoom();

	public void stopPreview();
}
