/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.gallevo;

public class MyGallevoNotificationProvider {
}
