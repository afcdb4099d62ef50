/*
 * Keeps form configurations in memory and as one serialized file per form in a forms directory.
 * The constructors set the directory and call load, which deserializes every file there and sorts
 * the list by form Number. New then adds, replaces or deletes forms, keeping the list sorted and
 * the files in step. Lookups work by number or by type, and two virtual forms, passenger and EPIN,
 * are built on first request and cached. getFormCrc summarizes the stored forms' versions, and
 * clear empties both the directory and the list.
 */
package mkc.drivelinq.config;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mkc.drivelinq.comm.CRC16;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;

public class Forms
{
	/**
	 * Sorted ascending by Number after load and after every New call, so getFormCrc and the
	 * first-match lookups see a stable order.
	 */
	public ArrayList<FormConfig> Items;
	/**
	 * The cached virtual forms. Once set they are returned unchanged, and neither New nor clear
	 * resets them.
	 */
	private FormConfig frmPassenger = null;
	private FormConfig frmEPIN = null;
	/**
	 * Once load runs this becomes the forms directory with a trailing slash, and getFormFileName
	 * appends directly onto it.
	 */
	private String formsPath = null;
	/**
	 * -1 means no meter-off form has been chosen.
	 */
	private int meterOffForm = -1;
	
	/**
	 * Numbers reserved for the virtual forms; getFormById answers these without consulting Items.
	 */
	public static final int FORM_VIRTUAL_PASSENGER = 256;
	public static final int FORM_VIRTUAL_EPIN = 257;
	
	/**
	 * The config directory is created here first because mkdir, which load also calls, creates
	 * only the last path level.
	 */
	public Forms(Context context)
	{
		Items = new ArrayList<FormConfig>();
		formsPath = context.getFilesDir().getAbsolutePath()+"/config";
		File dir = new File(formsPath);
		dir.mkdir();
		formsPath += "/forms";
		load();
	}
	/**
	 * configPath must already exist. Otherwise mkdir fails, list returns null and Items stays
	 * empty.
	 */
	public Forms(String configPath)
	{
		Items = new ArrayList<FormConfig>();
		formsPath = configPath+"/forms";
		load();
	}	
	private void load()
	{
		File dir = new File(formsPath);
		dir.mkdir();
		formsPath += "/";
		
		// list returns null when the directory cannot be read, in which case the loop is skipped
		// and no forms load.
		String[] children = dir.list();
		if(children != null)
		for (String child : children)
        {
			// A file that fails to deserialize comes back null and is left out of Items.
			FormConfig item = read(formsPath+child);
		    if (item != null)
		        Items.add(item);
        }
		if(Items.size() > 1)
			Collections.sort(Items, new ByFormId());
	}
	
	/**
	 * A null or empty Title is a delete request: matching entries are removed and the form's file
	 * is deleted, and the result stays true even if no file existed. Otherwise the form replaces
	 * the entry with the same Number or is appended, and the result reports whether its file was
	 * written. The in-memory list changes even when the write fails.
	 */
	public boolean New(FormConfig newItem)
	{
		boolean result = true;
		boolean fndIt = false;
		
		if(newItem.Title == null || newItem.Title.equals(""))
		{
			for(int n=0; n < Items.size(); n++)
			{
				if(Items.get(n).Number == newItem.Number)
					Items.remove(n);
			}
			File file = new File(getFormFileName(newItem.Number));
			file.delete();
			
		}
		else
		{
			for(int n=0; n < Items.size(); n++)
			{
				if(Items.get(n).Number == newItem.Number)
				{
					Items.set(n, newItem);
					fndIt = true;
					break;
				}
			}
			if(!fndIt)
				Items.add(newItem);
			result = write(newItem);
		}
		if(Items.size() > 1)
			Collections.sort(Items, new ByFormId());
		
		return result;
	}
	
	public int getFormCount()
	{
		return (Items != null) ? Items.size() : 0;
	}
	
