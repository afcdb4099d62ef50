/*
 * Queues payment events and commits in a list that is serialized to a file, and sends them to the
 * trip service from one background worker thread. Posting appends the action to the queue, saves
 * the file and raises a flag. The worker loop runs every 50 ms, takes the head entry and sends it
 * through an OAuth-signed request. A success, or a 400 with response code 101 or 102, drops the
 * action and sends the next one; any other failure puts it back at the head, and while connected
 * the queue is retried every 30 seconds.
 */
package com.melrelio.tripservice;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.netutils.OAuthClient;
import mkc.drivelinq.web;

public class TripService {

	/**
	 * Worker states. Process starts a send only in IDLE, and EXIT is final because setState
	 * ignores any change after it.
	 */
	static final int 	THREAD_STATE_INIT 		= 0;
	static final int 	THREAD_STATE_IDLE 		= 1;
	static final int 	THREAD_STATE_SENDING	= 2;
	static final int 	THREAD_STATE_SENT		= 3;
	static final int 	THREAD_STATE_EXIT 		= 4;
	
	/**
	 * Read by the worker loop on every pass and written from other threads through close and
	 * TripEnd, hence volatile.
	 */
	private volatile int iState;
	/**
	 * Time in milliseconds of the last state change, taken from System.nanoTime so that changes to
	 * the wall clock do not affect it.
	 */
	private long iStateTime;
	
	public TSConfig config = null;
	
	private web mParent = null;

	private static String SF_FILE_NAME="TripServiceSF.obj";

	private LinkedList	hEvents = null;
	/**
	 * In-memory queue of pending actions. Every add or removal is followed by WriteSF so the file
	 * matches it, and the add methods do nothing while it is null.
	 */
	private PaymentSF 	hPESF = null;
	/**
	 * The action being sent, set by CheckSF and cleared once it is sent, dropped or put back in
	 * the queue. hPA holds the queue entry it came from.
	 */
	private PaymentEvent hP = null;
	private PaymentCommit hPC = null;
	private PaymentAct 	hPA = null;
	
	private long iPairAttemptTime=0;
	/**
	 * The worker sets this when it starts, so the first periodic retry comes only after
	 * SF_ATTEMPT_TIME has passed.
	 */
	private long iSFAttemptTime=0;
	
	static final int SF_ATTEMPT_TIME = 30000;	// 30 Seconds

	private boolean bReInit = false;
	/** Set by postEvent and postCommit: the worker sends the queue at once. */
	private volatile boolean bSendNow = false;

	
	private Thread mThread=null;

	private OAuthClient oAuth = null;
	public TripService(web parent){

	    mParent = parent;
	    if(parent.tsConfig!=null){
	        config = parent.tsConfig;
        }else{
	        config = new TSConfig();
        }
		if(config!=null) {
            setOAuthClient(new OAuthClient(buildBaseUrl(), config.ConsumerKey,config.ConsumerSecretKey, mParent));
        }
		InitProcessor();
		// Launch thread for brokering...
		mThread = new Thread(new TSThread());
		mThread.setName("TSThread");
		mThread.start();

	}

	protected String buildHostUrl()
	{
		String baseUrl = config.BaseUrl;
		if(config.IsSandbox)
			baseUrl = config.SandboxBaseUrl;

		return baseUrl + "/";
	}

