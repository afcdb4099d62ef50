// Stand-in for com.obsatro.navapp.Utils of the TomTom NavApp SDK (IPC client of the NavApp); the tree only keeps a reference to it.
package com.obsatro.navapp;

/**
 * NavApp utility requests.
 */
public class Utils {
    Utils() {
    }
}
