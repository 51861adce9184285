/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: a plain view holding one AMap, with the lifecycle calls of the SDK's view.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final AMap map = new AMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	/**
	 * Empty here; the SDK's MapView needs onCreate to set up its map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
