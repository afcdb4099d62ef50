package com.obsatro.pnd.maplib;

import java.util.StringTokenizer;

/**
 * Immutable class to store and compare application version.
 */
public final class  Version implements Comparable<Version> {
   private final int mMajor;
   private final int mMinor;

   private static final String SEPARATOR = ".";
   /**
    * Shared result for null, empty or separator-only input.
    */
   private static final Version NULL_VERSION = new Version(0, 0);

   Version(int major, int minor) {
      mMajor = major;
      mMinor = minor;
   }

   public int getMajor() {
      return mMajor;
   }

   public int getMinor() {
      return mMinor;
   }

   /**
    * Parse a string and create Version object.
    * @param versionStr String with format major.minor
    * @return Version object, 0.0 if versionStr is <code>null</code> or empty
    * @throws IllegalArgumentException If versionStr has invalid format
    * @throws NumberFormatException If a version component is not a number
    */
   public static Version parseVersion(String versionStr) throws IllegalArgumentException,
                                                                NumberFormatException {
      if (versionStr == null || versionStr.isEmpty()) {
         return NULL_VERSION;
      }
      // Empty tokens are dropped, so "3..7" parses as 3.7 and "." as 0.0.
      StringTokenizer token = new StringTokenizer(versionStr, SEPARATOR, false);
      if (!token.hasMoreTokens()) {
	      return NULL_VERSION;
      }
      int major = Integer.parseInt(token.nextToken());
      // A single number means minor 0, so "3" gives 3.0.
      int minor = 0;
	   if (token.hasMoreTokens()) {
		   minor = Integer.parseInt(token.nextToken());
	   }
	   // More than two components, as in "3.7.1", are rejected.
	   if (token.hasMoreTokens()) {
            throw new IllegalArgumentException("Invalid version format: "+versionStr);
	   }
	   return new Version(major, minor);
   }

   @Override
   public String toString() {
      return mMajor + SEPARATOR + mMinor;
   }

   @Override
   public int hashCode() {
      // Major goes in the high 16 bits, so 2.5 hashes to 131077.
      return (mMajor << 16) + mMinor;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if (o == null) {
         return false;
      }
      if (!(o instanceof Version)) {
         return false;
      }
      Version that = (Version) o;
      return (mMajor == that.mMajor) && (mMinor == that.mMinor);
   }

   @Override
   public int compareTo(Version arg) {
      if (arg == this) {
         return 0;
      }
      // Comparison is numeric, not textual, so 1.10 sorts after 1.9.
      int compared = mMajor - arg.mMajor;
      if (compared != 0) {
         return compared;
      }
      compared = mMinor - arg.mMinor;
      if (compared != 0) {
         return compared;
      }
      return 0;
   }
}