    public String buildBaseUrl()
    {
        // The setting "TripServiceURL" (scheme://host/) points the client at another service.
        String url = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE).getString("TripServiceURL", "");
        // Without the setting, the result is UrlScheme, then "://", then the sandbox or live host
        // from buildHostUrl with its trailing slash. The setting's value is returned as stored,
        // with no slash added.
        return url.length() > 0 ? url : config.UrlScheme + "://" + buildHostUrl();
    }


	protected static String dateNow()
	{
		// Gives the current instant in UTC to the minute, with a literal T and a trailing Z. A new
		// formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
		TimeZone tz = TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(tz);
		return sdf.format(new Date());
	}	
	/**
	 * Replaces the config only when one is given, but always rebuilds the OAuth client. A changed
	 * URL setting or changed keys therefore apply to the next request.
	 */
	public void init(TSConfig config){
	    if(config!=null)
	        this.config = config;
		setOAuthClient(new OAuthClient(buildBaseUrl(),this.config.ConsumerKey,this.config.ConsumerSecretKey, mParent));
	}

	public void setOAuthClient(OAuthClient oAuth) {
		this.oAuth = oAuth;
	}
    /**
     * Empty text gives 0. Other text goes to Integer.parseInt, which throws NumberFormatException
     * on non-numeric input.
     */
    int parseInt(String s){
        if(s.isEmpty()) return 0;
        else return Integer.parseInt(s);
    }
	/*************** Payment Event Transaction ***********************/
	public void postEvent(PaymentEvent Event){
		
		// Append to Event Message Queue
		AddToStoreForward(Event);
		
		// The action is always queued first; the worker thread sends it on its next pass (no
		// network on the caller's UI thread).
		bSendNow = true;

	}
	
	/**
	 * Runs on the worker thread and blocks on the network. A success sends the next queued action
	 * in a nested CheckSF call, so one pass drains the queue until it is empty or a send fails.
	 * Returns null if the request threw before Post returned.
	 */
	private PostedEvent sendEvent(PaymentEvent hP){
		TSRequest hR = null;
		 PostedEvent ppe = null;
		try{
			hR = new TSRequest(oAuth, mParent);
			this.hP = hP;
			
			hR.paymentEvent(hP);
			mParent.Rec.log("TripService", "Request:" + hR.requestUrl);
			setState(THREAD_STATE_SENDING);
			ppe = hR.Post();
			setState(THREAD_STATE_IDLE);
			mParent.Rec.log("TripService", "Response:" + ppe.toString());
            if (mParent.passenger !=null)
                mParent.passenger.Rec.log("TripService", "Request:" + hR.requestUrl + "\n\tResponse:" + ppe.toString());

			// Status text is matched by substring, so "201" counts as success for events, while
			// sendCommit accepts only "200". For example, a 400 with responseCode 101 drops the
			// event and moves on, while a 400 with 105, or a 500, puts it back at the head.
			if (!(ppe.httpStatusCode.contains("200") || ppe.httpStatusCode.contains("201"))) {
                Boolean toStoreForward = true;
                if (ppe.httpStatusCode.contains("400")) {
                    mParent.Rec.log("TripService", "Give Up on sending Payment Event:" + hP.toString());
                    Integer i = ppe.jsonBody.getInt("responseCode");
                    if(i==101 || i==102)
                    {
                        toStoreForward = false;
                        hPA = null;
                        this.hP = null;
                        CheckSF();
                    }
                }
			    if (this.hP!=null && toStoreForward) {
				    StoreForward(this.hP);
                }
			} else {
				this.hP = null;
				hPA = null;
				CheckSF();
			}		

			this.hP = null;
            // Prefers the service's JSON message. Otherwise builds text such as "500-Internal
            // Server Error" from the status and the reason.
            if(ppe.jsonResponseMessage.length()!=0)
                ppe.finalResponseMessage = ppe.jsonResponseMessage;
            else
                ppe.finalResponseMessage = ppe.httpStatusCode + "-" + ppe.httpReasonPhrase;
		} catch (Exception e) {
			// Any exception, including a null response, returns the state to IDLE and puts the
			// event back at the head of the queue for the next periodic retry.
			e.printStackTrace();
			setState(THREAD_STATE_IDLE);
			if (this.hP != null) {
				StoreForward(this.hP);
				this.hP = null;
			}
		}
		return ppe;
	}
	
	/***************** Payment Transaction Commit Transaction ******************/

	public void postCommit(PaymentCommit Commit){
		
		// Append to Event Message Queue
		AddToStoreForward(Commit);
		
		bSendNow = true;
	}
	// Send Config Check
	public PostedEvent sendConfigCheck(PaymentConfig Config) {
        TSRequest hR = null;
        PostedEvent ppe = null;
        try {
            hR = new TSRequest(oAuth, mParent);

            hR.paymentConfig(Config);
            mParent.Rec.log("TripService", "Request:" + hR.requestUrl);
            setState(THREAD_STATE_SENDING);
            ppe = hR.Get();
            setState(THREAD_STATE_IDLE);
            mParent.Rec.log("TripService", "Response:" + ppe.toString());

            if (ppe!=null) {
                ppe.httpStatusCode.contains("200");
            }

            if(ppe.jsonResponseMessage.length()!=0)
                ppe.finalResponseMessage = ppe.jsonResponseMessage;
            else
                ppe.finalResponseMessage = ppe.httpStatusCode + "-" + ppe.httpReasonPhrase;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ppe;
    }

	private PostedEvent sendCommit(PaymentCommit hPC){
		TSRequest hR = null;
		PostedEvent ppe = null;
		try {
			hR = new TSRequest(oAuth, mParent);
			this.hPC = hPC;
			
			hR.paymentCommit(hPC);
			mParent.Rec.log("TripService", "Request:" + hR.requestUrl);
			setState(THREAD_STATE_SENDING);
			ppe = hR.Post();
			setState(THREAD_STATE_IDLE);
			mParent.Rec.log("TripService", "Response:" + ppe.toString());
			
			// On success, hPA is cleared and CheckSF sends the next action.
			if (ppe!=null && ppe.httpStatusCode.contains("200")) {
				this.hPC = null;
				hPA = null;
				CheckSF();	
			} else {
                Boolean toStoreForward = true;
				if (ppe.httpStatusCode.contains("400")) {
					mParent.Rec.log("TripService", "Give Up on sending Payment Commit:" + hPC.toString());
                    Integer i = ppe.jsonBody.getInt("responseCode");
                    if(i==101 || i==102)
                    {
                        toStoreForward = false;
                        this.hPC = null;
                        CheckSF();
                    }
				}
				if (this.hPC != null && toStoreForward) {
					StoreForward(this.hPC);
				}			
			}		
			this.hPC = null;

            if(ppe.jsonResponseMessage.length()!=0)
                ppe.finalResponseMessage = ppe.jsonResponseMessage;
            else
                ppe.finalResponseMessage = ppe.httpStatusCode + "-" + ppe.httpReasonPhrase;
			
		} catch (Exception e) {
			e.printStackTrace();
			setState(THREAD_STATE_IDLE);
			if (this.hPC != null) {
				StoreForward(this.hPC);
				this.hPC = null;
			}
		}
		return ppe;
	}
	
	/**
	 * The lock covers only taking the head entry and saving the shorter queue. The send runs
	 * outside the lock, so posts from other threads are not held up by network I/O. The operator
	 * id from the current config is written onto the action just before it is sent.
	 */
	private void CheckSF(){
		// Check Store and forward records...
		synchronized (this) {
		if(hPESF!=null){
			if (hPESF.MsgQ.size() > 0) {
				for(int i=0; i < hPESF.MsgQ.size();i++)
				{	PaymentAct mPE=hPESF.MsgQ.remove(i);
					hPA=mPE;
					if(mPE!=null) { // Found an action ready for processing
						if(mPE.type == PaymentAct.PAYMENT_EVENT){
							hP = ((PaymentEvent) hPA.obj);
							hP.operatorId = config.OperatorId;
						}else if (hPA.type == PaymentAct.PAYMENT_COMMIT) {
							hPC = ((PaymentCommit) hPA.obj);
							hPC.operatorId = config.OperatorId;
						}
						// The removal is saved before the send, and a failed send writes the
						// action back through StoreForward.
						WriteSF(hPESF);
	                    Log.d("TripService", "SF.MsgQ: " + hPESF.MsgQ.size() );
						break;
					}
				}
			}
		}
		
		}
		if(hP!=null){
            Log.d("TripService", "Attempt sending PaymentEvent... SF:" + String.valueOf(hP.storeAndForward) );
			sendEvent(hP);
		}else if (hPC!=null) {
            Log.d("TripService", "Attempt sending PaymentCommit...");
			sendCommit(hPC);
		}
	}
	
	/**
	 * Retry path: the action goes to the head, ahead of newer posts, so it is the first entry
	 * CheckSF takes next time.
	 */
	public synchronized void StoreForward(PaymentEvent pe){
		if(hPESF!=null){
            Log.d("TripService", "Added PaymentEvent:" + pe.transactionIdGuid + " to S&F");
			PaymentAct mPE = new PaymentAct();
			mPE.type = PaymentAct.PAYMENT_EVENT;
			mPE.obj = pe;
			hPESF.MsgQ.add(0,mPE);
			WriteSF(hPESF);
		}		
	}
	
	public synchronized void StoreForward(PaymentCommit pc){
		if(hPESF!=null){
            Log.d("TripService", "Added PaymentCommit:" + pc.transactionIdGuid + " to S&F");
			PaymentAct mPE = new PaymentAct();
			mPE.type = PaymentAct.PAYMENT_COMMIT;
			mPE.obj = pc;
			hPESF.MsgQ.add(0,mPE);
			WriteSF(hPESF);
		}		
	}	
	
	public synchronized void AddToStoreForward(PaymentEvent pe){
		// The constructor runs InitProcessor, so hPESF is read before any action can be posted.
		if(hPESF!=null){
            Log.d("TripService", "Add PaymentEvent:" + pe.transactionIdGuid + " to S&F");
			PaymentAct mPE = new PaymentAct();
			mPE.type = PaymentAct.PAYMENT_EVENT;
			mPE.obj = pe;
			// New actions go to the tail, behind any retries waiting at the head.
			hPESF.MsgQ.add(mPE);
			WriteSF(hPESF);
		}
	}
	
	public synchronized void AddToStoreForward(PaymentCommit pc){
		if(hPESF!=null){
            Log.d("TripService", "Add PaymentCommit:" + pc.transactionIdGuid + " to S&F");
			PaymentAct mPE = new PaymentAct();
			mPE.type = PaymentAct.PAYMENT_COMMIT;
			mPE.obj = pc;
			hPESF.MsgQ.add(mPE);
			WriteSF(hPESF);
		}
	}	
	
	/**
	 * Returns an empty queue when the file is missing or unreadable. FileNotFoundException and
	 * StreamCorruptedException are subclasses of IOException caught first, so they leave the file
	 * in place. Other IO failures and ClassNotFoundException delete the file, so the next start
	 * begins empty.
	 */
	private PaymentSF ReadSF(){
		String fname = null;
		PaymentSF ppesf = new PaymentSF();
		fname = mParent.ConfigLocal + "/"
				+ SF_FILE_NAME;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(fname);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			ppesf = (PaymentSF) in.readObject();
			in.close();
			fileIn.close();			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
            new File(fname).delete();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
            new File(fname).delete();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ppesf;
	}
	
	/**
	 * Rewrites the whole file on each call. A failure is only logged, and the in-memory queue is
	 * saved again at the next change.
	 */
	private void  WriteSF(PaymentSF ppesf){
		String fname = null;
		
		fname = mParent.ConfigLocal + "/" + SF_FILE_NAME;	
		
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(fname);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(ppesf);
			out.close();
			fileOut.close();	
			Log.d("TripService", "WriteSF: Completed");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	

	private void setState(int newstate){
		// Once closed, the worker thread stays stopped.
		if (iState == THREAD_STATE_EXIT) return;
		iState = newstate;
		iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
	}
	
	
	/**
	 * Forces the state to IDLE so Process can start sends again. Has no effect after close.
	 */
	public void TripEnd(){

		setState(THREAD_STATE_IDLE);
	}
	
	
	
	private boolean InitProcessor(){
		
		if(hPESF==null){
			try{
				hPESF = ReadSF();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		return true;
	}
	
	/**
	 * The worker sees EXIT at its next loop check and ends after the current pass and sleep. The
	 * thread is not interrupted.
	 */
	public void close(){
		setState(THREAD_STATE_EXIT);
		
	}
	
	/**
	 * One pass of the worker: an immediate send when a post raised bSendNow, then, while the
	 * parent reports a connection, a retry every SF_ATTEMPT_TIME ms.
	 */
	public void Process(){
		final long CurrentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		if(bReInit){
			InitProcessor();
			bReInit = false;
		}

		
		if(bSendNow && iState == THREAD_STATE_IDLE) {
			// Cleared before the send, so a post that arrives during the send raises the flag
			// again for a later pass. This path does not check the connection; a failed send is
			// put back in the queue.
			bSendNow = false;
			CheckSF();
		}
		if(mParent.st.isConnected()) {
			// Check S&F...
			if(CurrentTime-iSFAttemptTime>SF_ATTEMPT_TIME){
				if(iState == THREAD_STATE_IDLE)	{
					CheckSF();
					iSFAttemptTime = CurrentTime;
				}
			}
		}
	}
	
	private class TSThread implements Runnable {
		
		long sleepTime = 50;

		@Override
		public void run() {
		
			// InitProcessor always returns true, and the constructor has normally loaded the queue
			// already. So this mostly moves the state from INIT to IDLE and starts the retry
			// timer.
			if(InitProcessor()){
				setState(THREAD_STATE_IDLE);
				iSFAttemptTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
				while(iState != THREAD_STATE_EXIT )
				{
					Process();
					if(sleepTime != 0)
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}
		}

	}
}
