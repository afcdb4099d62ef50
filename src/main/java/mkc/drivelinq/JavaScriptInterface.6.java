package mkc.drivelinq;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import mkc.drivelinq.config.frames.FrameStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge exposed to the WebView's page script. Methods return HTML fragments. The key methods also
 * push a FrameStatus to mParent.setBottomBar, so the returned HTML is often just an empty
 * "<ul></ul>".
 */
public class JavaScriptInterface {

	private web mParent;
    
    @JavascriptInterface
    public String getJobKeys(String mode) {
    	
    	String keys = "<ul>";
    	
    	// Only "job:new" builds keys into the returned HTML. Every other mode returns "<ul></ul>"
    	// and sets the bottom bar instead.
    	if( mode.equalsIgnoreCase("job:new") ) {
    		
    		// A configured frame for the mode wins. The hard-coded keys below apply only when
    		// getFrame returns null.
    		FrameStatus frame = getFrame(mode);
    		if( frame != null ) {
    			
    			for( int i=0; i<frame.keys.size(); i++ ) {
    				int[] action = frame.keys.get(i);
    				keys += addKey(0);					
    			}
    			
    		} else {
    			
    			// Statuses without a case get no keys
        		switch( mParent.st.getStatus() ) {
	    			// Each listed status contributes exactly four addKey entries.
	    			case 2:
	    			case 3:
	    			case 4:
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
	    			break;
	        		case 5:
			    		keys += addKey(0);
			    		keys += addKey(0);
			    		keys += addKey(0);
			    		keys += addKey(0);	        			
	        		break;
	    			case 6:
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
	    			break;
	    			case 7:
	    			case 10:
	        			keys += addKey(0);
	        			keys += addKey(0);
	        			keys += addKey(0);
	        			keys += addKey(0);
	    			break;	    				
    			}
    			
    		}
    		
    	} else {
    		
    		FrameStatus frame = getFrame("job:details");
    		if( frame != null ) {
    			   			 
    			mParent.setBottomBar(mode, frame);
    			
    		} else {
    			
    			FrameStatus myframe = new FrameStatus();
    			myframe.Id = 0;
    			myframe.Sub = 0;    			
    			
   				int[] pickup = new int[] { 22 };
   				int[] complete = new int[] { 21 };   				
   				int[] left = new int[] { 0 };
   				int[] right = new int[] { 0 };
   				// The left key shows unless the first job is viewed. -1 counts as "has a previous
   				// job". With 3 fares: index 0 gives right only, index 2 gives left only, and -1
   				// gives left only.
   				if( mParent.currJobToView > 0 || mParent.currJobToView == -1 ) {
   					left = new int[] { 40 };
   				}
   				// -1 never gets a right key. With no fares, size()-1 is -1, so index 0 gets no
   				// right key either.
   				if( mParent.currJobToView < (mParent.st.fares.Items.size()-1) && mParent.currJobToView != -1 ) {
   					right = new int[] { 39 };
   				}
   				
				// With peripherals, print and a blank slot go in first. Pickup and complete then
				// move from slots one and two to slots three and four, for six entries instead of
				// four.
				if( !mParent.set.getWithPeripherals().contains("none") ) {   				
	   				int[] print = new int[] { 75 };
	   				int[] nil = new int[] { 0 };   				
	    			myframe.keys.add(print);
	    			myframe.keys.add(nil);
				}
    			
    			myframe.keys.add(pickup);
    			myframe.keys.add(complete);
    			myframe.keys.add(left);
    			myframe.keys.add(right);
    			
    			mParent.setBottomBar(mode, myframe);
    		}
    		
    	}
    	
    	// For every mode except "job:new", the result is "<ul></ul>".
    	keys += "</ul>";
    	
    	return keys;
    }
    
