package com.obsatro.pnd.maplib;

/**
 * Contains resources defined in Map Library.
 */
public final class R {

    private R() {
    }

    /**
     * Container class for raw resources for map.
     */
    public static final class raw {

        /**
         * Raw resource "vertex".
         */
        public static final int vertex = 2131623950;

        /**
         * Raw resource "fragment".
         */
        public static final int fragment = 2131623936;

        /** The raw map default marker. */
        public static final int ic_map_default_marker = 2131623939;

        private raw() {
        }
    }
}
