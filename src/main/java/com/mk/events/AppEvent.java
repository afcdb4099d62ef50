/*
 * A mutable data holder for one event, with public numeric codes and text.
 */
package com.mk.events;

public class AppEvent {


	public static final int TYPE_TAXILINQ=1;
	
	//Data
	public long event;
	public int type;
	public int notifier;
	public int module;
	public int data;
	public String text;
}
