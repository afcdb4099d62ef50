/*
 * Keeps a driver's dispatched job manifest in memory: one current root job in currJob plus pickup
 * and dropoff leg jobs in Items, loaded at construction and on driver change from serialized
 * JobState files in a per-driver folder under the app's files directory. Incoming offers go
 * through newDispatchJob, which opens or updates the root job and, only while that root is
 * current, adds, updates or deletes legs; cancels go through setCancel(inJobCancel). Status
 * setters stamp the current job through the shared Time and OR in a state bit that the matching
 * getter tests. Legs are kept sorted by ById, and selectLegJob, Next and findNextLeg walk them by
 * ascending ManifestSortId. setJobDone and setCancel end the job, clearing the current job, the
 * leg pointers and the list.
 */
package mkc.drivelinq.fares;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mkc.drivelinq.comm.pdnpackets.in.VdmManifestRecord;
import mkc.drivelinq.comm.pdnpackets.in.inJobCancel;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inVehDataMsg;

public class Manifest {
	/**
	 * Once Items holds this many entries, setJobDone deletes the last entry's file and removes it
	 * before closing the job.
	 */
	private static final int MAX_JOBS_SIZE = 30;
	
	/**
	 * In-memory manifest, sorted by ById after each load, leg add and sort id update. Methods
	 * replace it with a new list instead of clearing it, so a reference taken earlier keeps
	 * pointing at the old list.
	 */
	public ArrayList<JobState> Items = null;

	/**
	 * Root job being driven; null means no job, and every status setter and getter checks it
	 * first.
	 */
	public JobState currJob = null;
	public JobState currLeg = null;
	/**
	 * Leg that follows currLeg by sort id, computed ahead of time so that Next can move to it.
	 */
	private JobState nextLeg = null;
	/**
	 * Set only through setPaymentMode; cleared with the other pointers when a job is cancelled or
	 * done, or when DeleteAll runs.
	 */
	public JobState paymentLeg = null;
	
	private String appPath = null;
	/**
	 * Becomes appPath/user<driverId>/manifest once loadOBJ has run; getJobFileName and DeleteAll
	 * build their paths on it.
	 */
	private String userPath = null;
	private long driverId = 0;
	private Context context = null;
	/**
	 * One mutable Time shared by every timestamping method, each of which calls setToNow and then
	 * toMillis(false).
	 */
	private Time time = new Time();
	
	// constructor
	public Manifest(Context context) {
		// Items must exist before loadOBJ appends to it; driverId is still 0 here, so the first
		// load reads the user0 folder.
		Items = new ArrayList<JobState>();
		this.context = context;
		appPath = context.getFilesDir().getAbsolutePath();
		loadOBJ(false);
	}

	private void loadOBJ(boolean forceUpdate) {
		// Both mkdir calls only make sure the folders exist, and their false result for an
		// existing folder is ignored; list() returns null if the folder is missing.
		userPath = appPath + "/user" + driverId;
		boolean result = new File(userPath).mkdir();
		userPath = userPath + "/manifest";
		File folder = new File(userPath);
		result = folder.mkdir();
		String[] files = folder.list();
		JobState jobOB = null;

		// Files that fail to deserialize come back null and are skipped, so one bad file does not
		// stop the load.
		if (files != null) {
			for (String file : files) {
				jobOB = read(userPath + "/" + file);
				if (jobOB != null)
					Items.add(jobOB);
			}
		}
		if (Items.size() > 1)
			Collections.sort(Items, new ById());
	}
	
	/**
	 * Returns the first entry in list order that is a manifest job of root type, or null; null
	 * entries are skipped.
	 */
	public JobState findRoot() {
		JobState jobRoot = null;
		for (int i = 0; i < Items.size(); i++) {
			jobRoot = Items.get(i);
			if (jobRoot == null)
				continue;
			if (!jobRoot.Job.ManifestJob)
				continue;
			if (jobRoot.Job.ManifestType != inJobOffer.MAN_TYPE_ROOT)
				continue;
			return jobRoot;
		}
		return null;
	}