    @JavascriptInterface
    public void showJobItem(String mode) {
    	mParent.showJobItem(mode);
    }    
    
    
    /**
     * Always sets the "receipt" bar and returns "<ul></ul>".
     */
    @JavascriptInterface
    public String getReceiptKeys() {
    	    	
    	String keys = "<ul>";
    	
		keys += "</ul>";
		    	    	
    	FrameStatus myframe = new FrameStatus();
    	myframe.Id = 0;
    	myframe.Sub = 0;    	

		int[] close = new int[] { 24 };
		// Unlike the job-details bar, print keeps its slot as 0 when peripherals are off. The
		// receipt bar therefore always has exactly four keys in a fixed order.
		int[] print = new int[] { 0 };
		int[] left = new int[] { 0 };
		int[] right = new int[] { 0 };
		if( mParent.currJobToView > 0 || mParent.currJobToView == -1 ) {
			left = new int[] { 36 };
		}
		// Same bounds as the job-details navigation: -1 or the last index gets no right key.
		if( mParent.currJobToView < (mParent.st.fares.Items.size()-1) && mParent.currJobToView != -1 ) {
			right = new int[] { 35 };
		}
		
		if( !mParent.set.getWithPeripherals().contains("none") ) {
	    	print = new int[] { 75 };
		}
		
		myframe.keys.add(close);
		myframe.keys.add(print);
		myframe.keys.add(left);
		myframe.keys.add(right);
		
		mParent.setBottomBar("receipt", myframe);
		
    	return keys;
    }    
    
    public String getShiftreportKeys() {
    	
    	String keys = "<ul>";    	
    	
    	keys += addKey(0);
    	keys += addKey(0);
    	keys += addKey(0);
    	keys += addKey(0);	
    	
    	FrameStatus myframe = new FrameStatus();
    	myframe.Id = 0;
    	myframe.Sub = 0;    	

		int[] close = new int[] { 75 };
		    	
		myframe.keys.add(new int[] { 0 });
		myframe.keys.add(close);
		myframe.keys.add(new int[] { 0 });
		myframe.keys.add(new int[] { 0 });
		
		mParent.setBottomBar("shift:report", myframe);		
		
    	keys += "</ul>";
		    	    		
    	return keys;
    }
    
    @JavascriptInterface
    public String getActiveJobListKeys(String key) {
    	    	
    	String keys = "<ul>";    	    	
    	    	
		// A configured "active:list" frame wins. Otherwise all four slots are 0.
		FrameStatus frame = getFrame("active:list");
		if( frame != null ) {
			   			 
			mParent.setBottomBar(key, frame);
			
		} else {
			
			FrameStatus myframe = new FrameStatus();
			myframe.Id = 0;
			myframe.Sub = 0;    			
				
			myframe.keys.add(new int[] { 0 });
			myframe.keys.add(new int[] { 0 });
			myframe.keys.add(new int[] { 0 });
			myframe.keys.add(new int[] { 0 });
		
			mParent.setBottomBar(key, myframe);
		}    	
    	    	    	
		keys += "</ul>";
			    	    		
    	return keys;    	
    }    
    
    @JavascriptInterface
    public String getJobListKeys(String key) {
    	    	
    	String keys = "<ul>";    	    	
    	// "all" looks up the "job:list" frame. Any other key is used directly as the frame name
    	// and as the bar key.
    	if( key.contentEquals("all") ) {
    		
    		FrameStatus frame = getFrame("job:list");
    		if( frame != null ) {
    			   			 
    			mParent.setBottomBar(key, frame);
    			
    		} else {
    			
    			FrameStatus myframe = new FrameStatus();
    			myframe.Id = 0;
    			myframe.Sub = 0;    			
    			
	   			int[] close = new int[] { 23 };   			
	   				
    			myframe.keys.add(new int[] { 0 });
    			myframe.keys.add(close);
    			myframe.keys.add(new int[] { 0 });
    			myframe.keys.add(new int[] { 0 });
    		
    			mParent.setBottomBar(key, myframe);
    		}
    		
    	} else {
    		
    		FrameStatus frame = getFrame(key);
    		if( frame != null ) {
    			   			 
    			mParent.setBottomBar(key, frame);
    			
    		} else {
    			
    			FrameStatus myframe = new FrameStatus();
    			myframe.Id = 0;
    			myframe.Sub = 0;    			
    			
	   			int[] first = new int[] { 165 };
	   			int[] close = new int[] { 168 };
	   			int[] left = new int[] { 167 };
	   			int[] right = new int[] { 169 };	   			    			
    				
    			myframe.keys.add(first);
    			myframe.keys.add(close);
    			myframe.keys.add(left);
    			myframe.keys.add(right);
    		
    			mParent.setBottomBar(key, myframe);
    		}
    	}
		
    	keys += "</ul>";
			    	    		
    	return keys;
    }     
    
