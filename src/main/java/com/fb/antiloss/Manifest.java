/*
 * Holds permission name strings as constants so code can refer to them as Java values.
 */
package com.fb.antiloss;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String MAPS_RECEIVE="com.fb.antiloss.permission.MAPS_RECEIVE";
    }
}
