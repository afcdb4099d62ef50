/*
 * Records trip and payment events into an XML report, saves the report after each event so it
 * survives a restart, and uploads finished reports as zip files from a background thread. The
 * public event methods run on the caller's thread. They open a report with device and driver
 * fields when none is open, append an event element with time, position and a data child, then
 * serialize the whole document to a backup file. Closing a report that qualifies writes it to a
 * temporary XML file, zips it into the zip directory under a driver, serial number and timestamp
 * name, and removes the backup. About ten seconds after each pass, the reporter thread prunes the
 * zip directory and sends its oldest zip with a signed HTTP PUT, deleting the zip once the server
 * answers with success. The two threads share only the zip directory, and a lock keeps directory
 * listings from running while a zip is being written.
 */
package com.mk.events;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.mk.utils.Base64_2;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mkc.drivelinq.config.Settings;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;
import mkc.drivelinq.xml.XmlSimpleDoc;

public class EventsReporter {

	/**
	 * Only names ending in this extension are picked up by ReporterGetZIP for upload.
	 */
	protected static final String EVENT_FILE_EXT_ZIP = ".zip";
	protected static final String EVENT_FILE_EXT_XML = ".xml";
	/**
	 * Backup of the open report, kept in the events directory and rewritten after every event.
	 */
	protected static final String EVENTS_REPORTER_FILE_NAME = "EvReporter.obj";
    /**
     * Key for the HMAC-SHA1 signature placed in the Authorization header of each upload.
     */
    protected static final String EVENT_MK_SECRET = "YOUR_EVENT_SECRET"; 


	/**
	 * Set in the constructor; the reporter thread moves to IDLE when it starts and stops its loop
	 * only when the state is EXIT.
	 */
	static final int REPORTER_THREAD_STATE_INIT = 0;

	static final int REPORTER_THREAD_STATE_IDLE = 1;

	static final int REPORTER_THREAD_STATE_EXIT = 2;

	/**
	 * When the zip directory holds more than this many entries, a reporter pass deletes the oldest
	 * zip before trying to send.
	 */
	static final int REPORTER_MAX_ZIP_FILE_COUNT = 10;

	/*************************************************/
	/**** Reporter Thread ************************************/

	private class ReporterThread implements Runnable {

		/**
		 * Milliseconds to wait between passes; zero makes the loop run passes back to back.
		 */
		long sleepTime = 10000; // Sleep time;
	

		/**
		 * Runs on its own thread for the life of the reporter; an interrupt only cuts the current
		 * sleep short, and the loop carries on.
		 */
		public void run() {

			Log.d("JD_LOG", "EventsReporter:started");
	

			iState = REPORTER_THREAD_STATE_IDLE;
			iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

			while (iState != REPORTER_THREAD_STATE_EXIT) {

				ReporterProcess();

				if (sleepTime != 0)
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
	
			}
		}

	};

	/*******************************************************************/

	private web mParent = null;
	private Context mContext = null;
	private XmlSimpleDoc sXMLDoc = null;
	/**
	 * Points at the data element of the last PaymentStart event so PaymentStartReqData can attach
	 * the request XML to it; cleared whenever a new report starts or the request is attached.
	 */
	private XmlSimpleDoc.XmlElement pXMLPayStartData = null;
	private Thread mReporterThread = null;
	/**
	 * Held while a zip is written and while the zip directory is listed, so a listing never sees a
	 * half-written zip.
	 */
	private Object mReporterObjLock = new Object();
	private int iState; // Reporter state
	private long iStateTime; // Time of Entering thread state
	private String sAppPath = null; // Event Reporter Storage Directory
	private String sZipPath = null;
	public String transactionUuid = "";

	/**
	 * Creates the events and zip directories under the app's files directory and restores any
	 * report left open by the previous run from the backup. It starts the reporter thread last, so
	 * the thread's first pass sees the finished fields.
	 */
	public EventsReporter(web web) {

		Log.d("EventsReporter", "Is being created...");

		mParent = web;
		mContext = mParent.getApplicationContext();

		sAppPath = mContext.getFilesDir().getAbsolutePath() + "/events";
		// The mkdir result is ignored: it returns false when the directory already exists, which
		// is the normal case after the first run.
		new File(sAppPath).mkdir();

		sZipPath = sAppPath + "/zip"; // ZIP files path
		new File(sZipPath).mkdir();

		iState = REPORTER_THREAD_STATE_INIT; // Set initial state
		iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

		{
			// Read current state from backup

			sXMLDoc = ReadBackup();

		}

		// Run Reporter Thread

		Log.d("EventsReporter", "Monitor Thread is being created...");

		mReporterThread = new Thread(new ReporterThread());
		mReporterThread.setName("ReporterThread:");
		mReporterThread.start();

	}

