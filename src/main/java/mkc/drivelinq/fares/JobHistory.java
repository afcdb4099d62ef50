/*
 * Keeps a driver's trip records in three places: a history of finished jobs (Items), a list of
 * jobs open at once (ActiveItems), and the single job in progress (currJob). Each record is a
 * JobState serialized to its own file under the app's files directory, in a folder per driver. A
 * dispatch offer or a street hail creates a record, and the set and clear methods stamp milestone
 * times and state bits on currJob, rewriting its file after each change. setJobDone fills and
 * sends the trip report, files the job into Items, trims the history and clears currJob. Signature
 * images are copied next to the job files and pushed out later by CheckSF, and the distance
 * helpers measure from the GPS or Android position to the job's stops.
 */
package mkc.drivelinq.fares;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.mk.utils.Constants;
import com.mk.utils.FileSystemUtils;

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
import java.util.UUID;

import mkc.drivelinq.R;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.Customer;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.in.inJobCancel;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.comm.pdnpackets.out.TripCharges;
import mkc.drivelinq.comm.pdnpackets.out.TripPayments;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralExtReq;
import mkc.drivelinq.comm.pdnpackets.out.outTripReport;
import mkc.drivelinq.config.Charge;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;
import mkc.drivelinq.xml.XmlSimpleDoc;
import mkc.external.gps.GPS;

public class JobHistory
{
    /**
     * Cap used by setJobDone: once Items holds 30 or more entries, the oldest is deleted with its
     * files before the finished job is added, so the history stays at 30 after each finish.
     */
    private final static int MAX_JOBS_SIZE=30;

    /**
     * Jobs open at the same time. The background loader appends the unfinished jobs from the
     * active_jobs folder, addToActiveJobs puts new jobs at the front, and removeFromActiveJobs,
     * checkActiveJobs and removeRejected drop entries.
     */
    public ArrayList<JobState> ActiveItems = null;
    /**
     * History list. It holds the loaded jobs with the done bit and every record passed to Save
     * that matched no entry. setJobDone and the loaders sort it oldest first with ByTime.
     */
    public ArrayList<JobState> Items = null;
    /**
     * The last unfinished, uncancelled job file met by loadUserJobs, or null.
     */
    public  JobState restoredJob=null;
    /**
     * The job in progress. Null means not on a job, and most set and get methods do nothing or
     * return false while it is null.
     */
    public  JobState currJob=null;
    private String appPath=null;
    /**
     * appPath/user<driverId>/jobs. It is set by loadUserJobs and holds the job, report and
     * signature files.
     */
    private String userPath=null;
    private String userActivePath=null;
    /**
     * Starts at 0, so the first load uses the user0 folder until setDriverId supplies a real id.
     */
    private long driverId=0;
    private Context context=null;
    public  web mParent;
    /**
     * One Time reused for every stamp. setToNow followed by toMillis(false) gives milliseconds
     * since the epoch.
     */
    private Time time=new Time();
    /**
     * Meter totals. They are cleared when a street job starts and on board, and setMtrAmounts
     * fills them.
     */
    public AmountData MtrAmounts=new AmountData();
    /**
     * Wall-clock milliseconds of the last setlastTripDataTimeStamp call, or 0 if it was never
     * called.
     */
    public long lastTripDataTimeStamp=0;

    public void setlastTripDataTimeStamp()
    {
        this.lastTripDataTimeStamp = System.currentTimeMillis();
    }

    public JobHistory(Context parent,web Parent)
    {
        mParent=Parent;
        ActiveItems = new ArrayList<JobState>();
        Items = new ArrayList<JobState>();

        context=parent;
        // Every per-driver folder is built under this internal files directory.
        appPath=context.getFilesDir().getAbsolutePath();
        // The jobs load before the constructor returns, the active jobs in the background, so
        // ActiveItems may still be filling in. driverId is still 0 here, so this first load
        // reads the user0 folder.
        loadUserJobs(false);
        // load active Jobs
        loadUserActiveJobs();
    }

    /**
     * Runs on AsyncTask's shared background executor, so it returns at once. driverId is read when
     * the task runs, not when it is queued. Unfinished jobs found in active_jobs are appended to
     * ActiveItems and then sorted oldest first.
     */
    private void loadUserActiveJobs() {
        AsyncTask.execute(new Runnable(){
            @Override
            public void run() {
                userActivePath = appPath + "/user" + driverId;
                File dir = new File(userActivePath);
                // File.mkdir makes only one level, so the user folder is created before
                // active_jobs. When a folder already exists the call returns false, which is
                // ignored.
                dir.mkdir();//create path
                userActivePath = appPath + "/user" + driverId + "/active_jobs";
                dir = new File(userActivePath);
                dir.mkdir();//create path
                // list() returns null when the path is not a readable directory, and then nothing
                // is loaded.
                String[] files = dir.list(); //get listof files
                if (files != null) {
                    files=filterFileList(files,"job");
                    for (String file : files) { // add each record to global list
                        // read returns null for a missing or unreadable file, and it may delete a
                        // file it cannot decode.
                        JobState rec = read(userActivePath + "/" + file);
                        if (rec != null) {
                            // skip jobs that are already done
                            if ((rec.State & JobState.JOB_STATE_DONE) != JobState.JOB_STATE_DONE) {
                                ActiveItems.add(rec);
                            }
                        }
                    }
                }

                if (ActiveItems.size() > 1)
                    Collections.sort(ActiveItems, new ByTime());
            }

        });
    }

    /**
     * Fills Items with the jobs whose state has the done bit and keeps unfinished ones as
     * restoredJob. With several unfinished files the last one listed wins, and dir.list gives no
     * fixed order.
     */
    private void loadUserJobs(boolean bRestored)
    {

        // set path
        // The jobs are read on the calling thread, so userPath, Items, restoredJob and currJob
        // are set when this returns. getJobFileName and every signature path depend on userPath.
        userPath=appPath+"/user"+driverId;
        File dir=new File(userPath);
        // Folder levels are created one at a time because mkdir does not create parents.
        dir.mkdir();//create path
        userPath=appPath+"/user"+driverId+"/jobs";
        dir=new File(userPath);
        dir.mkdir();//create path
        String[] files=dir.list();  //get listof files
        if(files!=null)
        {
            // Only names starting with "job" are read, which skips the report*.obj files and the
            // signature .jpg files kept in the same folder.
            files=filterFileList(files,"job");
            for (String file:files) { // add each record to global list
                JobState rec=read(userPath+"/"+file);
                if(rec!=null) {
                    if((rec.State & JobState.JOB_STATE_DONE)==JobState.JOB_STATE_DONE)
                    {
                        Items.add(rec);
                    }
                    else
                    {
                        restoredJob = rec;
                        // A cancelled unfinished job is forgotten and its file is deleted, so it
                        // is not offered again on the next load.
                        if (restoredJob.Cancel.TimeStamp != 0)
                        {
                            restoredJob = null;
                            new File(userPath + "/" + file).delete();
                        }
                        // currJob is restored only for a driver-change reload, and only if
                        // the job had been received and not cancelled.
                        if(bRestored && rec.Received.TimeStamp!=0 && rec.Cancel.TimeStamp==0)
                            currJob = rec;
                    }
                }
            }
        }

        // Sorting is skipped for zero or one entries.
        if(Items.size()>1)
            Collections.sort(Items,new ByTime());
    }

    /**
     * Keeps names that start with the given prefix (case-sensitive) in their listed order. An
     * empty input gives an empty array.
     */
    private String[] filterFileList(String[] files, String startString) {
        ArrayList<String>list=new ArrayList<String>();

        for (String file:files)
        {
            if(file.startsWith(startString))
                list.add(file);
        }

        return list.toArray(new String[list.size()]);
    }

    public JobState getCurrent() { return currJob; }
    /**
     * Turns the current job into a street pickup by replacing its offer with a fresh inJobOffer
     * that carries the flagged-fare text. Every dispatch detail on the old offer is dropped, and
     * the record is not written here.
     */
    public void resetToStreetPickup()
    {
        if(currJob!=null)
        {
            currJob.Job=null;
            currJob.Job = new inJobOffer();
            currJob.Job.FirstLineText=context.getResources().getString(R.string.FARE_FLAGGED);
            currJob.Job.Details=currJob.Job.FirstLineText;
            currJob.Type=JobState.JOB_TYPE_STREET;
        }
    }

