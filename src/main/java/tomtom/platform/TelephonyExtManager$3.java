/*
 * An empty package-private class that declares no fields or methods.
 */
package tomtom.platform;

class TelephonyExtManager$3 {}