	/*****************************************/

	public void TripStartEvent(long JobId, long InternalJobId) {

		// Closes any report still open, so each trip begins a fresh report; ReportComplete decides
		// whether the previous report is archived or dropped. JobId and InternalJobId only reach
		// the log, not the report.
		Log.d("DriveLinQ", "EventsReporter:TripStartEvent: Internal JobId:" + InternalJobId + ", JobId: " + JobId );
		if (sXMLDoc != null) { // Send previous Event;
			ReportComplete();
			sXMLDoc = null;
		}

		if (sXMLDoc == null) { // Start new Report
			sXMLDoc = ReportNew();
			pXMLPayStartData = null;
		}

		XmlSimpleDoc.XmlElement pXML = EventNew(sXMLDoc, EventIDs.TripStart,"");
		DataElement(pXML, EventIDs.TripStart.getDataID());

		WriteBackup(sXMLDoc); // Memorize on Disk

	}

	/*****************************************/

	public void TripDoneEvent() {

		// Does nothing when no report is open. Otherwise it adds the done event and closes the
		// report at once, so ReportComplete deletes the backup and no backup write is needed here.
		if (sXMLDoc != null) {
			XmlSimpleDoc.XmlElement pXML = EventNew(sXMLDoc,EventIDs.TripDone,"");
			DataElement(pXML, EventIDs.TripDone.getDataID());

			ReportComplete();
		}
	}

	/**
	 * Opens a report if none is open but, unlike TripStartEvent, does not close an existing one,
	 * so payments join the current trip's report. A null transInfo still creates an empty report
	 * but adds no event and writes no backup.
	 */
	public void PaymentStartEvent(TransReqInfo transInfo) {

		if (sXMLDoc == null) {
			sXMLDoc = ReportNew();
			pXMLPayStartData = null;
		}

		if (sXMLDoc != null && transInfo != null) {
			XmlSimpleDoc.XmlElement pXML = EventNew(sXMLDoc,EventIDs.PaymentStart,transInfo.ShiftUUid);
			pXML = DataElement(pXML, EventIDs.PaymentStart.getDataID());
			if (pXML != null) {

				pXML.Add("tripid", "" + transInfo.JobIdInternal);
				pXML.Add("hosttripid", "" + transInfo.JobId);
				

				// Any sub type other than pre-auth, void and timeout reversal is recorded as a
				// sale.
				switch (transInfo.iTransSubType) {
				case TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH:
					pXML.Add("transtype", "pre-auth");
					break;

				case TransReqInfo.TRANS_SUB_TYPE_VOID:
					pXML.Add("transtype", "void");
					break;

				case TransReqInfo.TRANS_SUB_TYPE_TIMEOUT_REVERSAL:
					pXML.Add("transtype", "reversal");
					break;

				default:
					pXML.Add("transtype", "sale");
					break;
				}
				// Surcharge and fee are summed into one field, and the total comes from
				// AmountToApprove() rather than from adding up the fields written here.
				pXML.Add("fare", "" + transInfo.Fare)
						.Add("extras", "" + transInfo.Extras)
						.Add("tax", "" + transInfo.Tax)
						.Add("discount", "" + transInfo.Discount)
						.Add("others", "" + transInfo.Charges)
						.Add("tolls", "" + transInfo.Tolls)
						.Add("surcharge", "" + (transInfo.Surcharge+transInfo.Fee))
						.Add("tip", "" + transInfo.Tip)
						.Add("total", "" + transInfo.AmountToApprove())
						.Add("ShiftUuid", "" + transInfo.ShiftUUid)
						.Add("provider", "" + transInfo.Provider);
				
				// Raw payment notes are added only when present and non-empty.
				if(transInfo.Notes != null && transInfo.Notes.length()>0){
					pXML.Add("rawPayment", transInfo.Notes);
				}

				// Remembered so the request data sent for this payment can be attached later by
				// PaymentStartReqData.
				pXMLPayStartData = pXML;
			}
			WriteBackup(sXMLDoc); // Memorize on Disk
		}

	}

	/**
	 * Attaches the request XML to the data element of the most recent PaymentStartEvent and then
	 * forgets it, so only the first call after a start has any effect; with no pending start
	 * nothing is written.
	 */
	public void PaymentStartReqData(String Data) {

		if (pXMLPayStartData != null) {

			// Add Request Data to the PaymentStart

			pXMLPayStartData.AddXmlFromString("paymentRequest", Data);
			pXMLPayStartData = null;

			WriteBackup(sXMLDoc); // Memorize on Disk

		}
	}
	
