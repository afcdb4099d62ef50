/*
 * Builds an XML report of payment and trip events for the current job and uploads it once the trip
 * ends. Init starts or keeps the report document and then adds a header and a fresh transaction.
 * AddEvent and AddEventForData append event elements stamped with position, GMT time and sometimes
 * the transaction uuid. After every change, refreshJobReport passes the document to the parent's
 * fares object. The first TripDone seen by AddEventForData adds a receipt and calls Send, which
 * zips the report, signs it with MD5 and HMAC-SHA1, and PUTs it asynchronously.
 */
package com.mk.events;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.mk.utils.Base64_2;
import com.mk.utils.FileSystemUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mkc.drivelinq.Payment;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.config.Settings;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.web;
import mkc.drivelinq.xml.XmlSimpleDoc;

public class EventsRecorder {

	/**
	 * The charges, fee and tip of this job state feed both the total and the payment event fields;
	 * InitTransaction replaces it.
	 */
	public JobState currentTransaction=null;
	/**
	 * This value is written only into PaymentStart, PaymentDone, Swipe and Receipt events, and
	 * Init clears it to an empty string.
	 */
	public String transactionUuid="";
	/**
	 * Set by the first TripDone in AddEventForData, so Send runs at most once between calls to
	 * Init.
	 */
	boolean mSent=false;
	public XmlSimpleDoc doc = null;
	public web mParent=null;
	/**
	 * Holds -1 when there is no job; Init compares it with the job number to decide whether to
	 * keep the current document.
	 */
	long currJobNumber=-1;

	public EventsRecorder(web Parent)
	{
		mParent=Parent;
		// mParent is assigned first because Init reads settings and fares through it; Init(null)
		// always creates a new document, so doc is non-null before any event is added.
		Init(null);
	}

	/**
	 * Returns the current job amount to charge the rider: trip total, plus the job fee
	 * when the trip charges carry no fee, plus the tip.
	 *
	 * @return the total, or 0 when there is no current transaction
	 */
	public int getCurrentTransactionTotal() {

		int ret=0;
		if (currentTransaction!=null)
		{
			ret=currentTransaction.TripCharges.Total();
			// Example: Total 1000, Fee() 0, Fee 150 and Tip 200 give 1350; with Fee() at 50 the
			// job fee is skipped and the result is 1200.
			if (currentTransaction.TripCharges.Fee()<=0)
				ret+=currentTransaction.Fee;
			ret+=currentTransaction.Tip;
		}
		return ret;
	}

	public void InitTransaction()
	{
		// A new empty job offer is attached so that AddEventForData can read the job fields
		// without hitting a null Job.
		currentTransaction=new JobState();
		currentTransaction.Job=new inJobOffer();
	}

	public String getGmtTime()
	{
		final Date currentTime = new Date();
		// The date and time are formatted in GMT whatever the device zone is, and the zone name is
		// appended to the string.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(currentTime);
	}

	public XmlSimpleDoc.XmlElement AddEvent(EventIDs code)
	{
		return AddEvent(code,null);
	}

	public XmlSimpleDoc.XmlElement AddEvent(EventIDs code,XmlSimpleDoc.XmlElement dat)
	{
		// The event element is appended to the document body, so Init must already have created
		// doc.
		XmlSimpleDoc.XmlElement event =doc.body.Add("event");
		event= StampEvent(event,code);
		// The detail name (for example "swipe") is added to the caller's element as its id before
		// that element is nested under "data".
		if (dat!=null) {
			dat.Add("id", code.getDataID());
			event.Add("data", dat);
		}
		refreshJobReport();
		return event;
	}

	public XmlSimpleDoc.XmlElement AddReceipt()
	{
		return AddEventForData(EventIDs.Receipt).AddXmlFromString("receipt", XmlSimpleDoc.escapeStringForXml(mParent.getReceipt(false)));
	}

