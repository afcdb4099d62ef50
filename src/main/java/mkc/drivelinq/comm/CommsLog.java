/*
 * Writes timestamped comms trace lines to comms.log in the app's config/logs directory and keeps
 * the latest lines in memory. Every line goes through log(), which rotates the file, appends the
 * line, updates the list and, after startLogToApp, forwards the line through the service with the
 * current connection state until stopLogToApp. getInPktName and getOutPktName turn packet type
 * codes into display names.
 */
package mkc.drivelinq.comm;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import mkc.drivelinq.comm.pdnpackets.CommsDebug;

public class CommsLog
{
	private String commsLogPath;
	private Time time;
	
	/**
	 * While true, each new line is sent to the service as soon as it is logged.
	 */
	private Boolean bSendToApp = false;
	/**
	 * Recent lines without their date; it reaches 101 entries at most, because the oldest is
	 * dropped only when the size is over 100 before adding.
	 */
	private ArrayList<String> dList = null;
    private String connectState = null;

    private DriveLinQCommsService CommsServ = null;
	
	public CommsLog(DriveLinQCommsService pService)
	{
		CommsServ = pService;
        connectState = "Disconnected";
		time = new Time();		
		dList = new ArrayList<String>();

		// The directories are created here because FileWriter later creates comms.log but not its
		// parent folders.
		commsLogPath = CommsServ.getApplicationContext().getFilesDir().getAbsolutePath() + "/config/logs";
		File f = new File(commsLogPath);
		f.mkdirs();
	}

	/**
	 * Only changes the label sent with debug output; no log line is written.
	 */
	public void connectionState(String state)
	{
		connectState = state;
	}