    @JavascriptInterface
    public String getJobList(String mode) {
    	
    	// This loading text is returned unchanged when the chosen source is null. If parsing
    	// throws, content keeps whatever it held before the exception.
    	String content = "<center><br /><h4>" + mParent.string(R.string.LOADING,"LOADING") + "</h4></center>";
    	
    	try {
    		
    		if( mode.contentEquals("all") ) {
    			
    			content = getJobHistoryList(mode);
    			
    		} else if( mode.contentEquals("unassigned") ) {
    			
    			if( mParent.st.Unassigned != null ) {
    				// Each source must hold its rows at result.data. A missing level throws and is
    				// swallowed below.
    				content = getUnassigned(mParent.st.Unassigned.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else if( mode.contentEquals("nexthours") ) {
    			
    			if( mParent.st.nextHours != null ) {
    				content = getNextHours(mParent.st.nextHours.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else if( mode.contentEquals("nextday") ) {
    			
    			if( mParent.st.nextDay != null ) {
    				content = getNextDay(mParent.st.nextDay.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else if( mode.contentEquals("preassigned") ) {
    			
    			if( mParent.st.preAssigned != null ) {
    				content = getPreassigned(mParent.st.preAssigned.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else {
    			// Any mode not listed above gets the no-info message.
    			content = "<center><br /><h3>" + mParent.string(R.string.FUTURE_JOBS_NO_INFO,"FUTURE_JOBS_NO_INFO") + "</h3></center>";
    		}    		    		    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	    	
    	return content;
    }
    
    private String getUnassigned(JSONArray mArray) {
    	
    	// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared.
    	// Parsing uses the default time zone because the pattern has no zone field.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");		
		
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	// A null array yields an empty list. An empty array yields the "nothing" message
	    	// without any list markup.
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.JOBS_NOTHING,"JOBS_NOTHING") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			int zone = item.getInt("pick_up_zone");
	    			
	    			String position = "";
	    			
	    			// When this flag is set, the position column stays empty. Otherwise the zone
	    			// alias is used, falling back to the numeric zone.
	    			if( !mParent.set.isEnabled6(16384L) ) {
	    				if( item.has("pick_up_zone_alias") ) position = item.getString("pick_up_zone_alias");
	    				if( position.length()==0 ) position = String.valueOf(zone);
	    			}
	    			
	    			int fare_number = item.getInt("fare_number");
	    			// getInt throws for a missing or non-numeric field. The row then never
	    			// appears, and the catch ends the list at the previous item.
	    			item.getInt("passengers_count");
	    			String pickup_address = "";
	    			
	    			if( item.has("pick_up_address") ) pickup_address = item.getString("pick_up_address");
	    			
	    			Date pu = format.parse(item.getString("pick_up_time"));    			
	    			new SimpleDateFormat("HH:mm").format(pu);    			    			
	    			    			
	    			Double pu_lat = item.getDouble("pick_up_lat");
	    			Double pu_lng = item.getDouble("pick_up_lng");    			
	    			
	    			String vehicle_type = "VT:ANY";
	    			JSONArray vehicle_types = item.getJSONArray("vehicle_types");
	    			
	    			// An empty array keeps "VT:ANY". Otherwise the text is "VT:" plus each type
	    			// followed by a space, e.g. "VT:Sedan Van ".
	    			if( vehicle_types!=null ) {
	    				if( vehicle_types.length()>0 ) {
	    					vehicle_type = "VT:";
	    					for( int x=0; x<vehicle_types.length(); x++ ) {
	    						vehicle_type += vehicle_types.getString(x) + " ";
	    					}
	    				}
	    			}
	    			
	    			String distance = mParent.getDistanceTo(pu_lat,pu_lng);
	    			
	    			// A server-supplied distance replaces the locally computed one.
	    			if( item.has("distance") ) {
	    				double dist = item.getDouble("distance");
	    				if( mParent.set.isEnabled2(1073741824L) ) {
	    					// Converts kilometres to miles: 10 km becomes "6.21 mi". String.format
	    					// uses the default locale, so the decimal separator may be a comma.
	    					dist = dist * 0.621371192;
	    					distance = String.format("%.2f mi",dist);
	    				} else {
	    					distance = String.format("%.2f km",dist);
	    				}
	    			}
					
	    			// fare_number is an int, so only digits reach the inline handler.
	    			result += "<li onclick='sendBid(" + fare_number + ");'>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += "#" + fare_number + " " + TextUtils.htmlEncode(pickup_address) + "<br />" + TextUtils.htmlEncode(vehicle_type);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result += TextUtils.htmlEncode(position) + "<br />" + distance;
		    				result += "</td>";
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }
    
    /**
     * Same fields as getUnassigned, but shows pickup time instead of fare and address. Rows are
     * not clickable, and the server distance is ignored.
     */
    private String getNextHours(JSONArray mArray) {
    	
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");		
		
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.FUTURE_JOBS_NOTHING_NEXT_HOURS,"FUTURE_JOBS_NOTHING_NEXT_HOURS") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			int zone = item.getInt("pick_up_zone");
	    			
	    			String position = "";
	    			
	    			if( !mParent.set.isEnabled6(16384L) ) {
	    				if( item.has("pick_up_zone_alias") ) position = item.getString("pick_up_zone_alias");
	    				if( position.length()==0 ) position = String.valueOf(zone);
	    			}
	    			
	    			item.getInt("fare_number");
	    			item.getInt("passengers_count");
	    			
	    			Date pu = format.parse(item.getString("pick_up_time"));    			
	    			// Shows hours and minutes only, e.g. "14:05".
	    			String isodate = new SimpleDateFormat("HH:mm").format(pu);    			    			
	    			    			
	    			Double pu_lat = item.getDouble("pick_up_lat");
	    			Double pu_lng = item.getDouble("pick_up_lng");    			
	    			
	    			String vehicle_type = "VT:ANY";
	    			JSONArray vehicle_types = item.getJSONArray("vehicle_types");
	    			
	    			if( vehicle_types!=null ) {
	    				if( vehicle_types.length()>0 ) {
	    					vehicle_type = "VT:";
	    					for( int x=0; x<vehicle_types.length(); x++ ) {
	    						vehicle_type += vehicle_types.getString(x) + " ";
	    					}
	    				}
	    			}
	    			
	    			String distance = mParent.getDistanceTo(pu_lat,pu_lng);
	    			
	    			result += "<li>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += isodate + "<br />" + TextUtils.htmlEncode(vehicle_type);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result += TextUtils.htmlEncode(position) + "<br />" + distance;
		    				result += "</td>";
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }
    
    private String getNextDay(JSONArray mArray) {
    	
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.FUTURE_JOBS_NOTHING_NEXT_DAY,"FUTURE_JOBS_NOTHING_NEXT_DAY") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			// In this feed "zone" is the number and "pick_up_zone" is the display name.
	    			// The other lists read pick_up_zone as an int.
	    			int zone = item.getInt("zone");
	    			
	    			String zone_name = "";
	    			
	    			if( item.has("pick_up_zone") ) zone_name = item.getString("pick_up_zone");
	    			if( zone_name.length() == 0 ) zone_name = String.valueOf(zone);
	    			
	    			String time_range = item.getString("time_range");
	    			int booking_count = item.getInt("booking_count");
	    			
	    			result += "<li>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += TextUtils.htmlEncode(zone_name);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result += TextUtils.htmlEncode(time_range);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					// Appended as the plain int.
		    					result += booking_count;
		    				result += "</td>";		    					    				
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }
    
    
    private String getPreassigned(JSONArray mArray) {
    	
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.FUTURE_JOBS_NOTHING_ASSIGNED,"FUTURE_JOBS_NOTHING_ASSIGNED") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			int fare_number = item.getInt("fare_number");
	    			    			    			
	    			Date pu = format.parse(item.getString("pick_up_time"));    			
	    			String isodate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pu);
	    			
	    			String passenger = "";
	    			
	    			JSONArray passengers = item.getJSONArray("passengers");
	    			if( passengers != null ) {
	    				for( int y=0; y<passengers.length(); y++ ) {
	    					JSONObject passengerItem = passengers.getJSONObject(y);
	    					
	    					// "name" takes precedence. "passenger_name" is read only when "name"
	    					// is absent.
	    					if( passengerItem.has("name") ) {	    					
		    					// org.json's getString returns the text "null" for a JSON null, so
		    					// such names are skipped.
		    					if( !passengerItem.getString("name").contentEquals("null") ) {
		    						passenger += "<span class='passenger'>" + TextUtils.htmlEncode(passengerItem.getString("name")) + "</span>";
		    					}
	    					} else if( passengerItem.has("passenger_name") ) {
	    						if( !passengerItem.getString("passenger_name").contentEquals("null") ) {
	    							passenger += "<span class='passenger'>" + TextUtils.htmlEncode(passengerItem.getString("passenger_name")) + "</span>";
	    						}	    						
	    					}
	    					
	    					// Phone numbers appear only when this flag is set.
	    					if( passengerItem.has("phone") && mParent.set.isEnabled6(2L) ) {
	    						Log("http getPreassigned phone:" + passengerItem.getString("phone"));
	    						if( !passengerItem.getString("phone").contentEquals("null") ) {
	    							passenger += "<span class='phone'>" + TextUtils.htmlEncode(passengerItem.getString("phone")) + "</span>";
	    						}
	    					}	    					
	    					
	    					// Checks all passenger text so far, not just this passenger. A later
	    					// passenger with nothing shown still adds a line break.
	    					if( passenger.length()>0 ) passenger += "<br />";	    					
	    				}
	    			}
	    			
	    			String locations = "";
	    			
	    			JSONArray locations_item = item.getJSONArray("locations");
	    			if( locations_item != null ) {
	    				for( int y=0; y<locations_item.length(); y++ ) {
	    					JSONObject location = locations_item.getJSONObject(y);
	    					locations += "&nbsp;&nbsp;&nbsp;<span ";
	    					
	    					if( location.getString("stop_type").contains("Pickup") ) {
	    						locations += "class='address pickup'";
	    					}
	    					if( location.getString("stop_type").contains("Dropoff") ) {
	    						locations += "class='address dropoff'";
	    					} else {
	    						locations += "class='address via'";
	    					}
	    						    					
	    					// Each stop is indented with three non-breaking spaces and ends with a
	    					// line break.
	    					locations += ">" + TextUtils.htmlEncode(location.getString("address")) + "</span><br />";
	    				}
	    			}	    				    						    								
	    			
	    			result += "<li>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += "<span class='time'>" + isodate + "</span>" + " #" + fare_number + "<br/>" + passenger + locations;
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result = "" + result;
		    				result += "</td>";
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }    
    
    
}
