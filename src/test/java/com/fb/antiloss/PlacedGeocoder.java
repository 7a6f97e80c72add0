package com.fb.antiloss;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric's geocoder answers per instance; the app makes a new one each time, so tests use
 * this shadow, which gives every Geocoder the same address.
 */
@Implements(Geocoder.class)
public class PlacedGeocoder {
	public static final String PLACE = "深圳市福田区";

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, PLACE);
		return Collections.singletonList(address);
	}
}
