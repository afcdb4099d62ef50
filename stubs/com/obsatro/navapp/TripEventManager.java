// Stand-in for com.obsatro.navapp.TripEventManager of the TomTom NavApp SDK (IPC client of the NavApp); the tree only keeps a reference to it.
package com.obsatro.navapp;

/**
 * Trip event requests.
 */
public class TripEventManager {
    TripEventManager() {
    }
}