	/**
	 * Opens a report if needed and otherwise joins the current one. The sub type recorded here
	 * also decides, through ReportSend, whether the finished report is archived for upload.
	 */
	public void PaymentDoneEvent(Transaction trans) {

        if (sXMLDoc == null) {
                sXMLDoc = ReportNew();
                pXMLPayStartData = null;
        }

        if (sXMLDoc != null && trans != null) {

            XmlSimpleDoc.XmlElement pXML = EventNew(sXMLDoc,EventIDs.PaymentDone, trans.ShiftUUid);
            pXML = DataElement(pXML, EventIDs.PaymentDone.getDataID());
            if (pXML != null) {


            	pXML.Add("tripid", "" + trans.InternalTripId);
                pXML.Add("hosttripid", "" + trans.TripId);
                
                
                // Cash and account sub types are named; every other sub type is recorded as
                // credit, which is the value ReportSend looks for.
                switch (trans.TransSubType) {
                case Transaction.TRANS_SUB_TYPE_CASH: // Cash
                    if (trans.POSResp == Transaction.RESP_APPROVED) {
                        pXML.Add("resp", "approved").Add("transsubtype", "cash");
                    } else {
                        pXML.Add("resp", "denied").Add("transsubtype", "cash");
                    }
                    break;

                case Transaction.TRANS_SUB_TYPE_ACCOUNT: // Payroll
                    if (trans.POSResp == Transaction.RESP_APPROVED) {
                        pXML.Add("resp", "approved").Add("transsubtype", "account");
                    } else {
                        pXML.Add("resp", "denied").Add("transsubtype", "account");
                    }
                    break;

                default:
                    if (trans.POSResp == Transaction.RESP_APPROVED) {
                        pXML.Add("resp", "approved").Add("transsubtype", "credit");
                    } else {
                        pXML.Add("resp", "denied").Add("transsubtype", "credit");
                    }
                    break;
                }
                
                pXML.Add("fare", "" + trans.Fare)
                .Add("extras", "" + trans.Extras)
                .Add("tax", "" + trans.Tax)
                .Add("discount", "" + trans.Discount)
                .Add("others", "" + trans.Charges)
                .Add("tolls", "" + trans.Tolls)
                .Add("surcharge", ""+ (trans.Surcharge + trans.Fee))
                .Add("tip", "" + trans.Tip)
                .Add("total", "" + trans.Total)
                .Add("ShiftUuid", "" + trans.ShiftUUid)
                .Add("provider", (trans.Provider != null ? trans.Provider : "") + "");




                // Card details differ by sub type: cash adds none, account adds the account
                // number, and credit adds the card number and type with the expiry always written
                // as XX/XX.
                switch (trans.TransSubType) {
                case Transaction.TRANS_SUB_TYPE_CASH: // Cash

                    break;

                case Transaction.TRANS_SUB_TYPE_ACCOUNT: // Payroll

                    pXML.Add("cardnumber", trans.AccountNumber).Add("authcode", trans.AuthCode).Add("respcode", trans.RespCode).Add("seqnum", trans.SeqNum);
                    
                    break;


                default: { // Credit

                	 pXML.Add("cardnumber", trans.CardNumber).Add("cardexpiry", "XX/XX")
                     .Add("cardtype", trans.CardType).Add("authcode",trans.AuthCode).Add("respcode", trans.RespCode)
                     .Add("seqnum", trans.SeqNum);
                   
                }
                    break;
                }

                pXML.Add("transdate", trans.TransDate)
                .Add("transtime", trans.TransTime)
                .Add("transrecordid", trans.TransRecordId)
                .Add("autoApprove", (trans.bAutoApproved?"true":"false"));
                    
                // XMLResponse must not be null here; an empty string skips the paymentResult
                // element.
                if(trans.XMLResponse.length()>0 ){
                	pXML.AddXmlFromString("paymentResult",trans.XMLResponse);                    			
                }
           

            }

            WriteBackup(sXMLDoc); // Memorize on Disk

        }

    }
	
	// Payment Receipt
	