	private void log(String data, String flag)
	{
		StringBuilder sl = new StringBuilder();
		time.setToNow();
		sl.append(time.format("%y/%m/%d %H:%M:%S"));
		sl.append(flag);
		sl.append(data);
		sl.append("\r\n");
		
		File log = new File(commsLogPath, "comms.log");
		
		// At 4,194,304 bytes the file is renamed to comms_old.log and an empty comms.log is
		// started.
		if (log.length() >= 4096*1024) //Log > 4Mb?
		{			
			//re-open
			File log_old = new File(commsLogPath, "comms_old.log");
			log.renameTo(log_old);
						
			try {
				log.createNewFile();
			} catch (IOException e) {
				Log.e(ComConst.DEBUG_TAG, "Comms Log Create new file IO exception");
			}			
		} 
		
		try {
			// Opened in append mode and closed on each call, so every line is flushed to the file
			// before log returns.
			BufferedWriter buf = new BufferedWriter (new FileWriter(log, true));
			buf.write(sl.toString());
			buf.close();			
		} catch (IOException e) {
			Log.e(ComConst.DEBUG_TAG, "Comms Log file IO exception");
		}


        try
        {
            if(dList.size() > 100)
                dList.remove(0);

            // Index 9 skips the "%y/%m/%d " prefix and its space, so each kept entry starts at the
            // time of day.
            dList.add(sl.substring(9));


            if(bSendToApp)
            {
                CommsDebug cd = new CommsDebug();
                cd.sDebug = new String(dList.get(dList.size() - 1));
                cd.state = connectState;
                CommsServ.sendDebug(cd);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Sends the buffered lines as one snapshot first and only then turns on live forwarding, so
	 * the receiver gets history before new lines.
	 */
	public void startLogToApp()
    {
        CommsDebug cd = new CommsDebug();

        cd.alDebug = new ArrayList<String>();
        for(int i = 0; i < dList.size(); i++)
            cd.alDebug.add(new String(dList.get(i)));

        cd.alDebug.trimToSize();
        cd.state = connectState;
        CommsServ.sendDebug(cd);

        bSendToApp = true;
    }

    public void stopLogToApp()
    {
        bSendToApp = false;
    }

	/**
	 * in, out and state differ only in the marker placed between the timestamp and the text.
	 */
	public void in(String data)
	{
		log(data, " < ");
	}
	public void out(String data)
	{
		log(data, " > ");
	}
	public void state(String data)
	{
		log(data, " - ");
	}


	
	/**
	 * PktSub matters only for types 2 and 12; an unknown subtype of 2 shows its number, and one of
	 * 12 gives "POS Unknown".
	 */
	public String getInPktName (char Pkt, int PktSub)
	{
		String cmd = "";
		switch(Pkt)
		{
			case 1:
				cmd = "Term Configuration";
				break;
			case 2:
				switch (PktSub)
				{								
					case 1:
						cmd = "Form Configuration";
						break;
					case 2:
						cmd = "Zone Configuration";
						break;
					case 3:
						cmd = "Common Configuration";
						break;
					case 4:
						cmd = "Voice Configuration";
						break;
					case 5:
						cmd = "Code Msg";
						break;
					case 6:
						cmd = "Time Configuration";
						break;
					case 7:
						cmd = "Qry Msg";
						break;
					case 8:
						cmd = "TOD";
						break;
					case 9:
						cmd = "Encrypt Key";
						break;
					case 10:
						cmd = "Gate Encrypt Key";
						break;
					case 11:
						cmd = "Ext Term Cfg";
						break;
					case 12:
						cmd = "Sync";
						break;
					case 0:
						cmd = "Request Configuration";
						break;
					default:
						cmd = "Unknown Subtype:"+PktSub;
				}
				break;
			case 3:
				cmd = "Text Msg";
				break;
			case 4:
				cmd = "Job Offer";
				break;
			case 5:
				cmd = "Job Cancel";
				break;
			case 6:
				cmd = "Bid Offer";
				break;
			case 7:
				cmd = "Zone Pos";
				break;
			case 8:
				cmd = "Status Reqest";
				break;
			case 9:
				cmd = "Form Request";
				break;
			case 10:
				cmd = "Voice Grant";
				break;
			case 11:
				cmd = "System Control";
				break;
			case 12:
				switch (PktSub)
				{
					case 1:
						cmd = "POS Card Approved";
						break;
					case 2:
						cmd = "POS Card Denied";
						break;
					case 3:
						cmd = "POS Account Approved";
						break;
					case 4:
						cmd = "POS Account Denied";
						break;
					case 5:
						cmd = "POS Card Appr Balance";
						break;
					case 6:
						cmd = "POS CC Receipt Text";
						break;
					case 7:
						cmd = "POS Card Balance";
						break;
					case 8:
						cmd = "POS Cash Approved";
						break;
					default:
						cmd = "POS Unknown";
						break;
				}
				break;
			case 13:
				cmd = "Msg Response";
				break;
			case 14:
				cmd = "System Broadcast";
				break;
			case 15:
				cmd = "VDM";
				break;
			case 16:
				cmd = "Extended Job Offer";
				break;

			case 0x31://1
				cmd = "Command Msg";
				break;
			case 0x32://2
				cmd = "Trip ID";
				break;
			default:
				cmd = "Unknown Pkt";
				break;
		}
		return cmd;
	}
	
	/**
	 * Codes 1 to 17, 19 and 20 have names; any other code, such as 18, gives "Unknown Pkt".
	 */
	public String getOutPktName (char Pkt)
	{
		String cmd = "";
		switch(Pkt)
		{																
			case 1:
				cmd = "MDT Configuration";
				break;
			case 2:
				cmd = "Form Data";
				break;
			case 3:
				cmd = "Job Response";
				break;
			case 4:
				cmd = "Bid Response";
				break;
			case 5:
				cmd = "Book Request";
				break;
			case 6:
				cmd = "General Request";
				break;
			case 7:
				cmd = "Meter Event";
				break;
			case 8:
				cmd = "Status Response";
				break;
			case 9:
				cmd = "Voice Request";
				break;
			case 10:
				cmd = "Emergency";
				break;
			case 11:
				cmd = "Version Details";
				break;
			case 12:
				cmd = "System Event";
				break;
			case 13:
				cmd = "Meter Stats";
				break;
			case 14:
				cmd = "General Ext Request";
				break;
			case 15:
				cmd = "Sign On";
				break;
			case 16:
				cmd = "Pay Complete";
				break;
			case 17:
				cmd = "Extended Form Data";
				break;	
			case 19:
				cmd = "Trip Report";
				break;
			case 20:
				cmd = "MDT Info";
				break;				
			default:
				cmd = "Unknown Pkt";
				break;
		}
		
		return cmd;
	}
}