	/**
	 * Example: job 1234 under driver 7 maps to appPath/user7/manifest/job1234.obj.
	 */
	private String getJobFileName(long JobNumber) {
		return (userPath + "/" + "job" + JobNumber + ".obj");
	}

	/**
	 * Returns the deserialized JobState, or null on any caught failure. The catch order matters:
	 * FileNotFoundException and StreamCorruptedException are IOExceptions, so they are caught
	 * first, logged separately and keep the file, while any other IOException or a missing class
	 * deletes the file so that later loads no longer see it.
	 */
	private JobState read(String filePath) {
		JobState cJobState = null;
		FileInputStream in = null;
		try {
			File fl = new File(filePath);
			in = new FileInputStream(fl);
			ObjectInputStream reader = new ObjectInputStream(in);
			cJobState = (JobState) reader.readObject();
			reader.close();
			in.close();
		} catch (FileNotFoundException e) {
			Log.e("Manifest", filePath + " Read File Not Found Exception");
		} catch (StreamCorruptedException e) {
			Log.e("Manifest", filePath + " Read Stream Corrupted Exception");
		} catch (IOException e) {
			Log.e("Manifest", filePath + " Read IO Exception");
			new File(filePath).delete();
		} catch (ClassNotFoundException e) {
			Log.e("Manifest", filePath + " Read Class Not Found Exception");
			new File(filePath).delete();
		} finally {
			// Closes the underlying stream on the error paths, where reader.close was never
			// reached.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return cJobState;
	}

	/**
	 * Reloads only when the id changes; a repeat call with the same id keeps the list and pointers
	 * as they are. The reload does not reset currJob, so the previous driver's job stays current.
	 */
	public void setDriverId(long iDriverId, boolean forceUpdate) {
		if (driverId != iDriverId) {
			driverId = iDriverId;
			Items = new ArrayList<JobState>();
			loadOBJ(forceUpdate);
			time.setToNow();

			// a cancelled job is finished
			if (currJob != null && currJob.Cancel.TimeStamp != 0)
				setJobDone(null);
		}
	}

	// indicates the driver is driving a job
	public boolean onJob() {
		boolean onJob = false;
		if (currJob != null)
			onJob = true;
		return onJob;
	}

	public void setJobNumber(long jobNumber) {
		if (currJob != null)
			currJob.Job.JobNumber = jobNumber;
	}

	public long getJobNumber() {
		if (currJob != null)
			return currJob.Job.JobNumber;
		// -1 when no job is current.
		return -1;
	}

	//
	// New Job / Jobs Offers
	//
	public int newDispatchJob(inJobOffer iJobO) {
		// Any ManifestType not listed below is ignored and reports this default.
		int status = inJobOffer.JOB_OFFER_MANIFEST_LEG_PROCESSED;

		switch (iJobO.ManifestType) {
		case inJobOffer.MAN_TYPE_ROOT:
			status = newRootJob(iJobO);
			break;
		case inJobOffer.MAN_TYPE_PICKUP_LEG:
		case inJobOffer.MAN_TYPE_DROPOFF_LEG:
			status = newLegJob(iJobO);
			break;
		// A trip message drops both leg types for its job number from Items, whatever its
		// operation; the root stays and no file is deleted.
		case inJobOffer.MAN_TYPE_TRIP:
			// remove the matching leg jobs
			deleteJob(iJobO.JobNumber, iJobO.ManifestType);
			status = inJobOffer.JOB_OFFER_MANIFEST_PROCESSED;
			break;
		}
		return status;
	}

	private boolean addLegJob(inJobOffer iJobO) {
		// find job and update
		time.setToNow();
		// Matching on job number or part number plus leg type means a resent leg updates the
		// stored one instead of being added twice.
		JobState lJob = findLeg(iJobO.JobNumber, iJobO.ManifestType);
		boolean Result = false;
		if (lJob != null) {
			// already have job, updates job info
			lJob.Updated.TimeStamp = time.toMillis(false);
			lJob.State |= JobState.JOB_STATE_UPDATED;
			// An offer without its own sort id inherits the stored one, so the leg keeps its place
			// in the order.
			if (!iJobO.ManifestSortIdAppended) {
				iJobO.ManifestSortIdAppended = lJob.Job.ManifestSortIdAppended;
				iJobO.ManifestSortId = lJob.Job.ManifestSortId;
			}
			lJob.Job = iJobO;
			Result = write(lJob);
		} else {
			// couldn't find manifest job, is new
			lJob = new JobState();
			lJob.Job = iJobO;
			lJob.Received.TimeStamp = time.toMillis(false);
			lJob.Offered.TimeStamp = time.toMillis(false);
			lJob.State |= JobState.JOB_STATE_OFFERED;
			lJob.Type = JobState.JOB_TYPE_DIPATCHED;
			if (!lJob.Job.ManifestSortIdAppended) {
				lJob.Job.ManifestSortIdAppended = true;
				// A new leg's sort id is the list size before it is added: with 3 entries it gets
				// 3 and sorts ahead of entries with lower ids.
				lJob.Job.ManifestSortId = Items.size();
			}
			// Offer amounts are copied into the trip charges only when a positive fare is present.
			if (lJob.Job.iTagFareAmount > 0)
				lJob.TripCharges.JobOfferAmounts(lJob.Job.AmountLocked,
						lJob.Job.iTagFareAmount, lJob.Job.iTagExtrasAmount,
						lJob.Job.iTagTaxAmount, lJob.Job.iTagFeeAmount,
						lJob.Job.iTagTollsAmount, lJob.Job.iTagDiscountAmount,
						lJob.Job.iTagTipAmount);
			Items.add(lJob);
			Result = write(lJob);
		}
		if (Items.size() > 1)
			Collections.sort(Items, new ById());
		return Result;
	}

	/**
	 * Unlike addLegJob, an unknown leg is not created and false is returned, and the list is not
	 * re-sorted.
	 */
	private boolean updateLegJob(inJobOffer iJobO) {
		// find job and update
		time.setToNow();
		JobState lJob = findLeg(iJobO.JobNumber, iJobO.ManifestType);
		boolean Result = false;
		if (lJob != null) {
			// existing job, apply the update
			lJob.Updated.TimeStamp = time.toMillis(false);
			lJob.State |= JobState.JOB_STATE_UPDATED;
			if (!iJobO.ManifestSortIdAppended) {
				iJobO.ManifestSortIdAppended = lJob.Job.ManifestSortIdAppended;
				iJobO.ManifestSortId = lJob.Job.ManifestSortId;
			}
			lJob.Job = iJobO;
			if (lJob.Job.iTagFareAmount > 0)
				lJob.TripCharges.JobOfferAmounts(lJob.Job.AmountLocked,
						lJob.Job.iTagFareAmount, lJob.Job.iTagExtrasAmount,
						lJob.Job.iTagTaxAmount, lJob.Job.iTagFeeAmount,
						lJob.Job.iTagTollsAmount, lJob.Job.iTagDiscountAmount,
						lJob.Job.iTagTipAmount);
			Result = write(lJob);
		}
		return Result;
	}

	/**
	 * Returns true if at least one entry was removed; root entries are never removed here.
	 */
	private boolean deleteJob(long jobNumber, int ManifestType) {
		boolean Result = false;
		JobState lJob = null;
		time.setToNow();
		for (int i = 0; i < Items.size(); i++) {
			lJob = Items.get(i);
			if (lJob == null)
				continue;
			if (lJob.Job == null)
				continue;
			if (lJob.Job.JobNumber != jobNumber)
				continue;
			switch (ManifestType) {
			case inJobOffer.MAN_TYPE_PICKUP_LEG:
			case inJobOffer.MAN_TYPE_DROPOFF_LEG:
				if (lJob.Job.ManifestType != ManifestType)
					continue;
				// Removing shifts later entries down; i = -1 becomes 0 after the loop increment,
				// so no entry is skipped.
				Items.remove(i);
				// restart the scan from the first item
				i = -1;
				Result = true;
				break;
			// A trip removes every pickup and dropoff leg with this job number; only Items
			// changes.
			case inJobOffer.MAN_TYPE_TRIP:
				if (lJob.Job.ManifestType != inJobOffer.MAN_TYPE_PICKUP_LEG
						&& lJob.Job.ManifestType != inJobOffer.MAN_TYPE_DROPOFF_LEG)
					continue;
				Items.remove(i);
				// restart the scan from the first item
				i = -1;
				Result = true;
				break;
			case inJobOffer.MAN_TYPE_ROOT:
				// root jobs are not removed here
				break;
			}
		}
		return Result;
	}

	/**
	 * An index at or past the end yields null and leaves nextLeg as it was; jobIndex must not be
	 * negative, because Items.get would throw.
	 */
	public JobState selectLegJob(int jobIndex) {
		currLeg = null;
		if (jobIndex < Items.size()) {
			currLeg = Items.get(jobIndex);
			nextLeg = findNextLeg();
		}
		return currLeg;
	}
	
	/**
	 * Legs are taken only while the current job is a manifest root; otherwise the offer is
	 * rejected and Items is unchanged. A null offer returns the processed status.
	 */
	private int newLegJob(inJobOffer iJobO) {
		int status = inJobOffer.JOB_OFFER_MANIFEST_LEG_PROCESSED;

		if (iJobO == null)
			return status;

		if (currJob != null)
			if (currJob.Job != null)
				if (currJob.Job.ManifestJob)
					if (currJob.Job.ManifestType == inJobOffer.MAN_TYPE_ROOT) {
						// A part number of 0 falls back to the job number, which findLeg also
						// matches on.
						if (iJobO.ManifestPartNumber == 0) {
							iJobO.ManifestPartNumber = iJobO.JobNumber;
						}
						// The result of the add, update or delete is ignored: an accepted leg
						// always reports processed, and an unknown operation changes nothing.
						switch (iJobO.ManifestOperation) {
						case inJobOffer.MAN_OP_ADD:
							// current job add job received
							addLegJob(iJobO);
							break;
						case inJobOffer.MAN_OP_UPDATE:
							// current job update job received
							updateLegJob(iJobO);
							break;
						case inJobOffer.MAN_OP_DELETE:
							// delete job received
							deleteJob(iJobO.JobNumber, iJobO.ManifestType);
							break;
						}
						return status;
					}
		status = inJobOffer.JOB_OFFER_MANIFEST_LEG_REJECTED;
		return status;
	}

	/**
	 * With no current job, creates one and adds it to Items: a forced offer is accepted at once
	 * and keeps JOB_FORCED, any other reports NEW_OFFER.
	 */
	private int newRootJob(inJobOffer iJobO) {
		int status = inJobOffer.JOB_OFFER_JOB_FORCED;
		if (currJob == null) {
			time.setToNow();
			currJob = new JobState();
			currJob.Job = iJobO;
			currJob.Received.TimeStamp = time.toMillis(false);
			currJob.Offered.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_OFFERED;
			currJob.Type = JobState.JOB_TYPE_DIPATCHED;
			if (iJobO.Forced)
				setAccepted();
			else {
				write(currJob);
				status = inJobOffer.JOB_OFFER_NEW_OFFER;
			}
			Items.add(currJob); // add new root job
		} else {
			// A different job number is refused with ON_JOB unless forced; a forced or
			// same-numbered offer replaces the offer data, keeps the earlier state bits and
			// reports JOB_UPDATE.
			if (currJob.Job.JobNumber != iJobO.JobNumber) {
				if (!iJobO.Forced) {
					status = inJobOffer.JOB_OFFER_ON_JOB;
					return status;
				}
			}
			currJob.Job = iJobO;
			currJob.State |= JobState.JOB_STATE_UPDATED;
			currJob.Type = JobState.JOB_TYPE_DIPATCHED;
			time.setToNow();
			currJob.Updated.TimeStamp = time.toMillis(false);
			status = inJobOffer.JOB_OFFER_JOB_UPDATE;
		}
		return status;
	}

	public void setAccepted() {
		if (currJob != null) {
			time.setToNow();
			currJob.Accepted.TimeStamp = time.toMillis(false);
			// State bits are only ever ORed in, so each getter stays true for the current job once
			// its setter has run.
			currJob.State |= JobState.JOB_STATE_ACCEPTED;
			if (currJob.Job.iTagFareAmount > 0)
				currJob.TripCharges.JobOfferAmounts(currJob.Job.AmountLocked,
						currJob.Job.iTagFareAmount,
						currJob.Job.iTagExtrasAmount,
						currJob.Job.iTagTaxAmount, currJob.Job.iTagFeeAmount,
						currJob.Job.iTagTollsAmount,
						currJob.Job.iTagDiscountAmount,
						currJob.Job.iTagTipAmount);
			write(currJob);
		}
	}

	public boolean getAccepted() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_ACCEPTED) == JobState.JOB_STATE_ACCEPTED));
	}

	/**
	 * DeleteAll clears currJob and the leg pointers and deletes this driver's job files, so the
	 * setJobDone call that follows finds no current job and changes nothing.
	 */
	public void setCancel() {
		if (currJob != null) {
			time.setToNow();
			currJob.Cancel.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_CANCELED;
			write(currJob);
			DeleteAll();
			currLeg = null;
			nextLeg = null;
			paymentLeg = null;
			setJobDone(null);
		}
	}

	public boolean getCancel() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_CANCELED) == JobState.JOB_STATE_CANCELED));
	}

	public void setOnScene() {
		if (currJob != null) {
			time.setToNow();
			currJob.OnScene.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_ON_SCENE;
			write(currJob);
		}
	}

	public boolean getOnScene() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_ON_SCENE) == JobState.JOB_STATE_ON_SCENE));
	}

	public void setNoShow() {
		if (currJob != null) {
			time.setToNow();
			currJob.NoShow.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_NO_SHOW;
			write(currJob);
		}
	}

	public boolean getNoShow() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_NO_SHOW) == JobState.JOB_STATE_NO_SHOW));
	}

	public void setCallOut() {
		if (currJob != null) {
			time.setToNow();
			currJob.Callout.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_CALLOUT;
			write(currJob);
		}
	}

	public boolean getCallOut() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_CALLOUT) == JobState.JOB_STATE_CALLOUT));
	}

	public void setOnBoard(int MeterType) {
		if (currJob != null) {
			time.setToNow();
			currJob.MeterType = MeterType;
			currJob.OnBoard.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_ON_BOARD;
			write(currJob);
		}
	}

	/**
	 * Coordinates are narrowed to float, then the other overload stamps the time and state.
	 */
	public void setOnBoard(int MeterType, double Lat, double Lon) {
		if (currJob != null) {
			currJob.OnBoard.Lattitude = (float) Lat;
			currJob.OnBoard.Longitude = (float) Lon;
			setOnBoard(MeterType);
		}
	}

	public void updateOnBoard(String AddressName, float Lat, float Lon) {
		if (currJob != null) {
			currJob.OnBoard.Description = AddressName;
			currJob.OnBoard.Lattitude = Lat;
			currJob.OnBoard.Longitude = Lon;
			write(currJob);
		}
	}

	public boolean getOnBoard() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_ON_BOARD) == JobState.JOB_STATE_ON_BOARD));
	}

	public void setDropOff() {
		if (currJob != null) {
			time.setToNow();
			currJob.DropOff.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_DROPPED_OFF;
			write(currJob);
		}
	}

	public void updateDropOff(String AddressName, float Lat, float Lon) {
		if (currJob != null) {
			currJob.DropOff.Description = AddressName;
			currJob.DropOff.Lattitude = Lat;
			currJob.DropOff.Longitude = Lon;
			write(currJob);
		}
	}

	public boolean getDropOff() {
		return ((currJob != null) && ((currJob.State & JobState.JOB_STATE_DROPPED_OFF) == JobState.JOB_STATE_DROPPED_OFF));
	}

	/**
	 * Amount and Tip are stored as given, with cash as the payment type.
	 */
	public void setPaidCash(int Amount, int Extras, int Tip) {
		if (currJob != null) {
			time.setToNow();
			currJob.Paid.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_PAID;
			currJob.PaymentType = JobState.PAY_TYPE_CASH;
			currJob.Amount = Amount;
			currJob.Tip = Tip;
			write(currJob);
		}
	}

	/**
	 * Position may be null, as setDriverId passes it; it is stored in Appoval. After the job is
	 * stamped done, Items is emptied and every pointer is cleared.
	 */
	public void setJobDone(inPos Position) {
		if (currJob != null) {
			// drop the oldest item when the limit is reached
			if (Items.size() >= MAX_JOBS_SIZE) {
				// The last entry in ById order is the oldest: a job without a sort id, such as the
				// root, or else the one with the smallest sort id.
				new File(getJobFileName(Items.get(Items.size() - 1).Job.JobNumber)).delete();
				Items.remove(Items.size() - 1);
				Log.i("Manifest", "Job Add Items " + Items.size());
			}
			time.setToNow();
			currJob.Done.TimeStamp = time.toMillis(false);
			currJob.State |= JobState.JOB_STATE_DONE;
			currJob.Appoval = Position;
			write(currJob);
			Items = new ArrayList<JobState>();
			currJob = null;
			currLeg = null;
			nextLeg = null;
			paymentLeg = null;
		}
	}

	/**
	 * Checks the current job first, then Items in list order; returns false when no entry has that
	 * number.
	 */
	public boolean Save(long JobNumber) {
		if (currJob != null) {
			if (JobNumber == currJob.Job.JobNumber)
				return write(currJob);
		}
		for (int i = 0; i < Items.size(); i++) {
			if (Items.get(i).Job.JobNumber == JobNumber)
				return write(Items.get(i));
		}
		return false;
	}

	/**
	 * Deletes the job's file, then drops its pickup and dropoff legs from Items; a root entry with
	 * that number stays in the list.
	 */
	public void DeleteTrip(long jobNumber) {
		try {
			File jobFile = new File(getJobFileName(jobNumber));
			jobFile.delete();
		} catch (Exception e) {
			Log.e("Manifest", e.getMessage());
		}
		deleteJob(jobNumber, inJobOffer.MAN_TYPE_TRIP);
	}

	/**
	 * Deletes each file directly inside this driver's manifest folder and resets the list and all
	 * job pointers; the folder itself stays.
	 */
	public void DeleteAll() {
		Items = new ArrayList<JobState>();
		File folder = new File(userPath);
		String[] files = folder.list();
		if (files != null) {
			for (String file : files) {
				File deleteFile = new File(userPath + "/" + file);
				deleteFile.delete();
			}
		}
		currJob = null;
		currLeg = null;
		nextLeg = null;
		paymentLeg = null;
	}

	/**
	 * For another driver only that driver's files are removed; the in-memory list belongs to the
	 * current driver and is left untouched.
	 */
	public void DeleteDriver(int UserId) {
		if (UserId == driverId)
			DeleteAll();
		else {
			String path = appPath + "/user" + UserId + "/manifest";
			File folder = new File(path);
			String[] files = folder.list();
			if (files != null) {
				for (String file : files) {
					File deleteFile = new File(path + "/" + file);
					deleteFile.delete();
				}
			}
		}
	}

	/**
	 * Without a current job, returns the last list entry, or null when the list is empty.
	 */
	public JobState getLastJob() {
		if (currJob != null)
			return currJob;
		if (Items.size() > 0)
			return Items.get(Items.size() - 1);
		else
			return null;
	}

	public void setDropOff(double Lat, double Lon) {
		if (currJob != null) {
			currJob.DropOff.Lattitude = (float) Lat;
			currJob.DropOff.Longitude = (float) Lon;
			setDropOff();
		}
	}

	public void setPaymentMode(JobState payForLeg) {
		paymentLeg = payForLeg;
	}

	/**
	 * A root cancel needs a current job and either a matching number or the forced flag, and
	 * returns false otherwise. Other types delete matching legs from Items and return whether any
	 * were removed.
	 */
	public boolean setCancel(inJobCancel iJobCan) {
		boolean Result = false;
		switch (iJobCan.ManifestType) {
		case inJobCancel.MAN_TYPE_ROOT:
			if (currJob != null)
				if ((currJob.Job.JobNumber == iJobCan.JobNumber)
						|| (iJobCan.Forced)) {
					setCancel();
					Result = true;
				}
			break;
		default:
			Result = deleteJob(iJobCan.JobNumber, iJobCan.ManifestType);
			break;
		}
		return Result;
	}

	// find leg job
	public JobState findLeg(long jobNumber, int jobType) {
		JobState lJob = null;
		for (int i = 0; i < Items.size(); i++) {
			lJob = Items.get(i);
			if (lJob == null)
				continue;
			if (lJob.Job == null)
				continue;
			if ((lJob.Job.JobNumber != jobNumber)
					&& (lJob.Job.ManifestPartNumber != jobNumber))
				continue;
			if (lJob.Job.ManifestType != jobType)
				continue;
			return lJob;
		}
		return null;
	}

	// Update leg Sort Id from Vehicle PC
	public void update(inVehDataMsg iVDataMsg) {
		// Records whose leg is unknown are skipped; each matched leg takes the vehicle's sort id,
		// and a single sort afterwards reorders the list.
		for (int i = 0; i < iVDataMsg.ManRec.size(); i++) {
			VdmManifestRecord mr = iVDataMsg.ManRec.get(i);
			JobState lJob = findLeg(mr.PartNumber, mr.Type);
			if (lJob != null) {
				lJob.Job.ManifestSortIdAppended = true;
				lJob.Job.ManifestSortId = mr.SortId;
			}
		}
		if (Items.size() > 1)
			Collections.sort(Items, new ById());
	}
	
	/**
	 * Moves to the leg found in advance and looks one further; once nextLeg is null, currLeg
	 * becomes null and stays so.
	 */
	public void Next() {
		currLeg = nextLeg;
		nextLeg = findNextLeg();
	}
	
	/**
	 * Scans every entry for the smallest ManifestSortId strictly above currLeg's, whatever the
	 * list order. Example: with current 2 and entries 5, 3 and 1 it picks 3; among equal ids the
	 * first one found is kept.
	 */
	private JobState findNextLeg() {
		JobState NextJob = null;
		JobState lJob;
		if (currLeg == null)
			return NextJob;
		for (int i = 0; i < Items.size(); i++) {
			lJob = Items.get(i);
			if (lJob.Job.ManifestSortId > currLeg.Job.ManifestSortId) {
				if (NextJob == null)
					NextJob = lJob;
				else {
					if (lJob.Job.ManifestSortId < NextJob.Job.ManifestSortId)
						NextJob = lJob;
				}
			}
		}
		return NextJob;
	}
	
	/**
	 * Orders by Job.TimeStamp, earliest first; equal times return 0.
	 */
	public class ByTime implements Comparator<JobState> {
		/**
		 * Both Time objects are reused on every compare call, so one ByTime instance holds mutable
		 * state between calls.
		 */
		Time timeRef = new Time();
		Time timeComp = new Time();

		@Override
		public int compare(JobState jobStateBefore, JobState jobStateAfter) {
			timeRef.set(jobStateBefore.Job.TimeStamp);
			timeComp.set(jobStateAfter.Job.TimeStamp);
			if (Time.compare(timeRef, timeComp) < 0)
				return -1;
			else if (Time.compare(timeRef, timeComp) > 0)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Orders larger ManifestSortId first when both jobs have one; jobs without one come last.
	 */
	public class ById implements Comparator<JobState> {
		@Override
		public int compare(JobState job1, JobState job2) {
			// Example: ids 1 and 3 plus a job without one sort as 3, 1, then that job;
			// Collections.sort is stable, so equal ids keep their previous order.
			if (job1.Job.ManifestSortIdAppended && job2.Job.ManifestSortIdAppended) {
				if (job1.Job.ManifestSortId > job2.Job.ManifestSortId)
					return -1;
				else if (job1.Job.ManifestSortId < job2.Job.ManifestSortId)
					return 1;
				else
					return 0;
			} else if (job1.Job.ManifestSortIdAppended)
				return -1;
			else if (job2.Job.ManifestSortIdAppended)
				return 1;
			else
				return 0;
		}
	}

	// jobs are not cached to disk; always reports success
	private boolean write(JobState current) {
		return true;
	}

}
