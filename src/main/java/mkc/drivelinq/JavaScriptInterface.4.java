package mkc.drivelinq;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.fares.Item;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.fares.Manifest;

public class JavaScriptInterface {
	private web mParent;

	// Determines whether the SW Keyboard is visible or not
	@JavascriptInterface
	public boolean isSWKeyboardVisible() {
		InputMethodManager imm = (InputMethodManager) mParent.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		Log.e("JS","Result :" + imm.isActive() + " " + imm.isAcceptingText() + " " + imm.isFullscreenMode());

		return imm.isFullscreenMode();
	}

	/**
	 * Generate the Html for job events
	 * 
	 * @param params
	 *            - identifies whether this is for offered job or a
	 *            manifest/current job or a job details via logs
	 * @return Html
	 */
	@JavascriptInterface
	public String getJobEvents(String params) {
		String json = "";
		JobState job = null;

		try {
			// "job:new" prefers the current manifest leg over the current fare job. Otherwise
			// currJobToView indexes fares.Items, and -1 means nothing is selected.
			if (params.contains("job:new"))
				if (mParent.st.manifest.currLeg != null)
					job = mParent.st.manifest.currLeg;
				else
					job = mParent.st.fares.currJob;
			else if (mParent.currJobToView != -1)
				job = mParent.st.fares.Items.get(mParent.currJobToView);

			// SBR jobs get no event table, and any failure also yields an empty string.
			if (job != null && !job.Job.SBR)
				json = getJobEvents(job);
		} catch (Exception e) {
			mParent.Rec.log("JS", "getJobEvents: Error" + e.getMessage());
		}

		return json;
	}
	
	/**
	 * Embed a navigation icon to the Html
	 * 
	 * @param params - no specific purpose to the params for now
	 * @return Html
	 */
	@JavascriptInterface
	public String getNavigate(String params) {
		String json = "";
		
		try {
			JobState job = null;
			
			if (mParent.st.manifest.currLeg != null) 
				job = mParent.st.manifest.currLeg;
			else 
				job = mParent.st.fares.currJob;
			
			if (job != null && !job.Job.SBR) {
				String Items = "";

				// Have not picked up the pax
				if (job.OnBoard.TimeStamp == 0 && job.Job.PickUpCoordAppended)
					Items = "getItem('navigate:pickup')";

				// passenger onboard, not dropped off
				if (job.OnBoard.TimeStamp != 0 && job.DropOff.TimeStamp == 0 && job.Job.DropOffCordAppended)
					Items = "getItem('navigate:dropoff')";				

				if (Items.length() > 0) {
					json = "<a href=\"#\" onclick=\"" + Items + "\">";
					json += "<img src=\"../Images/Compass.png\" />";
					json += "</a>";
				}
			}
		} catch (Exception e) {
			mParent.Rec.log("JS", "getNavigate: Error" + e.getMessage());
		}

		return json;
	}