	public void PaymentReceipt(String strReport) {
        
        // Opens a report if needed. The receipt text is escaped before AddXmlFromString, so it is
        // stored as text rather than parsed as markup; a null or empty text leaves an empty data
        // element.
        if (sXMLDoc == null) {
            sXMLDoc = ReportNew();
            pXMLPayStartData = null;
        }

        if (sXMLDoc != null) {
            XmlSimpleDoc.XmlElement pXML =EventNew(sXMLDoc,EventIDs.Receipt, "");   
            pXML = DataElement(pXML, EventIDs.Receipt.getDataID());
            if (pXML != null) {

                if (strReport != null && strReport.length() > 0) {
                	
                    pXML.AddXmlFromString("receipt", XmlSimpleDoc.escapeStringForXml(strReport));
                }
            }

            WriteBackup(sXMLDoc); // Memorize on Disk
        }

    }
	
	/**
	 * Records a card swipe with the number masked; cardnum must not be null, since its length is
	 * read directly.
	 */
	public void CardSwipeEvent(String cardnum){
		if (sXMLDoc == null) {
            sXMLDoc = ReportNew();
            pXMLPayStartData = null;
        }
		
		if(sXMLDoc != null){
			XmlSimpleDoc.XmlElement pXML = EventNew(sXMLDoc, EventIDs.Swipe,"");
			pXML = DataElement(pXML,EventIDs.Swipe.getDataID());
			if(pXML != null){
				String cardNum = cardnum;
                  int length = cardNum.length();
                  // Mask all but the last four digits
                  for (int i = 0; i < length; i++)
                      if (i < length)
                          if (i < (length - 4))
                              cardNum = replaceCharAt(cardNum,i, '*');                   
                  // The loop above replaces positions below length minus four: "4111111111111111"
                  // (16 characters) has positions 0 to 11 replaced, giving "************1111",
                  // while a number of four or fewer characters is kept as is.
                  pXML.Add("cardNumber", cardNum);
                  pXML.Add("expiry", "XXXX");				
			}
			
			WriteBackup(sXMLDoc);
		}
	}
	
	/**
	 * Ends the open report. It is archived as a zip only when ReportSend accepts it, and in every
	 * case the in-memory report, the pending payment pointer and the backup file are cleared, so a
	 * report that does not qualify is discarded.
	 */
	private void ReportComplete() { // Complete file store delete Memorized data;

		if (sXMLDoc != null) {

			if (ReportSend(sXMLDoc)) {

				// Save Report into file
				Calendar c = Calendar.getInstance(); // Current Date
				// Names take the form driver_SERIAL_yyyy-MM-dd-HHmmss, with the serial number
				// upper-cased; the zip and the entry inside it share this stem.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US); // driver_SN_Date-time.xml

				String sFileFormattedDateTime = df.format(c.getTime());
				String sFileName = mParent.set.getDriverID() + "_" + mParent.set.getSN().toUpperCase(Locale.US) + "_"
						+ sFileFormattedDateTime;

				File tempReport = null;
				try {
					// The temp file gets a generated name in the cache directory; only the zip and
					// its entry use the readable stem.
					tempReport = File.createTempFile(sFileName, EVENT_FILE_EXT_XML, mParent.getCacheDir()); // Store into Cache dir.
				} catch (IOException e) {
					tempReport = null;
				}

				if (tempReport != null) {

					ReportWriteToFile(sXMLDoc.toString(), tempReport); // Store events into File

					// Zip File Create

					String zipFileName = sZipPath + "/" + sFileName + EVENT_FILE_EXT_ZIP;

					File zipFile = new File(zipFileName);

					synchronized (mReporterObjLock) {
						// ReportWriteToFile deletes the temp file on failure, so this check skips
						// zipping a report that could not be written.
						if (tempReport.exists())
							ZipFile(tempReport, sFileName + EVENT_FILE_EXT_XML, zipFile); // Zip File created into ZipFile
					}
					// The temporary XML is removed whether or not the zip was created.
					tempReport.delete();

				}

			}

			sXMLDoc = null;
			pXMLPayStartData = null;
			WriteBackup(null);
		}
	}

	/**
	 * Builds an empty report with a header of settings values. Any exception from the settings
	 * getters is swallowed, so the report keeps whichever fields were added before the failure.
	 */
	private XmlSimpleDoc ReportNew() {

		XmlSimpleDoc doc = new XmlSimpleDoc("report");

		Settings set = mParent.set;
		Log.d("DriveLinQ", "EventsReporter:ReportNew" );
		try {
			doc.body.Add("version", set.getVersion());
			doc.body.Add("company", set.getCompany());
			doc.body.Add("fleet", set.getFleet());
			doc.body.Add("tag", set.getTag());
			doc.body.Add("driver",set.getDriverID());
			doc.body.Add("vehicle", set.getVehicleID());
			doc.body.Add("mac", set.getWiFiMac());
			doc.body.Add("sn",set.getSN());

		} catch (Exception e) {
		}
		
		return doc;
	}