	/**
	 * Each constant pairs a category, returned by getID, with a detail name returned by toString
	 * and getDataID. PaymentStart and TripStart both use "start", so only the category tells them
	 * apart.
	 */
	public enum EventIDs
	{
		PaymentStart(EventID.Payment) { public String toString(){return "start";}},
		Swipe(EventID.Payment) { public String toString(){return "swipe";}},
		Post(EventID.Payment) { public String toString(){return "post";}},
		Response(EventID.Payment) { public String toString(){return "response";}},
		SignatureRequest(EventID.Payment) { public String toString(){return "signature request";}},
		SignatureResponse(EventID.Payment){ public String toString(){return "signature response";}},
		ReferralRequest(EventID.Payment){ public String toString(){return "referral request";}},
		ReferralResponse(EventID.Payment){ public String toString(){return "referral response";}},
		Receipt(EventID.Payment){ public String toString(){return "receipt";}},
		PaymentDone(EventID.Payment){ public String toString(){return "done";}},
		TripStart(EventID.Trip){ public String toString(){return "start";}},
		TripDone(EventID.Trip){ public String toString(){return "done";}};

		private final EventID id;

		EventIDs(EventID id){ this.id = id; }

		public String getID(){ return id.toString(); }
		public String getDataID(){ return toString(); }

	}

	public enum EventID
	{
		Payment{ public String toString(){return "payment";}},
		Trip{ public String toString(){return "trip";}};
	}

	/**
	 * Position comes from CurrentLocation, then from TaxiLinQGPS; with neither available, lat and
	 * lng are empty strings. The element passed in is filled and returned, and no new one is
	 * created.
	 */
	public XmlSimpleDoc.XmlElement StampEvent(XmlSimpleDoc.XmlElement parent,EventIDs code)
	{
		String lng="";
		String lat="";
		Location lastGPS=mParent.CurrentLocation;
		if (lastGPS != null) {
			lng=""+lastGPS.getLongitude();
			lat=""+lastGPS.getLatitude();
		} else if (mParent.TaxiLinQGPS!=null){
			lat = "" + mParent.TaxiLinQGPS.position.Lat;
			lng = "" + mParent.TaxiLinQGPS.position.Lng;
		}
		XmlSimpleDoc.XmlElement event =parent;
		event.Add("id", code.getID());
		event.Add("datetime", getGmtTime());
		event.Add("lat", "" + lat);
		event.Add("lng", "" + lng);
		// Only these four codes carry the uuid; other payment events such as Post or Response do
		// not.
		if (code==EventIDs.PaymentStart || code==EventIDs.PaymentDone || code==EventIDs.Swipe || code==EventIDs.Receipt)
				{
			event.Add("uuid", "" + transactionUuid);
		}

		return event;
	}

	/**
	 * Creates an event with an empty data child and returns that child, so the caller adds its
	 * fields inside data rather than on the event.
	 */
	public XmlSimpleDoc.XmlElement AddEventForData(EventIDs code)
	{
		XmlSimpleDoc.XmlElement event =doc.body.Add("event");
		XmlSimpleDoc.XmlElement data =event.Add("data");

		if (code==EventIDs.PaymentStart || code==EventIDs.PaymentDone)
		{
			// Any exception, for example from missing job fields, is swallowed, and data keeps
			// whatever fields were added before it occurred. The surcharge field always includes
			// the job fee.
			try {
				data.Add("tripid", "" + currentTransaction.Number)
						.Add("hosttripid", "" + currentTransaction.Job.JobNumber)
						.Add("transtype", currentTransaction.Job.AmountType == inJobOffer.AMT_TYPE_PRE_AUTH ? "pre-auth" : "sale")
						.Add("fare", "" + currentTransaction.TripCharges.Fare())
						.Add("extras", "" + currentTransaction.TripCharges.Extras())
						.Add("tax", "" + currentTransaction.TripCharges.Tax())
						.Add("discount", "" + currentTransaction.TripCharges.Discount())
						.Add("others", "" + currentTransaction.TripCharges.Charges())
						.Add("tolls", "" + currentTransaction.TripCharges.Tolls())
						.Add("surcharge", "" + (currentTransaction.TripCharges.Surcharge() + currentTransaction.Fee))
						.Add("tip", "" + currentTransaction.Tip)
						.Add("total", "" + getCurrentTransactionTotal())
						.Add("ShiftUuid", "" + getShiftUuid())
						.Add("provider", "" + getProvider());
			}catch(Exception ex)
			{
				ex.hashCode();
			}
		}

		// The event is stamped after data has been created, so the data child comes before id,
		// datetime, lat and lng in the XML.
		StampEvent(event,code);

		data.Add("id",code.getDataID());

		// the trip report is sent only once, when the trip ends
		if (code==EventIDs.TripDone && !mSent) {
			// mSent is set before the upload and stays true even if Send fails. The Receipt event
			// is added before Send so that the uploaded report includes it.
			mSent=true;
			AddReceipt();
			Send();
		}

		refreshJobReport();

		return data;
	}