	/**
	 * Generate the Html for Job events. Used in Jobdetails and Logs
	 * 
	 * @param job
	 *            - the JobState object for which Html needs to be generated
	 * @return HTML for job
	 */
	@JavascriptInterface
	public String getJobEvents(JobState job) {
		Time t = new Time();
		t.setToNow();
		long zeroTime = 0;
		int itemCount = 0;

		// start the table and a row. Later, add as many columns as the number
		// of events
		// and close the table. Each column has an image identifying the event
		// and the time corresponding to the event.
		String json = "<table width=\"100%\" border=\"0\"><tr >";

		// received
		if (job.Received.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed80.png\" /></span>";

			t.set(job.Received.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// Arrive
		if (job.OnScene.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed29.png\" /></span>";

			t.set(job.OnScene.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// No Show
		if (job.NoShow.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed5.png\" /></span>";

			t.set(job.NoShow.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// call out
		if (job.Callout.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed6.png\" /></span>";

			t.set(job.Callout.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// Onboard
		if (job.OnBoard.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed2.png\" /></span>";

			t.set(job.OnBoard.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// Off
		if (job.DropOff.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed13.png\" /></span>";

			t.set(job.DropOff.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// cancel
		if (job.Cancel.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/fare2c.png\" /></span>";

			t.set(job.Cancel.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// All the tables should fill the space given horizontally - so
		// place empty columns if the number of events are less than
		// five.
		while (itemCount < 5) {
			json += "<td width=\"20%\"   align=\"center\">";
			json += "&nbsp;";
			json += "</td>";
			itemCount++;
		}

		// Close the tables that was opened upfront
		json += "</tr></table>";

		return json;
	}

	/**
	 * Generates a string that describes the events and positions.
	 * 
	 * @param params
	 *            identifies the JobState object at hand
	 * @return string - the description of events and location
	 */
	@JavascriptInterface
	public String getJobEventsLocations(String params) {
		String json = "";
		JobState job = null;

		// "joboffer" is tested before "job:new". In the manifest case job stays null, so the
		// manifest locations are not overwritten below.
		if (params.contains("joboffer"))
			job = mParent.st.lastJobOffer;
		else if (params.contains("job:new"))
			if (mParent.st.manifest != null && mParent.st.manifest.currJob != null)
				json = getManifestLocations();
			else
				job = mParent.st.fares.currJob;
		else if (mParent.currJobToView != -1)
			job = mParent.st.fares.Items.get(mParent.currJobToView);

		if (job != null)
			json = getJobEventsLocations(job);

		return json;
	}

	/**
	 * Generate a string describing the pickup and dropoff locations of the
	 * jobs in the current manifest. This is going to be used to display the
	 * markers in map view
	 * 
	 * @return the string describing the locations with some geospatial
	 *         information. '\n' is used as a delimiter between the locations
	 */
	@JavascriptInterface
	public String getManifestLocations() {
		// Each line has the form "address|icon|lat|lon". Any '|' in the address becomes a space
		// because '|' is the field separator. ManifestType 2 uses the pickup icon and 3 the
		// dropoff icon. Pickup coordinates win when both are appended, and other types are
		// skipped.
		Manifest manifestObj = mParent.st.manifest;
		String locations = "";
		int index = 0;

		while (index < manifestObj.Items.size()) {
			JobState job = manifestObj.Items.get(index);

			if (job.Job.ManifestType == 2 && job.Job.PickUpCoordAppended)
				locations += job.Job.PickAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";
			else if (job.Job.ManifestType == 2 && job.Job.DropOffCordAppended)
				locations += job.Job.DestAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.DropLat + "|"
						+ job.Job.DropLon + "\n";
			else if (job.Job.ManifestType == 3 && job.Job.PickUpCoordAppended)
				locations += job.Job.PickAddr.replace("|", " ") + "|../Images/dropoff.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";
			else if (job.Job.ManifestType == 3 && job.Job.DropOffCordAppended)
				locations += job.Job.DestAddr.replace("|", " ") + "|../Images/dropoff.png|" + job.Job.DropLat + "|"
						+ job.Job.DropLon + "\n";

			index++;
		}

		return locations;
	}

	/**
	 * 
	 * @param job
	 *            - The current job for which the list needs to be generated
	 * @return the string describing the sequence of events that took place with
	 *         some geospatial information. '\n' is used as a delimiter between
	 *         the events
	 */
	@JavascriptInterface
	public String getJobEventsLocations(JobState job) {
		Time t = new Time();
		t.setToNow();
		long zeroTime = 0;
		String json;
		json = "";

		// received
		if (job.Received.TimeStamp != zeroTime && job.Received.Lattitude != 0 && job.Received.Longitude != 0) {
			t.set(job.Received.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed80.png|" + job.Received.Lattitude + "|" + job.Received.Longitude
					+ "\n";
		}

		// Arrive
		if (job.OnScene.TimeStamp != zeroTime && job.OnScene.Lattitude != 0 && job.OnScene.Longitude != 0) {
			t.set(job.OnScene.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed29.png|" + job.OnScene.Lattitude + "|" + job.OnScene.Longitude
					+ "\n";
		}

		// No Show
		if (job.NoShow.TimeStamp != zeroTime && job.NoShow.Lattitude != 0 && job.NoShow.Longitude != 0) {
			t.set(job.NoShow.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed5.png|" + job.NoShow.Lattitude + "|" + job.NoShow.Longitude
					+ "\n";
		}

		// call out
		if (job.Callout.TimeStamp != zeroTime && job.Callout.Lattitude != 0 && job.Callout.Longitude != 0) {
			t.set(job.Callout.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed6.png|" + job.Callout.Lattitude + "|" + job.Callout.Longitude
					+ "\n";
		}

		// Onboard
		if (job.OnBoard.TimeStamp != zeroTime && job.OnBoard.Lattitude != 0 && job.OnBoard.Longitude != 0) {
			t.set(job.OnBoard.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed2.png|" + job.OnBoard.Lattitude + "|" + job.OnBoard.Longitude
					+ "\n";
		}

		// Off
		if (job.DropOff.TimeStamp != zeroTime && job.DropOff.Lattitude != 0 && job.DropOff.Longitude != 0) {
			t.set(job.DropOff.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed13.png|" + job.DropOff.Lattitude + "|" + job.DropOff.Longitude
					+ "\n";
		}

		// The pickup and dropoff markers come after the event markers and use the address as their
		// label.
		if (job.Job != null) {
			if (job.Job.PickUpCoordAppended)
				json += job.Job.PickAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";

			if (job.Job.DropOffCordAppended)
				json += job.Job.DestAddr.replace("|", " ") + "|../Images/dropoff.png|" + job.Job.DropLat + "|"
						+ job.Job.DropLon + "\n";
		}

		return json;
	}

	@JavascriptInterface
	public String getJobLocations(JobState job) {
		Time t = new Time();
		t.setToNow();
		String json;
		json = "";

		// Only the pickup marker is produced, with the same format as the other location lines.
		if (job.Job != null)
			if (job.Job.PickUpCoordAppended)
				json += job.Job.PickAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";

		return json;
	}
	
	/**
	 * Logs the vehicle marker usage reported by the map page
	 * 
	 * @param params
	 */
	@JavascriptInterface
	public void setVehicleMarkerCount(String params) {
		// This only logs the reported usage together with the current memory status.
		mParent.Rec.log("DriveLinQ.Map", "Vehicle Marker usage:" + params);
		mParent.Rec.log("DriveLinQ", mParent.getMemStatus(true));
	}

	/**
	 * Generate the position and the device (GPS or Network) that was the source
	 * - the information that needs to be present to display the vehicle marker
	 * 
	 * @return string representing the vehicle marker
	 */
	@JavascriptInterface
	public String getVehicleMarker() {
		// The format is "vehicleID|icon|lat|lon|accuracy". A GPS quality above 1 uses the GPS
		// position with a fixed accuracy of 10. Otherwise the last CurrentLocation is used,
		// falling back to 10000 when it has no accuracy. Without either, the result is empty.
		String data = "";
		int accuracy = 10000;

		if (mParent.TaxiLinQGPS.status.Qual > 1) {
			data = "";
			data += mParent.set.getVehicleID() + "|../Images/vehicle.png|" + mParent.TaxiLinQGPS.position.Lat + "|"
					+ mParent.TaxiLinQGPS.position.Lng + "|";

			if (mParent.TaxiLinQGPS.status.Qual > 1)
				accuracy = 10;

			data += accuracy + "\n";
		} else {
			// The marker uses whatever CurrentLocation holds right after this request, which may
			// be null.
			mParent.requestCurrentLocation();
			if (mParent.CurrentLocation != null) {
				data = "";
				data += mParent.set.getVehicleID() + "|../Images/current.png|" + mParent.CurrentLocation.getLatitude()
						+ "|" + mParent.CurrentLocation.getLongitude() + "|";

				if (mParent.CurrentLocation.hasAccuracy())
					accuracy = (int) mParent.CurrentLocation.getAccuracy();

				data += accuracy + "\n";
			}
		}
		
		Log.d("DriveLinQ", "getVehicleMarker:" + data);		

		return data;
	}

	@JavascriptInterface
	public String getMarkers(String params) {
		String json = "";

		// The tests run in this order on purpose. "jobdetails" and "joboffer" both contain "job",
		// so they must be checked before the plain "job" test. If nothing matches and no job is in
		// progress, the result is empty.
		if (params.contains("jobdetails"))
			json += getJobEventsLocations(params);
		else if (params.contains("joboffer")) {
			if (mParent.st.lastJobOffer != null)
				json += getJobLocations(mParent.st.lastJobOffer);
		} else if (params.contains("job"))
			json += getJobEventsLocations(params);
		else if (mParent.st.fares.onJob())
			json += getJobEventsLocations("job:new");

		Log.d("DriveLinQ", "getMarkers:" + json);

		return json;
	}

	@JavascriptInterface
	private String AmountToString(int amount) {
		// For example, with currency "$", 1205 gives "$12.05" and 7 gives "$0.07", because
		// single-digit cents get a leading zero.
		String currency = mParent.set.getCurrency();
		String cents = currency + (amount / 100) + ".";
		String frac = (amount % 100) + "";

		cents += frac.length() < 2 ? "0" + frac : frac;
		return cents;
	}

	private static String htmlText(String text) {
		// String.valueOf turns a null text into the literal "null" instead of throwing.
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	/**
	 * Returns the Html for Payment details of the given job.
	 * 
	 * @param params
	 *            - indicates which particular job is involved here
	 * @return The Html with the payment summary
	 */
	@JavascriptInterface
	public String getJobPayment(String params) {
		JobState job = null;

		// Job selection follows the same rules as getJobEvents. Jobs without Job details return an
		// empty string.
		if (params.contains("job:new"))
			if (mParent.st.manifest.currLeg != null)
				job = mParent.st.manifest.currLeg;
			else
				job = mParent.st.fares.currJob;
		else if (mParent.currJobToView != -1)
			job = mParent.st.fares.Items.get(mParent.currJobToView);

		return job != null && job.Job != null ? getJobPaymentDetails(job) : "";
	}

	public String getJobPaymentDetails(JobState job) {
		String json = null;

		try {
			json = "<table class='payment'>";

			// iterate through the list of items in the JobState and for every item
			// with "type" as 3 - which is the description of the fare component
			// create a row in the table denoting the description as the first
			// column and the amount in the second column
			if (job.Items != null) {
				int index = 0;

				while (index < job.Items.size()) {
					Item item = job.Items.get(index);

					// Only type 3 items, the fare components, produce a row of description and
					// amount.
					if (item.Type == 3) {
						// Prefixing "0" lets an empty Value parse as 0. A null Value is also taken
						// as 0.
						String value = item.Value == null ? "0" : "0" + item.Value;
						int intVal = Integer.parseInt(value);
						json += "<tr><td>" + htmlText(item.Description) + "</td><td>" + AmountToString(intVal) + "</td></tr>";
					}

					index++;
				}
			}

			json += "</table>";
		} catch (Exception e) {
			Log.e("DriveLinQ", "getJobDetails error:" + e.getMessage());
		}

		return json;
	}

	private String getSBRJobDetails(JobState job) {
		String json = "";

		try {
			String firstLine = job.Job.FirstLineText;

			// Only '<' and '>' are escaped in the first line, notes and extra text.
			if (firstLine != null && firstLine.length() > 0)
				json = firstLine.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			json += "<br />";
			json += "<ul class=\"sbr\">";

			if (job.Job.ServiceLocations != null) {
				int index = 0;
				// set once the first location that is not done has been shown zoomed
				boolean firstPending = false;

				while (index < job.Job.ServiceLocations.size()) {
					serviceLocation loc = job.Job.ServiceLocations.get(index);

					// Locations with a zero latitude or longitude are skipped, but index still
					// advances. The 'navigate:via' index therefore stays the position in
					// ServiceLocations, not the count of items shown.
					if (loc.Lat != 0 && loc.Lon != 0) {
						String time = "";
						String comments = "";
						String srcStatus = "";
						
						String map = "&nbsp<span class=\"map init\" onclick=\"DriveLinQ.getItem('navigate:via', '" + index + "');\" >&#61992;</span>&nbsp"; 

						if (loc.Type == 1)
							map = "&nbsp<span class=\"map dropoff\" onclick=\"DriveLinQ.getItem('navigate:via', '" + index + "');\" >&#61992;</span>&nbsp"; 

						// A time of "00:00" is treated the same as no time and is not shown.
						if (loc.TimeDate.length() > 0 && !loc.TimeDate.equalsIgnoreCase("00:00"))
							time = "<span class=\"time " + (loc.Status == 3 ? "done" : "")  + "\">" + htmlText(loc.TimeDate) + "</span>&nbsp;";

						// Status 1 (onsite) reports stop state 3 on click, while status 2 (late)
						// and unknown statuses report 1. Done stops get no click handler on the
						// address or the map icon.
						switch (loc.Status) {
						case 1:
							comments += " <span>" + htmlText(loc.Comments) + "</span>";
							srcStatus += " onsite\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 3);\"";
							map = "&nbsp<span class=\"map done\">&#61992;</span>&nbsp";
							break;
						case 2:
							map = "&nbsp<span class=\"map late\" onclick=\"DriveLinQ.getItem('navigate:via', '" + index + "');\" >&#61992;</span>&nbsp"; 
							comments += " <span>" + htmlText(loc.Comments) + "</span>";
							srcStatus += " late\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
							break;
						case 3:
							comments += " <span class=\"done\" >" + htmlText(loc.Comments) + "</span>";
							srcStatus += " done\"";
							map = "&nbsp<span class=\"map done\">&#61992;</span>&nbsp";
							break;
						default:
							comments += " <span>" + htmlText(loc.Comments) + "</span>";
							srcStatus = " \" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
						}
						comments = map + comments + getPassengersList(job.Job.passengers, loc.id);
						String state = "zoomout";
						String CSS = "zoomed";

						// Only the first location not yet done (Status 3) is shown zoomed with a
						// zoomout toggle. Done locations and all later ones are regular with
						// zoomin. A location of any Type uses up the first slot, even a Type that
						// adds no list item.
						if (firstPending || loc.Status == 3) {
							CSS = "regular";
							state = "zoomin";
						} else
							firstPending = true;

						// The class attribute is left open here. Every branch of the switch above
						// ends srcStatus with the closing quote, so any new status case must do
						// the same.
						if (loc.Type == 2) 
							json += "<li class=\"sbr " + CSS + "\" >" + time + "<span class=\"address via" + srcStatus + ">" + htmlText(loc.Address.trim()) + "</span>" + comments + "<div class=\"" + state + "\" onclick=\"zoom(this);\" >&nbsp;</div></li>";
						else if (loc.Type == 0) 
							json += "<li class=\"sbr " + CSS + "\" >" + time + "<span class=\"address pickup" + srcStatus + ">" + htmlText(loc.Address.trim()) + "</span>" + comments + "<div class=\"" + state + "\" onclick=\"zoom(this);\" >&nbsp;</div></li>";
						else if (loc.Type == 1)
							json += "<li class=\"sbr " + CSS + "\" >" + time + "<span class=\"address dropoff" + srcStatus + ">" + htmlText(loc.Address.trim()) + "</span>" + comments + "<div class=\"" + state + "\" onclick=\"zoom(this);\" >&nbsp;</div></li>";
					}
					index++;
				}
			}

			json += "</ul>";

			// Append the notes
			if (job.Job.Notes != null && job.Job.Notes.length() > 0)
				json += "<br />" + job.Job.Notes.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			if (job.Job.ExtraNotes != null && job.Job.ExtraNotes.length() > 0)
				json += "<br />" + job.Job.ExtraNotes.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			if (job.Job.ExtraInfoAppended || (job.Job.ExtraInfo != null && job.Job.ExtraInfo.length() > 0))
				json += "<br />" + job.Job.ExtraInfo.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}	
}
