package com.fb.antiloss.ui;

/**
 * The locations tab when Google is the map choice. No map is drawn, so it shows what
 * LocationFragment shows.
 */
public class MapGoogleFragment extends LocationFragment {
}