	/**
	 * Packs each form's Version into one char, in the list's Number order, and takes the CRC16 of
	 * that buffer; versions 3 and 7 give the buffer {3, 7}. The char cast keeps only the low 16
	 * bits, and an empty list yields 0.
	 */
	public int getFormCrc()
	{
        CRC16 calcCRC = new CRC16();
        int crc = 0;
        if(Items != null && Items.size() > 0)
        {
        	char[] buf = new char[Items.size()];
        	for(int i=0; i < Items.size(); i++)
        		buf[i] = (char)Items.get(i).Version;
            crc = calcCRC.GetCrc16(buf, 0,  buf.length);
        }
        
        return crc;
	}
	
	public void setMeterOffForm(int formNum)
	{
		meterOffForm = formNum;
	}
	/**
	 * Returns the first form whose Number equals the chosen meter-off number, or null when none
	 * was chosen or none matches.
	 */
	public FormConfig getMeterOffForm()
	{
		if(meterOffForm != -1)
		{
			for(int n=0; n < Items.size(); n++)
			{ 
				if(Items.get(n).Number == meterOffForm)
				{
					return Items.get(n);
				}
			}
			return null;
		}
		return null;
	}
	public FormConfig getFormById(int formId)
	{
		// For virtual forms
		switch(formId)
		{
			case FORM_VIRTUAL_PASSENGER :
				return getPassengerForm();
			case FORM_VIRTUAL_EPIN :
				return getEPINForm();
		}
		for(int n=0; n < Items.size(); n++)
		{ 
			if(Items.get(n).Number == formId)
			{
				return Items.get(n);
			}
		}
		return null;
	}
	/**
	 * Virtual types take precedence over stored forms. The passenger builder can still return
	 * null, so callers must handle that.
	 */
	public FormConfig getFormByType(int formType)
	{
		// For virtual forms: 23 = passenger, 33 = EPIN
		switch(formType)
		{
			case FormConfig.TYPE_POS_PASSENGER :
				return getPassengerForm();
			case FormConfig.TYPE_EPIN :
				return getEPINForm();
		}
		for(int n=0; n < Items.size(); n++)
		{ 
			if(Items.get(n).Type == formType)
			{
				return Items.get(n);
			}
		}
		return null;
	}
	