	private String getProvider() {
		String provider="";
		provider=mParent.pay.getProvider();

		return provider;
	}

	private String getShiftUuid()
	{
		String ret="";
		ret=mParent.st.Shift.ShiftUUid();
		return ret;
	}

	public void Init(JobState currentJob)
	{
		//if the passed job is null or not the current job we reset the base doc, otherwise
		//the current report stays in place
		boolean reset=(currentJob == null || currentJob.Number != currJobNumber);
		if (reset)
			doc = new XmlSimpleDoc("report");

		// A null job stores -1, which never matches a real job number on the next call with that
		// job unless the number is itself -1.
		currJobNumber=currentJob==null ? -1 : currentJob.Number;
		// The header is added on every Init, so a report that was kept gets another set of header
		// elements.
		AddReportHeader();
		InitTransaction();
		transactionUuid="";
		mSent=false;
	}

	public void AddReportHeader()
	{
		Settings Set=mParent.set;
		// The first failing getter ends the header silently, and later fields are not added.
		try {
			doc.body.Add("version", Set.getVersion());
			doc.body.Add("company", Set.getCompany());
			doc.body.Add("fleet", Set.getFleet());
			doc.body.Add("tag", Set.getTag());
			doc.body.Add("driver", Set.getDriverID());
			doc.body.Add("vehicle", Set.getVehicleID());
			doc.body.Add("mac", Set.getWiFiMac());
			doc.body.Add("sn", Set.getSN());
		}catch (Exception ex)
		{
			ex.hashCode();
		}
		refreshJobReport();
	}

	public void Send() {



		String urlString=mParent.set.getUrlEventRecording();
		// With no URL or no payment processor, nothing is written or uploaded.
		if(urlString.equals(""))//don't send
			return;

		if (mParent.pay.Type==Payment.PROCESSOR_NONE)
			return;

		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
			SimpleDateFormat timeGMFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			timeGMFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String currentTime = timeFormat.format(cal.getTime());
			String currentGMTime=timeGMFormat.format(cal.getTime());
			// The zip name is driver id, upper-cased serial and local time, for example D7_AB12_
			// followed by the yyyy-MM-dd-HHmmss stamp and .zip. Only this name goes into the URL
			// and the signature.
			String fileName = mParent.set.getDriverID() + "_" + mParent.set.getSN().toUpperCase(Locale.US);
			String formattedTime=currentTime;
			String formattedName = fileName + "_" + formattedTime;

			String zipName = fileName + "_" + formattedTime + ".zip";
			/**
			 * write the report to a file
			 */
			File tempXMLFile = getTempFile(formattedName, "xml");
			// createTempFile adds its own random part to these names, so the temp files on disk
			// differ from zipName.
			File tempZipFile = getTempFile(formattedName, "zip");

			writeReport(getCurrentReport(), tempXMLFile);
			/**
			 * convert text to Zip file
			 */
			ZipFile(tempXMLFile, formattedName + ".xml", tempZipFile);


			// The MD5 is computed over the finished zip bytes, read in 8 KB chunks.
			FileInputStream fis = new FileInputStream(tempZipFile);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] dataBytes = new byte[8192];

			int nread = 0;
			while ((nread = fis.read(dataBytes)) > 0) {
				md.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md.digest();

			StringBuffer hexString = new StringBuffer();
			// Each digest byte becomes two lowercase hex digits, with zero padding below 0x10, so
			// 0x0A becomes "0a" and the string is always 32 characters.
			for (int i = 0; i < mdbytes.length; i++) {
				if ((mdbytes[i] & 0xFF) < 0x10) {
					hexString.append("0"
							+ Integer.toHexString(0xFF & mdbytes[i]));
				} else {
					hexString.append(Integer.toHexString(0xFF & mdbytes[i]));
				}
			}
			fis.close();


			// The method, hex MD5, zip name and GMT time are joined with no separators. The same
			// MD5 text and time are also sent in the Content-MD5 and Date headers.
			String stringToSign = "PUT" + hexString + zipName + currentGMTime;
			String hash = calculateRFC2104HMAC(stringToSign, "HMAC_SECRET_PLACEHOLDER");
			OkHttpClient client = new OkHttpClient();
			RequestBody requestBody = RequestBody.create(MediaType.parse("binary/octet-stream"), tempZipFile);
			Request request = new Request.Builder()
					.header("Authorization", mParent.set.getCompany().toUpperCase(Locale.US) + " 1:" + hash)
					.header("Date", currentGMTime)
					.header("Content-MD5", hexString + "==")
					.header("User-Agent", mParent.set.getCompany() + "/1.0")
					.url(urlString + zipName)
					.put(requestBody)
					.build();

						// The timeout is set on the client before the call is enqueued so that it
						// applies to this request.
						client.setConnectTimeout(20, TimeUnit.SECONDS);

			// The upload runs asynchronously, and both callbacks only log, so the caller never
			// learns whether it succeeded.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
				}

