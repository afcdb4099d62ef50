/*
 * Watches incoming SMS broadcasts and opens app screens for matching messages. Each broadcast
 * reloads a sender list from sms.xml under the shared settings URL and parses it with XMLHandler
 * into the static List. It stops early when that list is null or empty. A sender found in the list
 * opens the web activity with the sender, its label and the joined body, and text containing
 * "DriveLinQ start" opens the main activity. Either match aborts the ordered broadcast so
 * lower-priority receivers do not get it.
 */
package com.mk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import mkc.drivelinq.config.Settings;
import mkc.drivelinq.main;
import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReceiverSMS extends BroadcastReceiver
{
	
	/**
	 * One parsed List element: its type attribute and its Phone entries.
	 */
	protected class SMSList
	{
		public ArrayList<SMSSource> Items = null;
		public String Type;
		
		public SMSList()
		{
			Items = new ArrayList<SMSSource>();
		}		
	}
	
	protected class SMSSource
	{
		public String number;
		public String text;
	}

	/**
	 * Each "List" element replaces the List field with a fresh one, so only the last list
	 * survives. Every "Phone" element is appended to the list opened most recently. Element names
	 * match without regard to case.
	 */
	protected class XMLHandler extends DefaultHandler 
	{		
		public SMSList List = null;

	 	Boolean currentElement = false;
	 	String currentValue = null;
	 
	 	@Override
	 	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	 	{
	 		currentElement = true;
			
	 		if (localName.equalsIgnoreCase("List"))
	 		{
	 			List = new SMSList();
	 			List.Type = attributes.getValue("type");
	 		}
	 		else if (localName.equalsIgnoreCase("Phone"))
	 		{
	 			SMSSource item = new SMSSource();
	 			item.number = attributes.getValue("number");
	 			item.text = attributes.getValue("text");
	 			List.Items.add(item);
	 		}
	 	}

	 	@Override 
	 	public void endElement(String uri, String localName, String qName) throws SAXException
	 	{
	 		currentElement = false;

	 		if (localName.equalsIgnoreCase("List")) 
	 		{
	 			List.Items.trimToSize();
	 		}
	 	}

	 	@Override
	 	public void characters(char[] ch, int start, int length) throws SAXException
	 	{
	 		if (currentElement)
	 		{
	 			currentValue = new String(ch, start, length);
	 			currentElement = false;
	 		}
	 	}
	}
	
	/**
	 * Static, so the parsed list is shared across receiver instances and outlives a single
	 * broadcast.
	 */
	public static SMSList List;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras(); 
		SmsMessage[] msgs = null;
		
    	String str = "";
    	final String needle = "DriveLinQ start";
    	
		if (bundle != null)
		{
			try 
			{
				getSMSSourceList(context);
				// With no configured senders the method returns before reading any PDU, so the
				// start text is not checked either.
				if (List == null || List.Items.size() == 0)
					return;

				Object[] pdus = (Object[]) bundle.get("pdus");
				int pdus_length = pdus.length;
				String body = "";

				msgs = new SmsMessage[pdus_length];
				
				// A long SMS arrives as several PDUs, and body joins every part. The sender check
				// acts only on the last part, so the web activity is started once with the full
				// text.
				for (int i = 0; i < pdus_length; i++)
				{
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					str += "SMS from " + msgs[i].getOriginatingAddress();                     
					str += " :";
					str += msgs[i].getMessageBody().toString();
					body += msgs[i].getMessageBody().toString();
					str += "\n"; 
					
					String label = find(msgs[i].getOriginatingAddress());
					if (i == pdus_length - 1 && label != null && label.length() > 0)
					{
						Intent  smsAction = new Intent(context.getApplicationContext(), web.class);
						smsAction.putExtra("Activity", "android.sms");
						smsAction.putExtra("phone", msgs[i].getOriginatingAddress());
						smsAction.putExtra("source", label);
						smsAction.putExtra("body", body);
						
						smsAction.setFlags (
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
								Intent.FLAG_ACTIVITY_NEW_TASK);
				          
						context.startActivity(smsAction);
						abortBroadcast();
					}
				}

				// Checked independently of the sender match, so one message can start both
				// activities.
				int pos = str.indexOf(needle);
				if( pos > -1)
				{
					Intent  mainAction = new Intent(context.getApplicationContext(), main.class);
		    	    
					mainAction.setFlags (
							Intent.FLAG_ACTIVITY_NEW_TASK );
				       
					context.startActivity(mainAction);
					abortBroadcast();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}          
		}			
	}

	/**
	 * Returns the label of the first entry whose number appears anywhere in the sender address.
	 * For example, entry "1234" matches sender "+991234". Returns null when nothing matches or no
	 * list is loaded.
	 */
	private String find(String number)
	{
		if (List != null)
		{
			for (int i = 0; i < List.Items.size(); i++)
			{
				SMSSource item = List.Items.get(i);
				if (item.number != null && number.contains(item.number) == true)
					return item.text;
			}
		}
		
		return null;
	}

	private String getXML(Context context)
	{
		// Lines are joined with newlines. On a read error the text read so far is returned.
		Uri xmlURI = Uri.parse(Settings.URL_SHARED + "/sms.xml");
		       
		StringBuilder text = new StringBuilder();
	    InputStream is = null;
	    
	    try 
	    {
	    	is = context.getContentResolver().openInputStream(xmlURI);
	        BufferedReader in = new BufferedReader(new InputStreamReader(is));
	        String line;
	        
	        while ((line = in.readLine()) != null)
	            text.append(line).append('\n');
	    } 
	    catch (FileNotFoundException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (IOException e1)
	    {
	    	e1.printStackTrace();
	    }
	    finally 
	    {
	    	// The stream is closed even after a read error; a failure while closing is ignored.
	    	if (is != null)
	    	{
	    		try {
	    			is.close();
	    			} catch (IOException e) {
	    			}
	    	}
	    }
	    
	    return text.toString();
	}
	
	private void getSMSSourceList(Context context)
	{
			String xml = getXML(context);
			XMLHandler srcHandler = new XMLHandler();
			try 
			{
				// On SAXException List is not reassigned and keeps what an earlier broadcast
				// loaded.
				Xml.parse(xml, srcHandler);
				List = srcHandler.List;

				Log.d("DriveLinQ", "SMS Source List: " + (List != null ? List.Items.size() : 0));
			} 
			catch (SAXException e)
			{
				e.printStackTrace();
			}
	}
}