	/**
	 * Loads the serialized open report, or returns null. A missing file or a corrupt stream keeps
	 * the file, while other I/O errors and unknown classes delete it so a later start does not
	 * read it again. StreamCorruptedException is a kind of IOException but is caught first, so a
	 * corrupt backup is not deleted here.
	 */
	private XmlSimpleDoc ReadBackup() {

		FileInputStream fileInput = null;
		ObjectInputStream objectInput = null;
		XmlSimpleDoc pDoc = null;

		String sMemName = sAppPath + "/" + EVENTS_REPORTER_FILE_NAME;

		try {
			fileInput = new FileInputStream(sMemName);
			objectInput = new ObjectInputStream(fileInput);
			pDoc = (XmlSimpleDoc) objectInput.readObject();
			objectInput.close();
			fileInput.close();
		} catch (FileNotFoundException fne) {
			pDoc = null;
			Log.e("DriveLinQ", "EventReporter:ReadBackup: " + sMemName + " Read File Not Found Exception");
		} catch (StreamCorruptedException sce) {
			pDoc = null;
			Log.e("DriveLinQ", "EventReporter:ReadBackup: " + sMemName + " Read Stream Corrupted Exception");
		} catch (IOException ioe) {
			Log.e("DriveLinQ", "EventReporter:ReadBackup: " + sMemName + " Read IO Exception");
			pDoc = null;
			File file = new File(sMemName);
			file.delete();
		} catch (ClassNotFoundException cnfe) {
			Log.e("DriveLinQ", "EventReporter:ReadBackup: " + sMemName + " Read Class Not Found Exception");
			pDoc = null;
			File file = new File(sMemName);
			file.delete();
		} catch (Exception e) {
			Log.e("DriveLinQ", "EventReporter:ReadBackup: " + sMemName + ", Error:" + e.getMessage());
			pDoc = null;
		} finally {
			// Closing again after a successful read has no further effect; these calls matter when
			// a read fails partway.
			try {
				if (objectInput != null)
					objectInput.close();
			} catch (IOException ce) {
			}
			try {
				if (fileInput != null)
					fileInput.close();
			} catch (IOException ce) {
			}
		}

		return pDoc;

	}

	/**
	 * Serializes the whole document over the previous backup, or deletes the backup when given
	 * null. Errors are only logged and the in-memory report stays as it is, so a failed write only
	 * loses restart recovery.
	 */
	private void WriteBackup(XmlSimpleDoc pDoc) {

		String sMemName = sAppPath + "/" + EVENTS_REPORTER_FILE_NAME;

		if (pDoc != null) {
			try {
				FileOutputStream f_out = new FileOutputStream(sMemName);
				try {
					ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
					obj_out.writeObject(pDoc);
					obj_out.close();
				} finally {
					f_out.close();
				}
			} catch (Exception e) {
				Log.e("DriveLinQ", "EventsReporter:WriteBackup " + sMemName + ", Error:" + e.getMessage());

			}
		} else
			try {
				File file = new File(sMemName);
				file.delete();
			} catch (Exception e) {
				Log.e("DriveLinQ", "EventsReporter:WriteBackup " + sMemName + ", Delete Error:" + e.getMessage());
			}
	}

	/**
	 * Appends an event element to the report body with its category id, GMT time and position.
	 * Position comes from the parent's current Location, then from the TaxiLinQGPS position, and
	 * is left empty when neither exists. Only PaymentStart, PaymentDone, Swipe and Receipt get a
	 * uuid, and Swipe and Receipt pass an empty one.
	 */
	private XmlSimpleDoc.XmlElement EventNew(XmlSimpleDoc pDoc, EventIDs Id, String shiftUuid) {

		XmlSimpleDoc.XmlElement pXML = null;

		if (pDoc != null) {

			String sLng = "";
			String sLat = "";

			pXML = pDoc.body.Add("event");

			Location location = mParent.CurrentLocation;
			if (location != null) {

				sLng = "" + location.getLongitude();
				sLat = "" + location.getLatitude();

			} else if (mParent.TaxiLinQGPS != null) {

				sLng = "" + mParent.TaxiLinQGPS.position.Lng;
				sLat = "" + mParent.TaxiLinQGPS.position.Lat;

			}

			pXML.Add("id", Id.getID());
			pXML.Add("datetime", GMTTimeStamp());
			pXML.Add("lat", "" + sLat);
			pXML.Add("lng", "" + sLng);
			
			if(Id == EventIDs.PaymentStart || Id == EventIDs.PaymentDone || Id == EventIDs.Swipe || Id == EventIDs.Receipt){
				pXML.Add("uuid", "" + shiftUuid);
			}
			
		}

		return pXML;

	}

