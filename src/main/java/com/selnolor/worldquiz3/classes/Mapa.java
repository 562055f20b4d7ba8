/*
 * Converts between screen pixels and map units for the current camera. The visible window is
 * zoomWidth by zoomHeight map pixels centred on centerX, centerY, stretched over screenWidth by
 * screenHeight. clone copies every field into an independent object.
 */
package com.selnolor.worldquiz3.classes;

import cat.lib.geometry.Point;

/**
 * Camera over the map. centerX, centerY, zoomWidth and zoomHeight are map pixels (map units x
 * densitat); the territories' points are map units.
 */
public class Mapa {

	public float densitat = 1;
	public int screenWidth = -1;
	public int screenHeight = -1;
	public float proporcio = 1;
	public int zoomWidth = 0;
	public int zoomHeight = 0;
	public int centerX = 0;
	public int centerY = 0;
	public int tempCenterX = 0;
	public int tempCenterY = 0;
	public boolean working = false;

	@Override
	public Mapa clone() {

		Mapa nou = new Mapa();
		nou.densitat = densitat;
		nou.screenWidth = screenWidth;
		nou.screenHeight = screenHeight;
		nou.proporcio = proporcio;
		nou.zoomWidth = zoomWidth;
		nou.zoomHeight = zoomHeight;
		nou.centerX = centerX;
		nou.centerY = centerY;
		nou.tempCenterX = tempCenterX;
		nou.tempCenterY = tempCenterY;
		nou.working = working;
		return nou;
	}

	public Point screenToBitmap(double x, double y) {

		// Example: with screenWidth 480, zoomWidth 960, centerX 1000 and densitat 2, x = 240 gives
		// (480 + 1000 - 480) / 2 = 500 map units, which is the camera centre.
		double bx = (x * zoomWidth / screenWidth + centerX - zoomWidth / 2.0) / densitat;
		double by = (y * zoomHeight / screenHeight + centerY - zoomHeight / 2.0) / densitat;
		return new Point(bx, by);
	}

	public Point screenToIntBitmap(double x, double y) {

		Point p = screenToBitmap(x, y);
		return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	public Point bitmapToScreen(double x, double y) {

		// Inverse of screenToBitmap. With zoomWidth or zoomHeight still at their initial 0, the
		// double division yields infinite or NaN coordinates.
		double sx = (x * densitat - centerX + zoomWidth / 2.0) * screenWidth / zoomWidth;
		double sy = (y * densitat - centerY + zoomHeight / 2.0) * screenHeight / zoomHeight;
		return new Point(sx, sy);
	}

	public Point bitmapToScreen(Point p) {

		return bitmapToScreen(p.getX(), p.getY());
	}

	public double bitmapToScreen(double length) {

		// Lengths scale by the width ratio only, so they match vertical distances only when the
		// screen and the zoom window share an aspect ratio.
		return length * densitat * screenWidth / zoomWidth;
	}

	public double screenToBitmap(double length) {

		return length * zoomWidth / screenWidth / densitat;
	}
}
