/*
 * Holds the app's custom map-receive permission name as a constant.
 */
package it.san.smatApp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="it.san.smatApp.permission.MAPS_RECEIVE";
    }
}