	/**
	 * Adds a data child carrying the event's data id, such as "start" or "done", and returns it
	 * for the caller to fill; returns null when there is no event element.
	 */
	private XmlSimpleDoc.XmlElement DataElement(XmlSimpleDoc.XmlElement pXML, String sEvent) {
		XmlSimpleDoc.XmlElement pData = null;

		if (pXML != null) {
			pData = pXML.Add("data");
			pData.Add("id", sEvent);

		}

		return pData;

	}

	/**
	 * Formats the current time in GMT with the zone name appended, in the form yyyy-MM-dd HH:mm:ss
	 * GMT.
	 */
	private String GMTTimeStamp() {

		Date d = new Date();
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		return dateFormatGmt.format(d);

	}

	/**
	 * Writes the report text to the temp file; on any failure the file is deleted, which
	 * ReportComplete detects through exists().
	 */
	private void ReportWriteToFile(String sRep, File TempFile) {

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(TempFile));
			writer.write(sRep);
			writer.flush();

		} catch (Exception e) {
			TempFile.delete();
		} finally {
			try {
				writer.close();
				writer.flush();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes one entry named sNameIn; an IOException removes the partly written zip.
	 */
	private void ZipFile(File FIn, String sNameIn, File ZipOut) {

		// Copies the input in 1 KB chunks into the single entry; the archive is complete only
		// after finish and close.
		byte[] buffer = new byte[1024];
		FileOutputStream fout = null;
		ZipOutputStream zout = null;
		FileInputStream in = null;

		try {

			fout = new FileOutputStream(ZipOut);
			zout = new ZipOutputStream(fout);
			zout.putNextEntry(new ZipEntry(sNameIn));
			in = new FileInputStream(FIn);

			int len;
			while ((len = in.read(buffer)) > 0) {
				zout.write(buffer, 0, len);
			}

			in.close();

			zout.closeEntry();
			zout.finish();
			zout.close();

		} catch (IOException e) {
			Log.e("DriveLinQ", "EventsReporter:ZipFile " + ZipOut + ", Error:" + e.getMessage());
			try {
				if (in != null)
					in.close();
			} catch (IOException ce) {
			}
			try {
				if (zout != null)
					zout.close();
			} catch (IOException ce) {
			}
			try {
				if (fout != null)
					fout.close();
			} catch (IOException ce) {
			}
			ZipOut.delete();
		}

	}

	/**
	 * Decides whether a finished report is archived for upload. When isEnabled3 reports the
	 * 0x100000 bit, every non-null report qualifies. Otherwise the body is scanned for an event
	 * whose id attribute is "payment" and whose first child has id "done" and transsubtype
	 * "credit". These are the values getID, getDataID and PaymentDoneEvent give for a credit
	 * payment.
	 */
	private boolean ReportSend(XmlSimpleDoc pDoc) {

		boolean bRet = false;

		if (pDoc != null) {

			if ( mParent.set.isEnabled3(0x100000L)) 
			{

				bRet = true;

			} else { // Check for Credit Transaction

				XmlSimpleDoc.XmlElement pE = pDoc.body.FindFirst();
				while (pE != null) {

					if ("event".equals(pE.Name()) && "payment".equals(pE.GetAttribruteValue("id"))) {
						// Check child for good credit

						XmlSimpleDoc.XmlElement pEE = pE.FindFirst();
						if (pEE != null && "done".equals(pEE.GetAttribruteValue("id"))
								&& "credit".equals(pEE.GetAttribruteValue("transsubtype"))) {
							bRet = true;
							break;
						}
					}

					pE = pDoc.body.FindNext();
				}
			}
		}

		return bRet;

	}

	/************************************************************************************************/

	public enum EventIDs {
		/**
		 * Each constant pairs a category from EventID, returned by getID, with its own toString,
		 * returned by getDataID. PaymentStart and TripStart both give "start", and PaymentDone and
		 * TripDone both give "done", so only the pair identifies an event.
		 */
		PaymentStart(EventID.Payment) {
			public String toString() {
				return "start";
			}
		},

		Swipe(EventID.Payment) {
			public String toString() {
				return "swipe";
			}
		},

		Post(EventID.Payment) {
			public String toString() {
				return "post";
			}
		},

		Response(EventID.Payment) {
			public String toString() {
				return "response";
			}
		},

		SignatureRequest(EventID.Payment) {
			public String toString() {
				return "signature request";
			}
		},

		SignatureResponse(EventID.Payment) {
			public String toString() {
				return "signature response";
			}
		},

		ReferralRequest(EventID.Payment) {
			public String toString() {
				return "referral request";
			}
		},

		ReferralResponse(EventID.Payment) {
			public String toString() {
				return "referral response";
			}
		},

		Receipt(EventID.Payment) {
			public String toString() {
				return "receipt";
			}
		},

		PaymentDone(EventID.Payment) {
			public String toString() {
				return "done";
			}
		},

		TripStart(EventID.Trip) {
			public String toString() {
				return "start";
			}
		},

		TripDone(EventID.Trip) {
			public String toString() {
				return "done";
			}
		}

		;

		private final EventID id;

		EventIDs(EventID id) {
			this.id = id;
		}

		public String getID() {
			return id.toString();
		}

		public String getDataID() {
			return toString();
		}

	}

	/**
	 * Event categories; their names become the id written into each event element.
	 */
	public enum EventID {
		Payment {
			public String toString() {
				return "payment";
			}
		},

		Trip {
			public String toString() {
				return "trip";
			}
		}

	}

	/********************************************************************************************************/

	private void ReporterProcess() {

		// One pass of the reporter thread: act only when the zip directory has entries, prune one
		// zip when there are too many or no upload URL is set, then try to send the oldest. Any
		// exception is logged and the next pass retries. With 12 zips and a URL set, the oldest is
		// deleted, the next oldest is sent, and 10 remain after a successful send.
		try {

			boolean bConnReady = false;

			if (!(mParent.set.getUrlEventRecording() == null || mParent.set.getUrlEventRecording().equals("")))
				bConnReady = true;

			// Process ZIP

			if (ReporterZipCount() > 0) {

				// Only one file is removed per pass, so with no URL set a directory of n zips
				// empties over n passes.
				if (ReporterZipCount() > REPORTER_MAX_ZIP_FILE_COUNT || bConnReady == false) { // Too many Files or no endpoint - delete oldest
					ReporterZIPDelete(ReporterGetZIP());
				}

				if (bConnReady == true) {
					// Looks up the oldest again; after the deletion above, this is the next
					// oldest.
					String sZipFName = ReporterGetZIP(); // Get Older Zip
					if (sZipFName.length() > 0) {

						// True here means the server accepted the upload, and the file is deleted
						// right after.
						if (ReporterHTTPSend(sZipFName)) {
							Log.d("DriveLinQ", "EventsReporter:ReporterProcess: File: " + sZipFName
									+ " sent, delete");
							ReporterZIPDelete(sZipFName);
						} else
							Log.d("DriveLinQ", "EventsReporter:ReporterProcess: File: " + sZipFName
									+ " failed to be sent");

					}
				}

			}
		} catch (Exception e) {
			Log.d("DriveLinQ", "EventsReporter:ReporterProcess Exception: " + e);
		}

	}

	/**
	 * Returns the name, not the path, of the least recently modified .zip file in the zip
	 * directory, or "" when there is none or the directory cannot be listed. The filter needs a
	 * dot after the first character and a case-sensitive ".zip" ending, so a name such as ".zip"
	 * is skipped.
	 */
	private String ReporterGetZIP() {

		String sRet = "";

		FilenameFilter filter = new FilenameFilter() { // Keep only ZIP files

			public boolean accept(File dir, String name) {
				return (name.lastIndexOf('.') > 0)
						&& (EVENT_FILE_EXT_ZIP).equals(name.substring(name.lastIndexOf('.')));
			}
		};

		Comparator<File> comp = new Comparator<File>() { // Sort by last modified ZIP

			public int compare(File f1, File f2) {
				if (f1.lastModified() > f2.lastModified())
					return 1;
				else if (f1.lastModified() < f2.lastModified())
					return -1;
				return 0;
			}
		};

		File dir = new File(sZipPath);
		File[] files = null;
		synchronized (mReporterObjLock) {
			files = dir.listFiles(filter);
		}
		if (files != null) {
			Arrays.sort(files, comp);

			if (files.length > 0) {
				sRet = files[0].getName();
			}
		}

		return sRet;

	}

	/**
	 * Counts every entry in the zip directory, not only .zip names, and returns 0 when the
	 * directory cannot be listed.
	 */
	private int ReporterZipCount() {

		File dir = new File(sZipPath);
		File[] files = null;
		synchronized (mReporterObjLock) {
			files = dir.listFiles();
		}

		return (files != null ? files.length : 0);

	}

	/**
	 * Resolves the name against the zip directory; the delete result is ignored, so a missing file
	 * passes silently.
	 */
	private void ReporterZIPDelete(String sZipFName) {

		String sZipFileName = sZipPath + "/" + sZipFName;
		File file = new File(sZipFileName);
		file.delete();

	}

	/**
	 * Uploads one zip with a blocking PUT and returns true only for a successful HTTP status. Any
	 * exception, including a failed connection, returns false, so the file stays for a later pass.
	 */
	private boolean ReporterHTTPSend(String sZipFName)
	{
		boolean bRet = false;

		try {

			String sEndPoint = mParent.set.getUrlEventRecording();

			// HTTP Send
			Calendar c = Calendar.getInstance(); // Current Date
			// GMT; this same string goes into the signature and the Date header, so both
			// must stay identical.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String sFileFormattedDateTime = df.format(c.getTime());

			File file = new File(sZipPath + "/" + sZipFName);

			FileInputStream fis = new FileInputStream(file);

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] dataBytes = new byte[8192];
			int nread = 0;
			while ((nread = fis.read(dataBytes)) > 0) {
				md.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md.digest();

			// convert the byte to hex format method
			StringBuffer sb = new StringBuffer();
			// Each byte becomes two lowercase hex digits, with a leading zero below 0x10 (0x0a
			// gives "0a"), so the 16-byte MD5 digest yields 32 characters.
			for (int i = 0; i < mdbytes.length; i++) {
				if ((mdbytes[i] & 0xff) < 0x10) {
					sb.append("0" + Integer.toHexString((mdbytes[i] & 0xFF)));
				} else
					sb.append(Integer.toHexString(mdbytes[i] & 0xFF));
			}

			fis.close();

			// Autorization

			String sStr = "PUT" + sb + sZipFName + sFileFormattedDateTime;
			String sAuthorization = calculateRFC2104HMAC(sStr, EVENT_MK_SECRET);

			OkHttpClient client = new OkHttpClient();
			// Read now: the caller deletes the file once the server accepts the upload.
			okio.BufferedSource source = okio.Okio.buffer(okio.Okio.source(file));
			byte[] fileBytes;
			try {
				fileBytes = source.readByteArray();
			} finally {
				source.close();
			}
			RequestBody body = RequestBody.create(MediaType.parse("binary/octet-stream"), fileBytes);
			// The URL is the endpoint followed directly by the file name, so the configured
			// endpoint must end where a file name can follow.
			Request request = new Request.Builder()
					.header("Authorization", mParent.set.getCompany().toUpperCase(Locale.US) + " 1:" + sAuthorization)
					.header("Date", sFileFormattedDateTime)
					.header("Content-MD5", sb + "==")
					.header("User-Agent", mParent.set.getCompany() + "/1.0")
					.url(sEndPoint + sZipFName).put(body).build();

			client.setConnectTimeout(20, TimeUnit.SECONDS);
			Callback callback = new Callback() {
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
				}

				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful() == false)
						Log.d("ReporterHTTPSend",
								response.request().urlString() + " PUT Error:" + response.message());
					else
						Log.d("ReporterHTTPSend", response.request().urlString() + " PUT:" + response.message());
				}
			};

			Response response = client.newCall(request).execute();
			// The callback is called directly on this thread only to log the outcome; nothing is
			// queued.
			callback.onResponse(response);

			bRet = response.isSuccessful();
			// Closing the body releases the connection; this line is reached only when execute
			// returned without throwing.
			response.body().close();

		} catch (Exception e) {
			Log.d("DriveLinQ", "EventsReporter:ReporterHTTPSend Exception: " + e);
		}

		return bRet;

	}

	// Auth Helper Function
	public static String calculateRFC2104HMAC(String saltedBody, String secret) {

		// Computes the HMAC-SHA1 of the text under the given key and Base64-encodes it; both
		// strings become bytes in the platform default charset. Any failure returns "", which then
		// goes into the Authorization header as an empty signature.
		String sRet = "";

		try {
			SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			sRet = Base64_2.encodeBytes(mac.doFinal(saltedBody.getBytes()));
		} catch (Exception e) {

		}

		return sRet;
	}

	/**
	 * Returns s with the character at pos replaced; pos must be from 0 to length minus one, so
	 * ("1234", 0, '*') gives "*234".
	 */
	private String replaceCharAt(String s, int pos, char c) {
           return s.substring(0, pos) + c + s.substring(pos + 1);
    }
	


};