	/**
	 * For id 5 this gives <formsPath>form5.obj, the name that New deletes and write creates.
	 */
	private String getFormFileName(int id)
	{
		return formsPath+"form"+id+".obj";
	}
	/**
	 * Returns null on any read failure. A ClassNotFoundException also deletes the file, because
	 * its class cannot be loaded; other failures leave the file on disk.
	 */
	private FormConfig read(String fileName)
	{
		FormConfig config = null;
		try
		{
			File file = new File(fileName);
			FileInputStream fis = new FileInputStream(file);
			try
			{
				ObjectInputStream ois = new ObjectInputStream(fis);
				config = (FormConfig) ois.readObject();
				ois.close();
			}
			finally
			{
				fis.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("Forms", "Form read File Not Found Exception");
		}
		catch (StreamCorruptedException e)
		{
			Log.e("Forms", "Form read Stream Corrupted Exception");
		}
		catch (IOException e)
		{
			Log.e("Forms", "Form read IO Exception");
		}
		catch (ClassNotFoundException e)
		{
			Log.e("Forms", "Form read Class Not Found Exception");
			File file = new File(fileName);
			file.delete();
		}
		
		return config;
	}
	/**
	 * Overwrites the form's file; saved becomes true only after both streams close without an
	 * exception.
	 */
	private boolean write(FormConfig config)
	{
		boolean saved = false;
		try
		{
			File file = new File(getFormFileName(config.Number));
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(config);
				oos.close();
			}
			finally
			{
				fos.close();
			}
			saved = true;
		}
		catch (FileNotFoundException e)
		{
			Log.e("Forms", "Form Save File Not Found Exception");
		}
		catch (IOException e)
		{
			Log.e("Forms", "Form Save IO Exception");
		}

		return saved;
	}
	/**
	 * Looks for a stored passenger-type form first, then falls back to building one from the first
	 * TYPE_CASH form. When neither exists it returns null without caching, so the search repeats
	 * on the next call.
	 */
	public FormConfig getPassengerForm()
	{
		if(frmPassenger != null)
			return frmPassenger;
		FormConfig confMeterOff = null;
		
		// try getting a dedicated passenger form (type 23)
		for(int n=0; n < Items.size(); n++)
		{ 
			if(Items.get(n).Type == FormConfig.TYPE_POS_PASSENGER)
			{
				frmPassenger = Items.get(n);
				break;
			}
		}
		
		// if not exist, clone the meter off form (type 8) and add a name
		if(frmPassenger == null)
		{
			for(int n=0; n < Items.size(); n++)
			{ 
				if(Items.get(n).Type == FormConfig.TYPE_CASH)
				{
					confMeterOff = Items.get(n);
					break;
				}
			}
			if(confMeterOff != null)
			{
				frmPassenger = new FormConfig();
				frmPassenger.Number = Forms.FORM_VIRTUAL_PASSENGER;
				frmPassenger.Version = 0;
				frmPassenger.Collection = confMeterOff.Collection;
				frmPassenger.Hidden = confMeterOff.Hidden;
				frmPassenger.VirtualTotal = confMeterOff.VirtualTotal;
				frmPassenger.Type = FormConfig.TYPE_POS_PASSENGER;
				frmPassenger.NumberOfFields = confMeterOff.NumberOfFields;
				frmPassenger.Title = "Passenger";
				
				// Each field is copied into a new FormField, so changing the virtual form's fields
				// leaves the cash form's fields untouched. Only the listed properties are carried
				// over.
				frmPassenger.Fields = new ArrayList<FormField>();
				for(int n=0; n < frmPassenger.NumberOfFields; n++)
				{
					FormField fromFldE = confMeterOff.Fields.get(n);
					if(fromFldE != null)
					{
						FormField intoFldE = new FormField();
						intoFldE.Hidden = fromFldE.Hidden;
						intoFldE.Protected = fromFldE.Protected;
						intoFldE.Required = fromFldE.Required;
						intoFldE.Type = fromFldE.Type;
						intoFldE.Fill = fromFldE.Fill;
						intoFldE.Length = fromFldE.Length;
						intoFldE.Title = fromFldE.Title;
						frmPassenger.Fields.add(intoFldE);
						frmPassenger.Fields.trimToSize();
					}
				}
			}
		}
		return frmPassenger;
	}
	public FormConfig getEPINForm()
	{
		// Use a stored EPIN form (type 33) if present, otherwise build a virtual one
		if(frmEPIN == null)
		{
			for(int n=0; n < Items.size(); n++)
			{ 
				if(Items.get(n).Type == FormConfig.TYPE_EPIN)
				{
					frmEPIN = Items.get(n);
					break;
				}
			}
			
			if(frmEPIN == null)
			{
				// The built form is hidden and holds one required numeric password field of length
				// 4.
				frmEPIN = new FormConfig();
				frmEPIN.Number = Forms.FORM_VIRTUAL_EPIN;
				frmEPIN.Version = 0;
				frmEPIN.Collection = false;
				frmEPIN.Hidden = true;
				frmEPIN.VirtualTotal = false;
				frmEPIN.Type = FormConfig.TYPE_EPIN;
				frmEPIN.NumberOfFields = 1;
				frmEPIN.Title = "EPIN";
				
				frmEPIN.Fields = new ArrayList<FormField>();
				FormField ff = new FormField();
				ff.Hidden = false;
				ff.Protected = false;
				ff.Required = true;
				ff.Type = FormField.TYPE_NUMERIC_PW;
				ff.Fill = FormField.FILL_MANUALLY_ENTERED;
				ff.Length = 4;
				ff.Title = "Password";
				
				frmEPIN.Fields.add(ff);
				frmEPIN.Fields.trimToSize();
			}
		}
		return frmEPIN;
	}
	/**
	 * Deletes every file in the forms directory and empties Items; the cached virtual forms and
	 * meterOffForm are kept.
	 */
	public void clear()
	{
		File dir = new File(formsPath);
		dir.mkdir();
		formsPath += "/";
		
		String[] children = dir.list();
		if(children != null)
		for (String child : children)
        {
			try
            {
			    (new File(formsPath+child)).delete();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
		Items.clear();
	}
	
	/**
	 * Orders forms by ascending Number for the sorts in load and New.
	 */
	public class ByFormId implements Comparator<FormConfig>
	{
	    @Override
	    public int compare(FormConfig a, FormConfig b) {
	        return a.Number < b.Number ? -1 : 1;
	    }
	}
}