    /**
     * Sends pending signature images for history jobs in list order. When a job's main signature
     * (Number.jpg) is unsent and its file exists, it is sent and the method returns at once, so
     * one main signature goes per call. Extra signatures (Number-id.jpg) not in STATE_SENT are all
     * sent for each job reached before that return. CheckSF sets neither flag itself; they change
     * through sentSignature and SignSent.
     */
    public void CheckSF()
    {
        String path;
        // Fixed at false and passed to both sendSignature calls.
        Boolean bNew = false;
        for (int i=0; i< Items.size(); i++)
        {
            JobState rec= Items.get(i);
            if(!rec.SignSent)
            {
                path=userPath+File.separator+rec.Number+".jpg";

                File file=new File(path);
                if(file.exists())
                {
                    mParent.sendSignature(String.valueOf(rec.Job.JobNumber),rec.Number+".jpg", path, -1,bNew, true);
                    // Returning here leaves later jobs, and this job's extra signatures, for the
                    // next call.
                    return;//delay next
                }
            }

            if(rec.signTakens!=null)
            {
                for(int k=0;k<rec.signTakens.size();k++) // we support multiple
                {
                    SignTaken signTaken=rec.signTakens.get(k);
                    if(signTaken.State!=SignTaken.STATE_SENT)
                    {
                        // Extra signature file name, for example Number 1700000000 and id 2 give
                        // "1700000000-2.jpg".
                        path=userPath+File.separator+rec.Number+"-"+signTaken.id+".jpg";

                        File file=new File(path);
                        if(file.exists())
                        {
                            mParent.sendSignature(String.valueOf(rec.Job.JobNumber),rec.Number+"-"+signTaken.id+".jpg", path, signTaken.ServiceTypeCode, bNew, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when there is no current job. With type -1 and not new, the image replaces the
     * main signature Number.jpg and the method returns -2. Otherwise it records a new SignTaken
     * and returns its id. The copy is skipped without notice when the folder or the source file is
     * missing, but the SignTaken is still recorded.
     */
    public int SaveSignature(String cuserName,String JobName,String path, int type,String ServiceName,Boolean isNew)
    {
        int id=-1;

        // Assuming we have job, signature image will be copied if we have job,
        //otherwise it stays on directory
        if(currJob!=null)
        {
            if(type==-1&&!isNew)
            {
                // Clearing SignSent makes CheckSF send the replaced main image again. The record
                // is not written in this branch.
                currJob.SignSent=false;//reset
                String spath=currJob.Number+".jpg";
                File src = new File(path);
                File dst = new File(userPath);
                if(dst.exists()&&src.exists())
                    FileSystemUtils.copyFile(dst,src,spath);
                id=-2;
            }
            else //new sign
            {
                // The id is the current count, so with two earlier signatures the new one gets id
                // 2 and file Number-2.jpg. currJob.signTakens has to be non-null here.
                id=currJob.signTakens.size();
                String spath=currJob.Number+"-"+id+".jpg";

                File src = new File(path);
                File dst = new File(userPath);
                if(dst.exists()&&src.exists())
                {
                    FileSystemUtils.copyFile(dst,src,spath);
                }
                SignTaken signTaken;

                time.setToNow();
                signTaken=new SignTaken();
                signTaken.FileName=spath;
                signTaken.TimeStamp=time.toMillis(false);
                signTaken.ServiceType=ServiceName;
                signTaken.id=id;
                signTaken.isNew=isNew;
                signTaken.ServiceTypeCode=0;
                // ServiceTypeCode stays 0 when the offer has no service types or no name matches.
                // The first case-insensitive name match wins.
                if(currJob.Job.ServiceTypes!=null)
                {
                    for(int i=0;i<currJob.Job.ServiceTypes.size();i++)
                    {
                        if(currJob.Job.ServiceTypes.get(i).Name.equalsIgnoreCase(ServiceName))
                        {
                            signTaken.ServiceTypeCode=(int) currJob.Job.ServiceTypes.get(i).Type;
                            break;
                        }
                    }
                }
                signTaken.Lat=mParent.getCurrentLat();
                signTaken.Lon=mParent.getCurrentLon();
                // Stores the job amount as it stands at signing, along with the position taken
                // from the parent.
                signTaken.amount=currJob.getAmount(false,false);
                currJob.signTakens.add(signTaken);
                write(currJob);
            }
        }

        return id;
    }

    /**
     * Returns the full path of the job's main signature image, or "" when the job is null or the
     * file does not exist.
     */
    public String getSignature(JobState job)
    {
        String path="";

        if(job!=null)
        {
            String fname=job.Number+".jpg";
            path=userPath+File.separator+fname;
            File file=new File(path);
            if(!file.exists())
                path="";
        }

        return path;
    }

    /**
     * Marks the main signature as sent and saves the record. find looks only in Items, matching
     * Number or JobNumber, so the job has to be in the history.
     */
    public void sentSignature(long JobNumber)
    {
        JobState rec=find(JobNumber);
        rec.SignSent=true;
        Save(rec);
    }

    public JobState getRestoredJob(){return restoredJob;}


    /**
     * Goes through Save, which also appends currJob to Items when no entry matches it.
     */
    public void save()
    {
        if(currJob!=null)
            Save(currJob);
    }

    /**
     * Looks the job up in Items by Number or JobNumber, then delegates.
     */
    public int SignSent(long JobNumber)
    {
        return SignSent(find(JobNumber));
    }
    /**
     * Marks the first extra signature not yet in STATE_SENT as sent, saves the record and returns
     * its id. It changes one entry per call and returns -1 when the job is null, has no list, or
     * has nothing pending.
     */
    public int SignSent(JobState rec)
    {
        SignTaken signTaken;
        if(rec!=null)
        {
            if(rec.signTakens!=null)
            {
                for(int k=0;k<rec.signTakens.size();k++) // we support multiple so we send old not deleted
                {
                    signTaken=rec.signTakens.get(k);
                    if(signTaken.State!=SignTaken.STATE_SENT)
                    {
                        signTaken.State=SignTaken.STATE_SENT;
                        Save(rec);
                        return signTaken.id;
                    }
                }
            }
        }


        return -1;
    }

    /**
     * The job id is the second-to-last '/' segment of address. For example, "a/b/12345/x" splits
     * into four parts and pth[2] gives 12345, so fewer than three segments do nothing. A parse
     * failure leaves id at 0, which also does nothing. The first added stop still in STATE_CREATED
     * on that job is confirmed and saved, one stop per call.
     */
    public void CheckAddedStops(String address, String city){
        long id = 0;
        String[] pth = address.split("/");
        if(pth.length > 2){
            try {
                id = Long.parseLong(pth[pth.length - 2]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (id > 0) {
                JobState rec = null;
                // The current job wins when its dispatch number matches. Otherwise only the
                // history is searched.
                if (onJob() && getCurrent().Job.JobNumber==id) {
                    rec = getCurrent();
                    Log.d("StopsHost", "Add Stop Delivered for Current Job: " + id);
                } else {
                    rec = find(id);
                    Log.d("StopsHost", "Add Stop Delivered for Stored Job: " + id);
                }
                if (rec != null) {
                    serviceLocation addStop;
                    for (int s = 0; s < rec.addedStops.size(); s++) {
                        addStop = rec.addedStops.get(s);
                        if (addStop.State == serviceLocation.STATE_CREATED) {
                            addStop.State = serviceLocation.STATE_CONFIRMED;
                            Save(rec);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the whole address case-insensitively, first with the offer's service locations and
     * then with the added stops. Added stops are only checked when the offer has a service
     * location list, and a job with no offer gives false.
     */
    public boolean isAddressThere(JobState job,String address)
    {

        if(job.Job!=null) {

            if(job.Job.ServiceLocations!=null) {
                serviceLocation location = null;
                for (int i = 0; i < job.Job.ServiceLocations.size(); i++) {
                    location = job.Job.ServiceLocations.get(i);
                    if (location.Address.equalsIgnoreCase(address))
                        return true;
                }

                if(job.addedStops==null) return false;
                serviceLocation sloc=null;
                for (int i = 0; i < job.addedStops.size(); i++) {
                    sloc = job.addedStops.get(i);
                    if (sloc.Address.equalsIgnoreCase(address))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Makes the active entry whose JobNumber or Number equals jobId current and sets the status
     * from its milestones: dropped off gives payment, on board gives hired, otherwise en route. It
     * then opens Job.htm and reports the switch with the new and previous job numbers, the
     * previous being 0 when there was no job. An unknown id changes nothing.
     */
    public void selectActiveJob(long jobId)
    {
        JobState rec = getFromActive(jobId);
        Log.d("Jobs","Selected Job ID:"+jobId+" found "+(rec!=null?rec.Number:"NONE"));
        long prevJobNumber = currJob!=null?currJob.Job.JobNumber:0;
        if (rec != null)
        {
            currJob=rec;
            // The job number is narrowed to int for setJobIdInComms.
            mParent.setJobIdInComms((int)currJob.Job.JobNumber);
           if(currJob.DropOff.TimeStamp>0)
               mParent.st.setCurrent(Constants.STATUS_PAYMENT);
            else if(currJob.OnBoard.TimeStamp>0)
               mParent.st.setCurrent(Constants.STATUS_HIRED);
            else
               mParent.st.setCurrent(Constants.STATUS_ENROUTE);

            String url = mParent.set.getURL() + "Job.htm";
            mParent.showPage(url);
            mParent.comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_FARE, outGeneralExtReq.REQ_SUB_FARE_SWITCH, currJob.Job.JobNumber, prevJobNumber);
        }
    }

    /**
     * Same switch as selectActiveJob but for a record already in hand. It shows the job markers
     * instead of opening a page, and for an en route job it sets PRESSED_ONSITE to 1 or 0 from the
     * OnScene stamp.
     */
    public void setActiveJob(JobState rec)
    {
        Log.d("Jobs","Selected Job ID:"+(rec!=null?rec.Job.JobNumber:"?")+" found "+(rec!=null?rec.Number:"NONE"));
        long prevJobNumber = currJob!=null?currJob.Job.JobNumber:0;
        if (rec != null)
        {
            currJob=rec;
            mParent.showJobMarkers();
            mParent.setJobIdInComms((int)currJob.Job.JobNumber);
            if(currJob.DropOff.TimeStamp>0)
                mParent.st.setCurrent(Constants.STATUS_PAYMENT);
            else if(currJob.OnBoard.TimeStamp>0)
                mParent.st.setCurrent(Constants.STATUS_HIRED);
            else {
                if (currJob.OnScene.TimeStamp > 0) {
                    mParent.st.setFlag(Status.PRESSED_ONSITE, 1L);
                }
                else
                    mParent.st.setFlag(Status.PRESSED_ONSITE, 0L);

                mParent.st.setCurrent(Constants.STATUS_ENROUTE);
            }

            mParent.comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_FARE, outGeneralExtReq.REQ_SUB_FARE_SWITCH, currJob.Job.JobNumber, prevJobNumber);
        }
    }

    /**
     * Removes the first active entry with the cancelled job's number. When ActiveJobs.htm is open
     * it is refreshed; otherwise the selection page opens only if two or more jobs remain. currJob
     * and the job files are left as they are.
     */
    public void checkActiveJobs(inJobCancel jobCancel)
    {
        for(int i=0;i< ActiveItems.size();i++)
        {
            if(ActiveItems.get(i).Job.JobNumber==jobCancel.JobNumber)
            {
                ActiveItems.remove(i);

                // Refresh if we are on that page
                if(mParent.getCurrentURL().contains("ActiveJobs.htm"))
                    mParent.refreshPage();
                else // refresh screen
                {
                    if (ActiveItems.size() > 1) {
                        // we show selection
                        mParent.showPage(mParent.set.getURL() + "ActiveJobs.htm");
                    }
                }
                break;
            }
        }
    }

    /**
     * Same removal and screen handling as checkActiveJobs, keyed by a plain job number.
     */
    public void removeRejected(long jobNumber)
    {

        for(int i=0;i< ActiveItems.size();i++)
        {
            if(ActiveItems.get(i).Job.JobNumber==jobNumber)
            {
                ActiveItems.remove(i);
                // Refresh if we are on that page
                if(mParent.getCurrentURL().contains("ActiveJobs.htm"))
                    mParent.refreshPage();
                else // refresh screen
                {
                    if (ActiveItems.size() > 1) {
                        // we show selection
                        mParent.showPage(mParent.set.getURL() + "ActiveJobs.htm");
                    }
                }

                break;
            }
        }
    }


    /**
     * For example, userPath ".../user7/jobs" and 1700000000 give
     * ".../user7/jobs/job1700000000.obj". The "job" prefix is what the loaders filter on.
     */
    private String getJobFileName(long jobNumber)
    {
        return userPath+"/job"+jobNumber+".obj";
    }

    /**
     * The "report" prefix keeps these files out of the loaders' "job" filter.
     */
    public String getJobReportFileName(long jobNumber)
    {
        return userPath+"/report"+jobNumber+".obj";
    }

    /**
     * Deserializes one JobState and returns null on any failure. A missing file or a bad stream
     * header is logged and the file is kept. StreamCorruptedException is caught before its parent
     * IOException. Other I/O errors and unknown classes delete the file so later loads skip it. An
     * object of another type raises ClassCastException, which is not caught here.
     */
    private JobState read(String fileName)
    {
        File file=null;
        FileInputStream fis=null;
        ObjectInputStream ois=null;
        JobState save=null;

        try {
            file=new File(fileName);
            fis=new FileInputStream(file);
            ois=new ObjectInputStream(fis);
            save=(JobState) ois.readObject();
            ois.close();
            fis.close();
        }
        catch (FileNotFoundException fe){
            Log.e("Jobs",fileName+" Read File Not Found Exception");}
        catch (StreamCorruptedException se) {
            Log.e("Jobs",fileName+" Read Stream Corrupted Exception");}
        catch (IOException ie) {
            Log.e("Jobs",fileName+" Read IO Exception");
            file=new File(fileName);
            file.delete();
        }
        catch (ClassNotFoundException ce) {
            Log.e("Jobs",fileName+" Read Class Not Found Exception");
            file=new File(fileName);
            file.delete();
        }
        finally {
            // Releases the streams when readObject throws. After a normal run they are already
            // closed, and closing them again has no effect.
            try { if(ois!=null) ois.close(); if(fis!=null) fis.close(); }
            catch (IOException ce) { Log.e("Jobs",fileName+" Close IO Exception"); }
        }
        return save;
    }

    /**
     * Compares the dispatch JobNumber, not the local Number.
     */
    public boolean isCurrent(long jobNumber)
    {
        if(currJob!=null && currJob.Job.JobNumber==jobNumber)
            return true;
        return false;
    }

    /**
     * Serializes the whole record to job<Number>.obj, replacing any earlier file, and returns
     * false after logging an I/O failure. rec.Number is the file key, so a record with a changed
     * Number lands in a new file.
     */
    public boolean write(JobState rec)
    {
        String fileName=null;
        File file=null;
        FileOutputStream fos=null;
        ObjectOutputStream oos=null;

        try
        {
            fileName=getJobFileName(rec.Number);
            file=new File(fileName);
            fos=new FileOutputStream(file);
            oos=new ObjectOutputStream(fos);
            oos.writeObject(rec);
            oos.close();
            fos.close();
        }
        catch (FileNotFoundException fe) {
            Log.e("Jobs","Save File Not Found Exception",fe);
            return false;}
        catch (IOException ie) {
            Log.e("Jobs","Save IO Exception",ie);
            return false;
        }
        finally {
            try { if(oos!=null) oos.close(); if(fos!=null) fos.close(); }
            catch (IOException ce) { Log.e("Jobs","Save Close IO Exception",ce); }
        }

        return true;
    }

    /**
     * Reads a serialized XmlSimpleDoc with the same deletion rules as read: kept on a missing file
     * or bad header, deleted on other I/O errors or unknown classes.
     */
    private XmlSimpleDoc readReport(String fileName)
    {
        File file=null;
        FileInputStream fis=null;
        ObjectInputStream ois=null;
        XmlSimpleDoc save=null;

        try {
            file=new File(fileName);
            fis=new FileInputStream(file);
            ois=new ObjectInputStream(fis);
            save=(XmlSimpleDoc) ois.readObject();
            ois.close();
            fis.close();
        }
        catch (FileNotFoundException fe){
            Log.e("Jobs",fileName+" Read File Not Found Exception");}
        catch (StreamCorruptedException se) {
            Log.e("Jobs",fileName+" Read Stream Corrupted Exception");}
        catch (IOException ie) {
            Log.e("Jobs",fileName+" Read IO Exception");
            file=new File(fileName);
            file.delete();
        }
        catch (ClassNotFoundException ce) {
            Log.e("Jobs",fileName+" Read Class Not Found Exception");
            file=new File(fileName);
            file.delete();
        }
        return save;
    }

    /**
     * Writes only while some job is current; otherwise it returns false without touching the disk.
     * The check is on currJob, not on rec. The file report<Number>.obj is overwritten.
     */
    public boolean writeReport(JobState rec,XmlSimpleDoc report)
    {
        String fileName=null;
        File file=null;
        FileOutputStream fos=null;
        ObjectOutputStream oos=null;

        try
        {
            if(!onJob()) // this is already done !!!
                return false;
            fileName=getJobReportFileName(rec.Number);
            file=new File(fileName);
            fos=new FileOutputStream(file,false);
            oos=new ObjectOutputStream(fos);
            oos.writeObject(report);
            oos.close();
            fos.close();
        }
        catch (FileNotFoundException fe) {
            Log.e("Jobs","Job Report Save File Not Found Exception",fe);
            return false;
        }
        catch (IOException ie) {
            Log.e("Jobs","Job Report Save IO Exception",ie);
            return false;
        }
        finally {
            try { if(oos!=null) oos.close(); if(fos!=null) fos.close(); }
            catch (IOException ce) { Log.e("Jobs","Job Report Save Close IO Exception",ce); }
        }

        return true;
    }

    public void setDriverId(long driverId,boolean bRestored)
    {
        // Reloads only when the driver actually changes. Items is replaced and refilled from the
        // new driver's folder before the cancel check below; a restored currJob is never cancelled.
        if(this.driverId!=driverId)
        {
            this.driverId=driverId;
            // The old driver's history is dropped from memory. ActiveItems is not reloaded here.
            Items = new ArrayList<JobState>();
            loadUserJobs(bRestored);
            time.setToNow();

            if(currJob!=null)
            {
                // A current job kept across the change that carries a cancel time is finished now,
                // and through Save and write it is filed in the new driver's folder.
                if(currJob.Cancel.TimeStamp!=0)
                {
                    setJobDone(currJob);
                }
            }
        }
    }

    public boolean onJob()
    {
        if(currJob!=null)
            return true;
        return false;
    }

    /**
     * Starts a street-hail job that is on board from the start and makes it current. The record is
     * written and put first in the active list, and the reporters and widget are told.
     */
    public void newStreetJob(int MeterType)
    {
        time.setToNow();
        currJob=new JobState();
        // The local Number is the time in whole seconds, for example 1700000000123 ms gives
        // 1700000000. It also names the job's file.
        currJob.Number=time.toMillis(false)/1000;
        currJob.Job=new inJobOffer();
        currJob.Job.TimeStamp=time.toMillis(false);
        // JobNumber 0 marks a job that was not dispatched. Save then matches it only by Number,
        // since it ignores JobNumber 0.
        currJob.Job.JobNumber = 0;
        currJob.Job.FirstLineText = context.getResources().getString(R.string.FARE_FLAGGED);
        currJob.Job.Details = currJob.Job.FirstLineText;
        currJob.Received.TimeStamp=currJob.Job.TimeStamp;
        currJob.OnBoard.TimeStamp=currJob.Job.TimeStamp;

        currJob.State |= JobState.JOB_STATE_ON_BOARD;
        currJob.MeterType=MeterType;
        currJob.Type=JobState.JOB_TYPE_STREET;
        // The job and its offer carry the same UUID.
        currJob.sJobUuid= UUID.randomUUID().toString();
        currJob.Job.GUID=currJob.sJobUuid;
        MtrAmounts.Clear();
        // Same codes that setAccepted (64) and setOnBoard (128) pass.
        mParent.updateTripReport(64);
        mParent.updateTripReport(128);
        mParent.postMeterStatsRequest(128);
        write(currJob);
        mParent.setJobIdInComms((int)currJob.Job.JobNumber); //important to set to 0

        // If an active entry already has JobNumber 0, such as an earlier street job,
        // addToActiveJobs replaces that entry's offer instead of adding this record.
        addToActiveJobs(currJob);
        if(mParent.pReporter!=null)
            mParent.pReporter.TripStartEvent(currJob.Job.JobNumber, currJob.Number);
        mParent.st.updateMainWidget(mParent.getApplicationContext(), currJob.Job.Details);
        if(mParent.curb != null)
            mParent.curb.setDispatchInfo(currJob.Number, currJob.Job.JobNumber, 1);
    }

    /**
     * Matches by JobNumber. A match keeps its own state and takes the new offer; otherwise the job
     * is inserted at index 0, so newer jobs come first.
     */
    private void addToActiveJobs(JobState job) {
        if(ActiveItems==null) return;
        JobState rec=null;
        for(int i = 0; i < ActiveItems.size(); i++)
        {
            rec=ActiveItems.get(i);
            if(rec.Job.JobNumber==job.Job.JobNumber)
                break;
            rec=null;
        }

        if(rec!=null) {
            rec.Job=job.Job;
        }
        else {
            ActiveItems.add(0,job);
        }
    }

    /**
     * Removes the first entry that matches by local Number or by JobNumber. job and its offer have
     * to be non-null, since they are read before the loop.
     */
    private void removeFromActiveJobs(JobState job) {
        if(ActiveItems==null) return;
        JobState rec=null;
        Log.i("removeFromActiveJobs","job: "+job.Job.JobNumber);
        for(int i = 0; i < ActiveItems.size(); i++)
        {
            rec=ActiveItems.get(i);
            if(rec.Number==job.Number || rec.Job.JobNumber==job.Job.JobNumber) {
                ActiveItems.remove(i);
                break;
            }
        }
    }

    /**
     * Changes the number in memory only; nothing is written.
     */
    public void setJobNumber(long JobId)
    {
        if(currJob!=null)
        {
            currJob.Job.JobNumber=JobId;
        }
    }

    /**
     * Returns -1 when there is no current job or offer.
     */
    public long getJobNumber() {
        if(currJob!=null&&currJob.Job!=null) {
            return currJob.Job.JobNumber;
        }
        else
            return -1;
    }

    public long getNumber()
    {
        if(currJob!=null) {
            return currJob.Number;
        }
        else
            return -1;
    }

    /**
     * The first entry whose JobNumber or local Number equals the argument wins.
     */
    public JobState getFromActive(long jobNumber)
    {
        for(int i = 0; i < ActiveItems.size(); i++)
        {
            if(ActiveItems.get(i).Job.JobNumber==jobNumber || ActiveItems.get(i).Number ==jobNumber)
                return ActiveItems.get(i);
        }

        return null;
    }

    /**
     * Matches by JobNumber only.
     */
    public JobState getFromActive(inJobOffer job)
    {
        for(int i = 0; i < ActiveItems.size(); i++)
        {
            if(ActiveItems.get(i).Job.JobNumber==job.JobNumber)
                return ActiveItems.get(i);
        }

        return null;
    }

    /**
     * Accepts an active job without making it current. The offer's JobNumber finds the entry, and
     * JobProvider 1 refuses unless the offer is forced. On success the accept time and bit are
     * stamped, and when iTagFareAmount is above 0 the offer amounts are copied into TripCharges.
     * Nothing is written to disk, and any exception gives false.
     */
    public boolean setAccepted(inJobOffer Job)
    {
        JobState rec=null;
        try
        {
            rec = getFromActive(Job);
            if(rec==null)
                return false;
            if(rec.Job.JobProvider==1 && !rec.Job.Forced)
                return false;

            time.setToNow();
            rec.Accepted.TimeStamp=time.toMillis(false);
            rec.State |= JobState.JOB_STATE_ACCEPTED;

            Log.d("DriveLinQ", "setAccepted Job # " + rec.Job.JobNumber);
            if(rec.Job.iTagFareAmount>0)
                rec.TripCharges.JobOfferAmounts(rec.Job.AmountLocked,rec.Job.iTagFareAmount,rec.Job.iTagExtrasAmount,rec.Job.iTagTaxAmount,rec.Job.iTagFeeAmount,rec.Job.iTagTollsAmount,rec.Job.iTagDiscountAmount,rec.Job.iTagTipAmount);

            return true;
        }
        catch (Exception excp)
        {
            Log.e("DriveLinQ","setAccepted Error:"+excp.getMessage());
        }

        return false;
    }

    /**
     * Multi-trip path: handles the offer in ActiveItems and leaves currJob and the job files
     * untouched. An unknown JobNumber creates a new offered record. Forced offers also back-fill
     * milestones, get accepted and return JOB_OFFER_JOB_FORCED. A known JobNumber takes the new
     * offer and returns JOB_OFFER_JOB_UPDATE. Errors are logged and the status reached so far is
     * returned.
     */
    public int newDispatchJobWithMultiAllowed(inJobOffer Job) {
        int Status = inJobOffer.JOB_OFFER_NEW_OFFER;

        try {
            JobState rec = getFromActive(Job);
            if (rec == null) {
                time.setToNow();
                rec = new JobState();
                rec.Number = time.toMillis(false) / 1000;
                rec.Job = Job;
                if (Job.SignRequired)
                    rec.SignSent = false;

                rec.Received.TimeStamp = time.toMillis(false);
                rec.Offered.TimeStamp = time.toMillis(false);
                rec.State |= JobState.JOB_STATE_OFFERED;
                rec.Type=JobState.JOB_TYPE_DIPATCHED;
                if (Job.Forced) {
                    if (Job.ForcedJobStateAppended) {
                        Time now = new Time();
                        now.setToNow();
                        // The forced state decides the stamps: 3 clears OnScene; 5 stamps DropOff
                        // and then falls into 4 and 7, which stamp OnScene and OnBoard; 6 stamps
                        // OnScene only. Any other value stamps nothing. For a new record all three
                        // start at 0, so 5 sets all three to now.
                        switch ((short)Job.ForcedJobState) {
                            case 3: {
                                rec.OnScene.TimeStamp = 0;
                                break;
                            }
                            case 5: {
                                if (rec.DropOff.TimeStamp == 0) {
                                    rec.DropOff.TimeStamp = now.toMillis(false);
                                }
                            }
                            // fall through
                            case 4:
                            case 7: {
                                if (rec.OnScene.TimeStamp == 0) {
                                    rec.OnScene.TimeStamp = now.toMillis(false);
                                }
                                if (rec.OnBoard.TimeStamp == 0) {
                                    rec.OnBoard.TimeStamp = now.toMillis(false);
                                }
                                break;
                            }
                            case 6: {
                                if (rec.OnScene.TimeStamp == 0) {
                                    rec.OnScene.TimeStamp = now.toMillis(false);
                                }
                                break;
                            }
                        }
                    }

                    addToActiveJobs(rec);
                    // Finds the record just added, since no active entry had this JobNumber
                    // before.
                    setAccepted(Job);
                    Status = inJobOffer.JOB_OFFER_JOB_FORCED;
                }
                else
                    addToActiveJobs(rec);
            } else {
                Status = inJobOffer.JOB_OFFER_JOB_UPDATE;
                rec.Job = Job;
                rec.State |= JobState.JOB_STATE_UPDATED;
                rec.Type=JobState.JOB_TYPE_DIPATCHED;
                time.setToNow();
                rec.Updated.TimeStamp=time.toMillis(false);
                if(rec.Job.iTagFareAmount>0)
                    rec.TripCharges.JobOfferAmounts(rec.Job.AmountLocked,rec.Job.iTagFareAmount,rec.Job.iTagExtrasAmount,rec.Job.iTagTaxAmount,rec.Job.iTagFeeAmount,rec.Job.iTagTollsAmount,rec.Job.iTagDiscountAmount,rec.Job.iTagTipAmount);
                Status = inJobOffer.JOB_OFFER_JOB_UPDATE;
            }

            // An offer GUID replaces the stored one, and a record still without one gets a random
            // UUID. Both strings have to be non-null.
            if (rec.Job.GUID.length() > 0)
                rec.sJobUuid = rec.Job.GUID;
            // make sure the job has a uuid
            if (rec.sJobUuid.length() == 0)
                rec.sJobUuid = UUID.randomUUID().toString();
        } catch (Exception excp) {
            Log.e("DriveLinQ", "newDispatchJob: Error" + excp.getMessage());
        }

        return Status;
    }

    // returns : -1 = another trip is active, -2 = same job not yet accepted, 0 = job updated, 1 = new job, 2 = new forced job
    public int newDispatchJob(inJobOffer Job)
    {
        int Status=inJobOffer.JOB_OFFER_NEW_OFFER;

        try
        {
            if(Job.AllowMultiTrips )
                return newDispatchJobWithMultiAllowed(Job);

            if(currJob==null) {
                time.setToNow();
                currJob = new JobState();
                currJob.Number = time.toMillis(false) / 1000; // unique number
                currJob.Job = Job;
                if(Job.SignRequired)
                    currJob.SignSent=false; // we should capture sign
                currJob.Received.TimeStamp = time.toMillis(false);
                currJob.Offered.TimeStamp = time.toMillis(false);
                currJob.State |= JobState.JOB_STATE_OFFERED;
                currJob.Type=JobState.JOB_TYPE_DIPATCHED;
                mParent.pReporter.TripStartEvent(currJob.Job.JobNumber, currJob.Number);
                if (Job.Forced) {
                    setAccepted();
                    Status=inJobOffer.JOB_OFFER_JOB_FORCED;
                }
                else
                    write(currJob);
            }
            else
            {
                Status=inJobOffer.JOB_OFFER_ON_JOB;
                // For example, with current job 500 accepted, offer 500 is an update. Offer 501,
                // not forced, gives ON_JOB. If 500 is not yet accepted, offer 500 gives THE_SAME.
                // A forced offer replaces the current offer even when the numbers differ.
                if((currJob.Job.JobNumber==Job.JobNumber && currJob.Accepted.TimeStamp!=0) || Job.Forced)
                {
                    Status=inJobOffer.JOB_OFFER_JOB_UPDATE;
                    currJob.Job=Job;
                    currJob.State |= JobState.JOB_STATE_UPDATED;
                    currJob.Type=JobState.JOB_TYPE_DIPATCHED;
                    time.setToNow();
                    currJob.Updated.TimeStamp=time.toMillis(false);
                    if(currJob.Job.iTagFareAmount>0)
                        currJob.TripCharges.JobOfferAmounts(currJob.Job.AmountLocked,currJob.Job.iTagFareAmount,currJob.Job.iTagExtrasAmount,currJob.Job.iTagTaxAmount,currJob.Job.iTagFeeAmount,currJob.Job.iTagTollsAmount,currJob.Job.iTagDiscountAmount,currJob.Job.iTagTipAmount);

                    Status=inJobOffer.JOB_OFFER_JOB_UPDATE;
                }
                else
                {
                    if(currJob.Job.JobNumber==Job.JobNumber)
                        Status=inJobOffer.JOB_OFFER_THE_SAME;
                }
            }

            if(currJob.Job.GUID.length()>0)
                currJob.sJobUuid=currJob.Job.GUID;
            // make sure the job has a uuid
            if(currJob.sJobUuid.length()==0)
                currJob.sJobUuid= UUID.randomUUID().toString();

            // The widget shows Details, and every occurrence of the destination text is replaced
            // by "..." when the check below applies.
            String dispMsg=currJob.Job.Details;

            if(currJob.Job.DestAddr.length()>0)
            {
                // hide the destination until the passenger is on board
                if(mParent.set.isEnabled4(1073741824L)&& currJob.OnBoard.TimeStamp==0)
                    dispMsg=dispMsg.replace(currJob.Job.DestAddr,"...");
            }
            mParent.st.updateMainWidget(mParent.getApplicationContext(), dispMsg);
            if(mParent.curb != null)
                mParent.curb.setDispatchInfo(currJob.Number, currJob.Job.JobNumber, 1);


        }
        catch (Exception excp)
        {
            Log.e("DriveLinQ","newDispatchJob: Error"+excp.getMessage());
        }

        return Status;
    }

    /**
     * Accepts the current job under the same provider rule as the overload. It also writes the
     * record, adds it to the active list and posts the 64 code. Returns false with no current job,
     * on refusal, or on an exception.
     */
    public boolean setAccepted()
    {
        try
        {
            if(currJob!=null)
            {
                if(currJob.Job.JobProvider==1 && !currJob.Job.Forced)
                    return false;

                time.setToNow();
                currJob.Accepted.TimeStamp=time.toMillis(false);
                currJob.State |= JobState.JOB_STATE_ACCEPTED;
                if(currJob.Job.iTagFareAmount>0)
                    currJob.TripCharges.JobOfferAmounts(currJob.Job.AmountLocked,currJob.Job.iTagFareAmount,currJob.Job.iTagExtrasAmount,currJob.Job.iTagTaxAmount,currJob.Job.iTagFeeAmount,currJob.Job.iTagTollsAmount,currJob.Job.iTagDiscountAmount,currJob.Job.iTagTipAmount);
                write(currJob);
                addToActiveJobs(currJob);
                mParent.updateTripReport(64);
                mParent.postMeterStatsRequest(64);
                return true;
            }
        }
        catch (Exception excp)
        {
            Log.e("DriveLinQ","setAccepted Error:"+excp.getMessage());
        }

        return false;
    }

    public boolean getAccepted()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_ACCEPTED)==JobState.JOB_STATE_ACCEPTED)
                return true;
        }
        return false;
    }

    /**
     * Stamps the cancel time, blanks the offer text and writes the record, then finishes it
     * through setJobDone. Because of the cancel stamp, setJobDone sends neither a trip report nor
     * trip done, and currJob ends up null.
     */
    public void setCancel()
    {
        if(currJob!=null)
        {
            time.setToNow();
            currJob.Cancel.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_CANCELED;
            if(currJob.Job!=null)
            {
               currJob.Job.FirstLineText="";   // they need new info
               currJob.Job.Details="";   // they need new info
               currJob.Job.ExtraInfo="";   // they need new info
            }
            write(currJob);
            setJobDone(currJob);// we cancel active job here
        }
    }
    public boolean getCancel()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_CANCELED)==JobState.JOB_STATE_CANCELED)
                return true;
        }
        return false;
    }

    /**
     * Marks arrival: event calls first, then the on-scene stamp and bit, then the pickup stop and
     * its passengers, and finally a write. The meter calls at the end run even with no current
     * job.
     */
    public void setOnScene()
    {
        if(currJob!=null)
        {
            if(!mParent.set.isEnabled5(262144L))
            {
                mParent.st.now.Events.setCallout();
            }
            mParent.st.now.Events.setNoShow();

            time.setToNow();
            currJob.OnScene.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_ON_SCENE;
            int StopId=-1;
            serviceLocation location=null;
            // For example, pickups P1 (id 10) and P2 (id 11), both not arrived, lead to P1 being
            // marked and the passengers with pickupId 10 set on site. If P1 was already ONSITE,
            // nothing is marked and StopId stays -1.
            if(currJob.Job.ServiceLocations!=null)
            {
                // first pickup stop not yet arrived
                for(int i=0;i<currJob.Job.ServiceLocations.size();i++)
                {
                    serviceLocation stop=currJob.Job.ServiceLocations.get(i);
                    if(stop.Type==serviceLocation.TYPE_PICKUP && stop.Status!=serviceLocation.STATUS_ONSITE)
                    {
                        location=stop;
                        StopId=stop.id;
                        break;
                    }
                }
                // nothing to mark if a pickup stop is already arrived
                for(int i=0;i<currJob.Job.ServiceLocations.size();i++)
                {
                    serviceLocation stop=currJob.Job.ServiceLocations.get(i);
                    if(stop.Type==serviceLocation.TYPE_PICKUP && stop.Status==serviceLocation.STATUS_ONSITE)
                    {
                        location=null;
                        StopId=-1;
                        break;
                    }
                }
            }

            // location is non-null only when the first loop found a stop and the second found no
            // pickup already arrived.
            if (location!=null && location.Type==serviceLocation.TYPE_PICKUP && location.Status!=serviceLocation.STATUS_ONSITE)
            {
                location.Status = serviceLocation.STATUS_ONSITE;
                StopId = location.id;
                Log.d("SBR.setOnScene", " Stop: " + location.id);
            }

            if(StopId!=-1 && currJob.Job.passengers!=null)
            {
                for(int p=0;p<currJob.Job.passengers.size();p++)
                {
                    Customer passenger=currJob.Job.passengers.get(p);
                    // Passengers already on site or marked no-show keep their state.
                    if(passenger.pickupId==StopId && passenger.State!=Customer.STATE_ONSITE && passenger.State!=Customer.STATE_NOSHOW)
                    {
                        passenger.State=Customer.STATE_ONSITE;
                    }
                }
            }
            write(currJob);
        }

        if (mParent.set.isEnabled5(8L))
        {
            mParent.setMeterEnabled(true, 16);
        }
        if (mParent.set.isEnabled2(16L))
        {
            mParent.setMeterEnabled(true, 4);
        }
    }

    /**
     * Undoes arrival when the on-scene bit is set: the stamp is cleared and every ONSITE pickup
     * stop goes back to ENROUTE. Passenger states are not reverted. The record is written whether
     * or not the bit was set.
     */
    public void clearOnScene()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_ON_SCENE)==JobState.JOB_STATE_ON_SCENE)
            {
                time.setToNow();
                currJob.OnScene.TimeStamp=0;
                // XOR clears the bit here because the check above proved it set.
                currJob.State ^= JobState.JOB_STATE_ON_SCENE;

                for(int i=0;currJob.Job.ServiceLocations!=null && i<currJob.Job.ServiceLocations.size();i++)
                {
                    serviceLocation location=currJob.Job.ServiceLocations.get(i);
                    if(location.Type==serviceLocation.TYPE_PICKUP && location.Status==serviceLocation.STATUS_ONSITE)
                    {
                        location.Status = serviceLocation.STATUS_ENROUTE;
                    }
                }
            }
            write(currJob);
        }

        if (mParent.set.isEnabled5(8L))
        {
            mParent.setMeterEnabled(false, 16);
        }
    }

    public boolean getOnScene()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_ON_SCENE)==JobState.JOB_STATE_ON_SCENE)
                return true;
        }
        return false;
    }

    /**
     * Stamps the no-show time and bit and writes the record. It does nothing without a current
     * job.
     */
    public void setNoShow()
    {
       if(currJob!=null)
       {
            time.setToNow();
            currJob.NoShow.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_NO_SHOW;
            write(currJob);
        }
    }

    public boolean getNoShow()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_NO_SHOW)==JobState.JOB_STATE_NO_SHOW)
                return true;
        }
        return false;
    }

    /**
     * Stamps the call-out time and bit and writes the record. It does nothing without a current
     * job.
     */
    public void setCallOut()
    {
        if(currJob!=null)
        {
            time.setToNow();
            currJob.Callout.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_CALLOUT;
            write(currJob);
        }
    }
    public boolean getCallOut()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_CALLOUT)==JobState.JOB_STATE_CALLOUT)
                return true;
        }
        return false;
    }


    public void setOnBoard(int Meter)
    {
        setOnBoard(Meter,null);
    }

    /**
     * Puts the current job on board. A price estimate, when given, is stored, locks the amount and
     * sets the fare. Then the stamp, meter type, pricing-zone flags and UUID are set, the record
     * is written, the widget is updated, the meter totals are cleared and the 128 code is posted.
     */
    public void setOnBoard(int Meter,PriceRequest priceRequest)
    {
        if(currJob!=null)
        {
            if(priceRequest!=null) {
                // Copies field by field into a new object, so later changes to the caller's
                // request do not alter the stored estimate.
                currJob.priceEstimate =  new PriceRequest();
                currJob.priceEstimate.reqTimeStamp = priceRequest.reqTimeStamp;
                currJob.priceEstimate.formattedDistance = priceRequest.formattedDistance;
                currJob.priceEstimate.formattedPrice = priceRequest.formattedPrice;
                currJob.priceEstimate.Price = priceRequest.Price;
                currJob.priceEstimate.Distance = priceRequest.Distance;
                currJob.priceEstimate.Title = priceRequest.Title;
                currJob.priceEstimate.Lat1 = priceRequest.Lat1;
                currJob.priceEstimate.Lon1 = priceRequest.Lon1;
                currJob.priceEstimate.Lat2 = priceRequest.Lat2;
                currJob.priceEstimate.Lon2 = priceRequest.Lon2;

                currJob.Job.AmountLocked=true;
                // Price is in whole currency units and stored as an int of hundredths, rounded.
                // For example, 12.5 becomes 1250 and 19.99 becomes 1999.
                currJob.Job.iTagFareAmount=(int) Math.round(priceRequest.Price*100);
                // TripCharges gets the same hundredths value as iTagFareAmount.
                currJob.TripCharges.Fare((int) Math.round(priceRequest.Price*100));
            }
            time.setToNow();
            currJob.MeterType=Meter;
            currJob.OnBoard.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_ON_BOARD;
            // The pricing-zone flags are set only when no estimate was given and the setting check
            // passes.
            if(priceRequest==null && mParent.set.isEnabled4(25165824L))
            {
                currJob.StartedinPricingZone=true;
                currJob.inPricingZone=true;
            }
            if(currJob.sJobUuid.length()==0)
            {
                currJob.sJobUuid= UUID.randomUUID().toString();
                currJob.Job.GUID=currJob.sJobUuid;
            }
            write(currJob);
            mParent.st.updateMainWidget(mParent.getApplicationContext(), currJob.Job.Details);
            MtrAmounts.Clear();
            mParent.updateTripReport(128);

            if(mParent.set.isEnabled6(65536L) && mParent.p!=null && mParent.p.MeterType!=0)
            {
                mParent.p.meterStatsRequest(128);
            }
        }
    }

    /**
     * Coordinates are narrowed to float before the stamp. The inner call writes the record.
     */
    public void setOnBoard(int Meter,double Lat,double Lon)
    {
        if(currJob!=null)
        {
            currJob.OnBoard.Lattitude=(float) Lat;
            currJob.OnBoard.Longitude=(float)Lon;
            setOnBoard(Meter);
        }
    }

    /**
     * Edits the pickup note and position without touching its time or state bits.
     */
    public void updateOnBoard(String comment,float Lat,float Lon)
    {
        if(currJob!=null)
        {
            currJob.OnBoard.Description=comment;
            currJob.OnBoard.Lattitude=Lat;
            currJob.OnBoard.Longitude=Lon;
            write(currJob);
        }
    }

    public boolean getOnBoard()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_ON_BOARD)==JobState.JOB_STATE_ON_BOARD)
                return true;
        }

        return false;
    }

    /**
     * Stamps the time-off moment and bit and writes the record.
     */
    public void setTimeOff()
    {
        if(currJob!=null)
        {
            time.setToNow();
            currJob.TimeOff.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_TIME_OFF;
            write(currJob);
        }
    }

    /**
     * Stamps drop-off and marks the last drop-off stop in the list as done. The search runs
     * backwards, so stops [P1, D2, D3] pick D3. The stop is reported only on its first change to
     * DONE. Passengers whose dropoffId is that stop become DROPOFF, then the record is written.
     */
    public void setDropOff()
    {
        if(currJob!=null)
        {
            time.setToNow();
            currJob.DropOff.TimeStamp=time.toMillis(false);//this should not change when editing on report
            currJob.State |= JobState.JOB_STATE_DROPPED_OFF;
            // The 256 code is posted before the stops and passengers change.
            mParent.updateTripReport(256);
            int StopId=-1;
            serviceLocation location=null;
            if(currJob.Job.ServiceLocations!=null)
            {
                // last dropoff stop
                for(int i=currJob.Job.ServiceLocations.size()-1;i>-1;i--)
                {
                    location=currJob.Job.ServiceLocations.get(i);
                    if(location.Type==serviceLocation.TYPE_DROPOFF)
                    {
                        if(location.Status!=serviceLocation.STATUS_DONE)
                        {
                            location.Status=serviceLocation.STATUS_DONE;
                            mParent.comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_SBR, 1,location.id, 0);
                        }
                        StopId=location.id;
                        break;
                    }
                }
            }
            if(StopId!=-1 && currJob.Job.passengers!=null)
            {
                for(int p=0;p<currJob.Job.passengers.size();p++)
                {
                    Customer passenger=currJob.Job.passengers.get(p);
                    if(passenger.dropoffId==StopId && passenger.State!=Customer.STATE_DROPOFF)
                    {
                        passenger.State=Customer.STATE_DROPOFF;
                    }
                }
            }
            write(currJob);
            if(mParent.p!=null && mParent.p.MeterType!=0)
                mParent.postMeterStatsRequest(256);
        }
    }

    /**
     * Edits the drop-off note and position without touching its time or state bits.
     */
    public void updateDropOff(String comment,float Lat,float Lon)
    {
        if(currJob!=null)
        {
            currJob.DropOff.Description=comment;
            currJob.DropOff.Lattitude=Lat;
            currJob.DropOff.Longitude=Lon;
            write(currJob);
        }
    }

    public boolean getDropOff()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_DROPPED_OFF)==JobState.JOB_STATE_DROPPED_OFF)
                return true;
        }
        return false;

    }

    /**
     * Stamps payment as cash and stores Amount and Tip as given.
     */
    public void setPaidCash(int Amount,int iTagFare,int iTipAmount)
    {
        if(currJob!=null)
        {
            time.setToNow();
            currJob.Paid.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_PAID;
            currJob.PaymentType=JobState.PAY_TYPE_CASH;
            currJob.Amount=Amount;
            currJob.Tip=iTipAmount;
            write(currJob);
        }
    }

    /**
     * Like setPaidCash, but stores the caller's payment type.
     */
    public void setPaidWith(int PaidType,int Amount,int iTagFare,int iTipAmount)
    {
        if(currJob!=null)
        {
            time.setToNow();
            currJob.Paid.TimeStamp=time.toMillis(false);
            currJob.State |= JobState.JOB_STATE_PAID;
            currJob.PaymentType=PaidType;
            currJob.Amount=Amount;
            currJob.Tip=iTipAmount;
            write(currJob);
        }
    }

    /**
     * currJob has to be non-null, since it is used without a check. Fare, extras, tax and
     * surcharges go into MtrAmounts.
     */
    public void setMtrAmounts(CmiInterface.TripData mtr)
    {
        MtrAmounts.MtrAmounts(mtr.fare,mtr.extras,mtr.tax,mtr.surCharges);
        currJob.setTripInfo(mtr);
    }

    /**
     * Builds the report's amount fields. FareAmount starts from the job amount, and each form item
     * then overrides the field its Fill kind names. Items of FILL_QUANTITY become OtherCharges in
     * form order. A parse error is logged and leaves the fields not yet reached as they were.
     */
    private void fillTripReportPaymentDetails(JobState CurrJob)
    {

        try {
            // Payment
            Item it;
            CurrJob.Report.FareAmount = CurrJob.getAmount(false, false);
            CurrJob.Report.OtherCharges.clear();
            int Oth = 0;
            for (int j = 0; j < CurrJob.Items.size(); j++)
            {
                it = CurrJob.Items.get(j);
                switch (it.Fill)
                {
                    case FormField.FILL_TOTAL_AMOUNT:
                        break;
                    case FormField.FILL_TOLLS:
                        // Prefixing "0" turns an empty value into 0 and keeps digits, for example
                        // "" gives 0 and "250" gives "0250", which is 250. A value such as "-5"
                        // becomes "0-5" and throws.
                        CurrJob.Report.TollsAmount = Integer.parseInt("0" + it.Value);
                        break;
                    case FormField.FILL_DISCOUNT:
                        CurrJob.Report.DiscountAmount = Integer.parseInt("0" + it.Value);
                        break;
                    case FormField.FILL_FARE_AMOUNT:
                        CurrJob.Report.FareAmount = Integer.parseInt("0" + it.Value);
                        break;
                    case FormField.FILL_TIP_AMOUNT:
                        CurrJob.Report.TipsAmount = Integer.parseInt("0" + it.Value);
                        break;
                    case FormField.FILL_EXTRAS_AMOUNT:
                        CurrJob.Report.ExtrasAmount = Integer.parseInt("0" + it.Value);
                        break;
                    case FormField.FILL_FEE:
                        CurrJob.Report.FeesAmount = Integer.parseInt("0" + it.Value);
                        break;
                    case FormField.FILL_TAX_AMOUNT:
                        CurrJob.Report.TaxAmount = Integer.parseInt("0" + it.Value);
                        break;
                    default:
                        if (it.Fill == FormField.FILL_QUANTITY)
                        {
                            TripCharges ch=new TripCharges();
                            // Quantity fields are matched to configured charges by running
                            // position: the first quantity field uses findCharge(0), the second
                            // findCharge(1). With no charge the type is -1 and the name is empty.
                            Charge chg=mParent.pay.config.findCharge(Oth);
                            if (chg != null)
                            {
                                ch.Type=chg.HostID;
                                ch.Name=chg.Name;
                            }
                            else
                            {
                                ch.Type=-1;
                                ch.Name="";
                            }
                            ch.Quantity = Integer.parseInt("0" + it.Value);
                            // For cost-type fields the quantity is also used as the amount.
                            if(it.Type==FormField.TYPE_COST)
                                ch.Amount=ch.Quantity;
                            CurrJob.Report.OtherCharges.add(Oth,ch);
                            Oth++;
                        }
                        break;
                }
            }
        }
        catch (Exception err)
        {
            mParent.Rec.log("JobHistory","Fill Report Details Error:"+err.getMessage());
        }
    }

    /**
     * Fills CurrJob.Report from the record and returns true, or returns false for a cancelled job
     * or after a logged exception. One payment entry is built from the job's approval or, failing
     * that, from an approved transaction. Payments is not cleared here, so each call inserts
     * another entry at index 0.
     */
    public boolean fillReport(JobState CurrJob)
    {
        boolean status=false;
        try {

            if (CurrJob.Cancel.TimeStamp != 0) {
                mParent.Rec.log("JobHistory","Job:"+CurrJob.Job.JobNumber+" has been cancelled. No need to send TripReport");
                return false;
            }

            // Job
            CurrJob.Report.JobNumber = CurrJob.Job.JobNumber;
            if(CurrJob.Job.AmountType==inJobOffer.AMT_TYPE_PRE_PAID)
                CurrJob.Report.Prepaid=true;
            else
                CurrJob.Report.Prepaid=false;

            // Times
            CurrJob.Report.PickUpTime = CurrJob.OnBoard.TimeStamp;
            CurrJob.Report.PickUpLat = CurrJob.OnBoard.Lattitude;
            CurrJob.Report.PickUpLon = CurrJob.OnBoard.Longitude;
            CurrJob.Report.DropoffTime = CurrJob.DropOff.TimeStamp;
            CurrJob.Report.DropoffLat = CurrJob.DropOff.Lattitude;
            CurrJob.Report.DropoffLon = CurrJob.DropOff.Longitude;

            fillTripReportPaymentDetails(CurrJob);

            // Payments
            inPos pos = CurrJob.Appoval;
            if (pos == null)
            {
                // The parent's current transaction is tried first, then one found by local Number
                // and JobNumber. Only an approved one is converted.
                Transaction rec = mParent.st.transactions.get();
                if(rec==null)
                    rec = mParent.st.transactions.find(CurrJob.Number, CurrJob.Job.JobNumber);
                if (rec!= null)
                {
                    if( rec.POSResp == Transaction.RESP_APPROVED)
                    {
                        pos = mParent.getTransactionToInPos(rec);
                    }
                }
            }

            if (pos != null)
            {
                TripPayments pay = new TripPayments();
                // Method starts as the raw payment type. Four known types are mapped to report
                // methods, and any other keeps the raw value.
                pay.Method=pos.PaymentType;
                switch(pos.PaymentType)
                {
                    case inPos.PAYMENT_TYPE_DEBIT:
                    {
                        pay.Method=TripPayments.PAY_METH_DEBIT_CARD;
                        break;
                    }
                    case inPos.PAYMENT_TYPE_CASH:
                    {
                        pay.Method=TripPayments.PAY_METH_CASH;
                        break;
                    }
                    case inPos.PAYMENT_TYPE_CREDIT_PLC:
                    {
                        pay.Method=TripPayments.PAY_METH_CREDIT_CARD;
                        break;
                    }
                    case inPos.PAYMENT_TYPE_ACCOUNT:
                    {
                        pay.Method=TripPayments.PAY_METH_ACCOUNT;
                        break;
                    }
                }

                // Account payments report the account number; all others report the card number.
                if(pos.PaymentType==inPos.PAYMENT_TYPE_ACCOUNT)
                    pay.AccountNumber = pos.AccountNumber;
                else
                    pay.AccountNumber = pos.CardNumber;
                pay.AuthCode = pos.AuthNumber;
                pay.CardType = pos.CardType;
                pay.Sequence = pos.SequenceNumber;
                pay.eMail = "";
                pay.RefID = pos.ReferenceId;
                pay.ApprovedAmount = AmountData.CurrencyToInt(pos.AmountApproved);
                pay.FeeAmount = AmountData.CurrencyToInt(pos.Fee);
                pay.CollectAmount = AmountData.CurrencyToInt(pos.AmountToCollect);
                pay.TipAmount = AmountData.CurrencyToInt(pos.Tip);
                CurrJob.Report.Payments.add(0, pay);
            }
            status=true;
        }
        catch (Exception err)
        {
            mParent.Rec.log("JobHistory","Fill Report Error:"+err.getMessage());
        }

        return status;
    }

    /**
     * Finishes a job in this order: receipt and done event, done stamp and bit, trip report if
     * fillReport allows, history trim, Save (which appends the job to Items and writes it), sort,
     * trip service end, trip done unless cancelled, marker clear, and CheckSF, which can now send
     * this job's signatures.
     */
    public void setJobDone(JobState CurrJob)
    {
        if(CurrJob!=null)
        {
            time.setToNow();
            long date = CurrJob.Done.TimeStamp;
            mParent.pReporter.PaymentReceipt(mParent.getReceipt(false));
            mParent.pReporter.TripDoneEvent();

            CurrJob.Done.TimeStamp = time.toMillis(false);
            CurrJob.State |= JobState.JOB_STATE_DONE;
            if(fillReport(CurrJob))
            {
                mParent.comm.sendTripReport(CurrJob);
            }

            // Items is sorted oldest first, so index 0 is the oldest. At 30 entries it drops to
            // 29, and Save brings it back to 30. Signatures are removed before the entry, since
            // RemoveSignatures reads Items by index.
            if(Items.size() >= MAX_JOBS_SIZE) //trim old jobs
            {
                RemoveFiles(Items.get(0).Number);
                RemoveSignatures(0); // remove signatures of old entry
                Items.remove(0);
                Log.i("Jobs","Job Add Items "+Items.size());
            }

            Save(CurrJob);

            // The sort comes after Save because Save appends at the end.
            if(Items.size()>1)
                Collections.sort(Items,new ByTime());
            if(mParent.tripService!=null)
                mParent.tripService.TripEnd();
            // send trip done only if it's not canceled
            if(CurrJob.Cancel.TimeStamp==0)
                mParent.comm.sendTripDone();
            mParent.clearJobMarkers();
            CheckSF();
        }
        // The active entry removed and the field cleared are those of currJob, whatever was
        // passed. removeFromActiveJobs reads currJob's fields, so currJob has to be non-null here.
        removeFromActiveJobs(currJob);
        currJob=null;

    }
    /**
     * Deletes the extra signature files of Items[i]; the main Number.jpg is handled by
     * RemoveFiles. It has to run before that entry is removed from the list.
     */
    private void RemoveSignatures(int i)
    {
        JobState rec=Items.get(i);

        if(rec!=null&&rec.signTakens!=null)
        {
                for(int k=0;k<rec.signTakens.size();k++) // we support multiple
                {
                    SignTaken signTaken=rec.signTakens.get(k);
                    File fsign=new File(userPath+File.separator+signTaken.FileName);
                    if(fsign.exists())
                    {
                        fsign.delete();
                    }
                }
        }
    }

    /**
     * Deletes the job file, its report and its main signature image, all named by the local
     * Number.
     */
    private void RemoveFiles(long jobNumber)
    {
        String fileName;
        File file;
        fileName=getJobFileName(jobNumber);
        file=new File(fileName);
        file.delete();
        fileName=getJobReportFileName(jobNumber);
        file=new File(fileName);
        if(file.exists()) file.delete();
        fileName=userPath+File.separator+jobNumber+".jpg"; //sign
        file=new File(fileName);
        if(file.exists()) file.delete();
    }

    /**
     * Writes currJob when its local Number matches, otherwise the first history entry with that
     * Number. Returns false when nothing matches.
     */
    public boolean Save(long jobNumber)
    {
        if(currJob!=null && jobNumber==currJob.Number)
        {
            return write(currJob);
        }
        else
        {
            for(int i=0;i<Items.size();i++)
            {
                if(Items.get(i).Number==jobNumber)
                {
                    return write(Items.get(i));
                }
            }
        }

        return false;
    }

    /**
     * Matches a history entry by local Number, or by JobNumber when that is nonzero. A manifest
     * pickup leg leaves the stored entry unchanged and rewrites it. A dropoff leg merges its
     * drop-off data into the stored entry and writes it under that entry's Number. Any other match
     * writes rec to its own file, and the matched entry stays in the list as it is.
     */
    public boolean Save(JobState rec)
    {
        boolean found=false;
        int i=0;
        JobState itm;
        for(i=0;i<Items.size();i++)
        {
            if(Items.get(i).Number==rec.Number || (rec.Job.JobNumber!=0&&Items.get(i).Job.JobNumber==rec.Job.JobNumber))
            {
                found=true;
                break;
            }
        }

        if(found)
        {
            itm=Items.get(i);
            if(rec.Job.ManifestJob && rec.Job.ManifestType == inJobOffer.MAN_TYPE_PICKUP_LEG)
            {
                Log.d("FareHistory","Pickup Job Save:"+rec.Job.JobNumber+" "+rec.Job.Details);
                return write(itm);//we do not change this !!!
            }
            if(rec.Job.ManifestJob && rec.Job.ManifestType == inJobOffer.MAN_TYPE_DROPOFF_LEG) //we only save DropOffLoc and details here
            {
                Log.d("FareHistory","Dropoff Job Save:"+rec.Job.JobNumber+" "+rec.Job.Details);
                // For example, a pickup leg 900 stored earlier and a dropoff leg with JobNumber
                // 900 match by JobNumber. The dropoff's Details are appended after a newline.
                itm.Job.Details=itm.Job.Details+"\n"+rec.Job.Details;
                itm.Job.DropOffCordAppended=rec.Job.DropOffCordAppended;
                itm.Job.DropLat=rec.Job.DropLat;
                itm.Job.DropLon=rec.Job.DropLon;
                // When the leg carries no drop-off coordinates, its pickup coordinates are used
                // instead.
                if(!itm.Job.DropOffCordAppended) // fall back to the pickup coordinates of this job
                {
                    itm.Job.DropOffCordAppended=rec.Job.PickUpCoordAppended;
                    itm.Job.DropLat=rec.Job.PickLat;
                    itm.Job.DropLon=rec.Job.PickLon;
                }
                itm.DropOff=rec.DropOff;
                itm.Done=rec.Done;
                itm.Amount=rec.Amount;
                itm.Amounts=rec.Amounts;
                itm.Paid=rec.Paid;
                itm.Items=rec.Items;
                itm.Appoval=rec.Appoval;
                return write(itm);
            }
            else
            {
                Log.d("FareHistory","Second Save:"+rec.Job.JobNumber+" "+rec.Job.Details);
                return write(rec);
            }
        }

        // No match: the record is appended, written, and false is returned whatever the write
        // gives.
        Log.d("DriveLinQ", "First Save:" + rec.Job.JobNumber + " " + rec.Job.Details);
        Items.add(rec);
        write(rec);

        return false;
    }

    /**
     * Files are removed by local Number even when no history entry has it.
     */
    public void Delete(long id)
    {
        RemoveFiles(id);

        for(int i=0;i<Items.size();i++)
        {
            if(Items.get(i).Number==id)
            {
                RemoveSignatures(i);
                Items.remove(i);
                break;
            }
        }

    }

    /**
     * Clears the history and deletes every file in the current jobs folder, including the current
     * job's own file if present. currJob itself is untouched.
     */
    public void DeleteAll()
    {
        Items =new ArrayList<JobState>();

        String fileName;
        File dir=new File(userPath);
        String[] files=dir.list();
        if(files!=null)
        {
            for(String name:files)
            {
                fileName=userPath+"/"+name;
                new File(fileName).delete();
            }
        }
    }

    /**
     * For another driver, the files in that driver's jobs folder are deleted.
     */
    public void DeleteDriver(int id)//all we had for this driver
    {
        String Path;
        // The current driver goes through DeleteAll, which also clears Items. Another driver's
        // files go without touching memory.
        if(id==driverId)
        {
            DeleteAll();
        }
        else
        {
            Path=appPath+"/user"+id+"/jobs";
            File dir=new File(Path);
            String[] files=dir.list();
            if(files!=null)
            {
                for(String name:files)
                {
                    new File(Path+"/"+name).delete();
                }
            }
        }
    }

    /**
     * Returns the current job, else the last history entry, which after setJobDone's sort is the
     * newest by offer time, or null.
     */
    public JobState getLastJob()
    {
        if(currJob!=null)
          return currJob;
        else if(Items.size()>0)
        {
            return Items.get(Items.size()-1);
        }

        return null;
    }

    /**
     * Coordinates are narrowed to float before setDropOff stamps and writes.
     */
    public void setDropOff(double Lat,double Lon)
    {
        if(currJob!=null)
        {
            currJob.DropOff.Lattitude=(float)Lat;
            currJob.DropOff.Longitude=(float)Lon;
            setDropOff();
        }
    }

    /**
     * Stores the approval on any record and writes it directly, not through Save. pos has to be
     * non-null, since it is logged.
     */
    public void setJobPayment(JobState rec,inPos pos)
    {
        if(rec!=null)
        {
            time.setToNow();
            rec.Paid.TimeStamp=time.toMillis(false);
            rec.State |= JobState.JOB_STATE_PAID;
            rec.Appoval=pos;
            Log.d("setJobPayment","Payment Amount:"+pos.Fare+" Approved:"+pos.Approved);
            write(rec);
        }
    }

    public boolean getJobPayment()
    {
        if(currJob!=null)
        {
            if((currJob.State & JobState.JOB_STATE_PAID)==JobState.JOB_STATE_PAID)
                return true;
        }
        return false;
    }

    public void add(JobState rec)
    {
        Save(rec);
    }

    /**
     * Picks the position, then measures. A GPS fix is used when its quality is above 1 and neither
     * coordinate is 0. Otherwise loc needs an accuracy of at most 300 m and must not be (0,0). For
     * example, an accuracy of 450 m gives -0.1.
     */
    public float ClosestStop(Location loc, GPS gps) //returns -0.1f if there is no usable position or no stops
    {
        if(gps!=null && (gps.status.Qual>1 && gps.position.Lat!=0 && gps.position.Lng!=0))
        {
            loc=new Location("");
            loc.setLatitude(gps.position.Lat);
            loc.setLongitude(gps.position.Lng);
        }
        else if (loc==null || !loc.hasAccuracy()||loc.getAccuracy()>300.0||(loc.getLatitude()==0 &&loc.getLongitude() == 0 ))
            return -0.1f;

        if(loc==null)
            return -0.1f;

        return ClosestStop(loc);
    }

    /**
     * Returns the smallest distance in metres from loc to the offer's service locations and to
     * added stops still in STATE_CREATED. For example, stops at 800 m and 250 m give 250. It
     * returns -0.1 with no stops. With a location list present, addedStops has to be non-null.
     */
    public float ClosestStop(Location loc) //returns -0.1f if there are no stops, else distance to the closest one
    {
        Location l = new Location("");
        float distance=-0.1f;
        float newdistance;

        if(currJob!=null && currJob.Job!=null && currJob.Job.ServiceLocations!=null)
        {
            for (int S = 0; S < currJob.Job.ServiceLocations.size(); S++) {
                l.setLatitude(currJob.Job.ServiceLocations.get(S).Lat);
                l.setLongitude(currJob.Job.ServiceLocations.get(S).Lon);
                newdistance=loc.distanceTo(l);
                // -0.1 means no stop measured yet. Real distances are never negative, so the first
                // one replaces it.
                if(distance==-0.1f||newdistance<distance)
                    distance=newdistance;
            }

            for (int S = 0; S < currJob.addedStops.size(); S++) {
                if(currJob.addedStops.get(S).State==serviceLocation.STATE_CREATED)
                {
                    l.setLatitude(currJob.addedStops.get(S).Lat);
                    l.setLongitude(currJob.addedStops.get(S).Lon);
                    newdistance=loc.distanceTo(l);
                    if(distance==-0.1f||newdistance<distance)
                        distance=newdistance;
                }
            }
        }

        return distance;
    }

    /**
     * Distance in metres to the service location with the given id, after the same position choice
     * as ClosestStop. Returns -0.1 with no usable position.
     */
    public float HowClose(Location loc, GPS gps, long id)
    {
        try{ if(gps!=null && (gps.status.Qual>1 && gps.position.Lat!=0 && gps.position.Lng!=0))
        {
            loc=new Location("");
            loc.setLatitude(gps.position.Lat);
            loc.setLongitude(gps.position.Lng);
        }
        else if (loc==null || !loc.hasAccuracy()||loc.getAccuracy()>300.0||(loc.getLatitude()==0 &&loc.getLongitude() == 0 ))
            return -0.1f;

        if(loc==null)
            return -0.1f;

        Location l = new Location("");

        if(currJob!=null && currJob.Job!=null)
        {
            serviceLocation loca=null;
            // When no id matches, the loop leaves loca on the last stop, which is why the id is
            // checked again below.
            for(int i=0;i<currJob.Job.ServiceLocations.size();i++)
            {
                loca=currJob.Job.ServiceLocations.get(i);
                if(loca.id==id)
                    break;
            }

            // A stop without coordinates or not among the locations counts as 0 m away, as do
            // jobs without locations. Any exception is printed and also returns 0.
            if(loca!=null && loca.id==id && loca.Lat!=0 && loca.Lon!=0)
            {
                l.setLatitude(loca.Lat);
                l.setLongitude(loca.Lon);
                return loc.distanceTo(l);
            }
            else
                return 0.0f;
        } } catch (Exception E){E.printStackTrace();}

        return 0.0f;
    }

    /**
     * Distance in metres to the offer's pickup point when start is true, or its drop-off point
     * otherwise. The point is used only when the offer flags it as appended and both coordinates
     * are nonzero; otherwise the result is 0, and -0.1 means no usable position.
     */
    public float HowClose(Location loc, GPS gps, boolean start)
    {
        if(gps!=null && (gps.status.Qual>1 && gps.position.Lat!=0 && gps.position.Lng!=0))
        {
            loc=new Location("");
            loc.setLatitude(gps.position.Lat);
            loc.setLongitude(gps.position.Lng);
        }
        else if (loc==null || !loc.hasAccuracy()||loc.getAccuracy()>300.0||(loc.getLatitude()==0 &&loc.getLongitude() == 0 ))
            return -0.1f;

        if(loc==null)
            return -0.1f;

        Location l = new Location("");
        if(currJob!=null && currJob.Job!=null)
        {
            if(start && currJob.Job.PickUpCoordAppended && currJob.Job.PickLat!=0 && currJob.Job.PickLon!=0)
            {
                l.setLatitude(currJob.Job.PickLat);
                l.setLongitude(currJob.Job.PickLon);
                return loc.distanceTo(l);
            }
            else if(!start && currJob.Job.DropOffCordAppended && currJob.Job.DropLat!=0 && currJob.Job.DropLon!=0)
            {
                l.setLatitude(currJob.Job.DropLat);
                l.setLongitude(currJob.Job.DropLon);
                return loc.distanceTo(l);
            }
            else
                return 0.0f;
        }
        return 0.0f;
    }

    /**
     * A non-numeric string is logged and gives null.
     */
    public JobState find(String ID) //will travel the list
    {
        JobState rec=null;
        long id=-1;
        try
        {
            id=Long.parseLong(ID);
            rec=find(id);
        }
        catch (NumberFormatException err)
        {
            Log.e("JobState",err.getMessage());
        }
        catch (Exception err)
        {
            Log.e("JobState",err.getMessage());
        }

        return rec;
    }

    /**
     * Searches Items only and returns the first entry whose local Number or JobNumber equals ID.
     * ID 0 finds nothing, which also keeps street jobs' JobNumber 0 from matching.
     */
    public JobState find(long ID)
    {
        JobState rec=null;

        try
        {
            if(ID!=0)
            {
                for (int i = 0; i < Items.size(); i++)
                {
                    if (Items.get(i).Number == ID|| Items.get(i).Job.JobNumber==ID)
                    {
                        return Items.get(i);
                    }
                }
            }
        }
        catch (Exception err)
        {
            Log.e("JobState",err.getMessage());
        }

        return rec;
    }

    /**
     * Clears the drop-off time, note and bit and writes the record. The coordinates and the stop
     * and passenger states are kept.
     */
    public void clearDropOff()
    {
        if(currJob!=null)
        {
            currJob.DropOff.TimeStamp=0;
            currJob.DropOff.Description="";
            // The bit check turns the XOR into a clear.
            if((currJob.State & JobState.JOB_STATE_DROPPED_OFF)!=0)
                currJob.State ^= JobState.JOB_STATE_DROPPED_OFF;
            write(currJob);
        }
    }

    /**
     * Clears the time-off stamp, note and bit and writes the record.
     */
    public void clearTimeOff()
    {
        if(currJob!=null)
        {
            currJob.TimeOff.TimeStamp=0;
            currJob.TimeOff.Description="";
            if((currJob.State & JobState.JOB_STATE_TIME_OFF)!=0)
                currJob.State ^= JobState.JOB_STATE_TIME_OFF;
            write(currJob);
        }
    }

    /**
     * Orders jobs oldest first by the offer's TimeStamp.
     */
    public class ByTime implements Comparator<JobState>
    {
        /**
         * Both Time objects are reused on each compare instead of being created per call.
         */
        Time time1 = new Time();
        Time time2 = new Time();
        @Override
        public int compare(JobState lhs,JobState rhs)
        {
            // Equal times return 0. Collections.sort is stable, so such jobs keep their listed
            // order.
            time1.set(lhs.Job.TimeStamp);
            time2.set(rhs.Job.TimeStamp);
            if (time1.before(time2))
                return -1;
            else if (time2.before(time1))
                return 1;
            else
                return 0;
        }
    }




}
