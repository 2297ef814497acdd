package com.ralvenia.sdk.camera;

public interface IZoomManager {

	/**
	 * Interface fields are implicitly public static final. ZOOM_IN and ZOOM_OUT are flags, far
	 * outside any percentage.
	 */
	static int ZOOM_IN = -2056681320;

	/**
	 * One above ZOOM_IN; both must stay distinct from real zoom levels.
	 */
	static int ZOOM_OUT = -2056681319;

	/**
	 * Set the new zoom level.
	 * 
	 * @param newZoom
	 *            : either ZOOM_IN, ZOOM_OUT or a relative value for the Zoom
	 *            level. For instance a zoom level of 100 means 100% zoom.
	 */
	public void setZoom(int newZoom);

	/**
	 * Get the current value of the zoom.
	 * 
	 * @return the current zoom level in percentage. For instance a zoom level
	 *         of 100 means 100% zoom.
	 */
	public int getCurrentZoom();

	/**
	 * Get the max zoom level.
	 * 
	 * @return the max zoom level in percentage. For instance a zoom level of
	 *         100 means 100% zoom.
	 */
	public int getMaxZoom();

	/**
	 * Get the min zoom level.
	 * 
	 * @return the min zoom level in percentage. For instance a zoom level of
	 *         100 means 100% zoom.
	 */
	public int getMinZoom();
}
