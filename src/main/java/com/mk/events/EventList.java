/*
 * Holds a type string and a list of AppEvent items that starts out empty.
 */
package com.mk.events;

import java.util.ArrayList;

public class EventList {
	
	public ArrayList<AppEvent> Items=null;
	public String Type;

	public EventList(){
		Items=new ArrayList<AppEvent>();
	}

}