				@Override
				public void onResponse(Response response) throws IOException {

					if (!response.isSuccessful()) {
						Log.d("EventsRecorder.Send", response.request().urlString() + " PUT Error:" + response.message());
					} else {
						Log.d("EventsRecorder.Send", response.request().urlString() + " PUT:" + response.message());
					}
					// The response body is closed on both paths to release the connection.
					response.body().close();
				}
			});


		} catch (Exception e){
			// A failure before the enqueue is only printed, and no retry follows.
			e.printStackTrace();
		}
	}





	/**
	 * Reads the XML file line by line and discards the lines, ignoring any error. It then always
	 * calls copyFile with external storage, the zip file and the name filexml.zip.
	 */
	public void testFiles(File iX,File oZ)
	{
		try {

			FileInputStream fstream = new FileInputStream(iX);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			//Read File Line By Line
			while (br.readLine() != null)   {
			}
			//Close the input stream
			br.close();
			fstream.close();

		}catch (Exception ex)
		{
		}
		FileSystemUtils.copyFile(Environment.getExternalStorageDirectory(),oZ,"filexml.zip");
	}

	public String getCurrentReport()
	{
		return doc.toString();
	}

	/**
	 * Passes the live document with the fares' current job on every change, so the job's stored
	 * report follows the events.
	 */
	public void refreshJobReport()
	{
		//Make sure current report is up to date in the job...
		mParent.st.fares.writeReport(mParent.st.fares.currJob, doc);
	}

	/**
	 * Writes one zip entry named iZ that holds the bytes of iX. IOExceptions are ignored, so the
	 * caller gets no sign that the zip is missing or incomplete.
	 */
	public void ZipFile(File iX,String iZ,File oZ)
	{
		byte[] buf = new byte[1024];
		try {
			FileOutputStream dest = new FileOutputStream(oZ);
			ZipOutputStream out = new ZipOutputStream(dest);
			try {
			ZipEntry entry = new ZipEntry(iZ);
			out.putNextEntry(entry);
			FileInputStream fi = new FileInputStream(iX);
			try {
				int n = 0;
				while ((n = fi.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				fi.close();
			}

			out.closeEntry();
				// finish writes the zip's closing directory before the stream is closed.
				out.finish();
			} finally {
			out.close();
			}
		}
		catch (IOException ex)
		{


		}
	}

	/**
	 * Computes an HMAC-SHA1 over the data with the key, both converted with the platform default
	 * charset, and Base64-encodes the result. Any failure returns an empty string.
	 */
	public static String calculateRFC2104HMAC(String data, String key)
	{
		String ret="";
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(data.getBytes());
			ret= Base64_2.encodeBytes(rawHmac);
		}
		catch (Exception e) {


		}
		return ret;
	}

	/**
	 * Writes the report text to the given file.
	 *
	 * @param xml the report to write
	 * @param file the destination file
	 */
	public void writeReport(String xml, File file ) {
		// If the file cannot be opened, nothing is written and no error reaches the caller; close
		// writes out the buffered text.
		BufferedWriter bufferedWriter = null;

		try {
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			bufferedWriter.write(xml);
		} catch (Exception e) {
		} finally {
			try {
				bufferedWriter.close();
				bufferedWriter.flush();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates the file in the parent's cache directory and returns null if creation throws an
	 * IOException.
	 */
	public File getTempFile(String fname,String extension)
	{
		File localTempFile = null;
		try {
			// Create temp file.
			localTempFile = File.createTempFile(fname, extension, mParent.getCacheDir());

		} catch (IOException e) {

		}


		return localTempFile;

	}

}
