package tomtom.platform;

import android.content.Context;

import java.util.List;

/** 
 * System API for TelephonyExtService.
 */
public final class TelephonyExtManager {
	/** Event callback for the TelephonyExt service */
	public interface EventCallback {
		/** Notification that the SIM changed its state */
		void onSimStatusChanged(int status);
		}

	/** Connection callback for the TelephonyExt Server */
	public interface ServiceCallback {
        /**
         * Reports that the service connection is up.
         */
        public void onServiceAvailable();
        /**
         * Reports that the service connection is gone.
         */
        public void onServiceUnavailable();
	};
	
	/**
	 * The only factory shown. Connection state is reported through ServiceCallback. Call
	 * releaseTelephonyExtManager when done.
	 */
	public static TelephonyExtManager getTelephonyExtManager(Context ctx, ServiceCallback callback) { throw new RuntimeException("stub"); };
	
	/**
	 * Call this method to release this manager so it can be destroyed..
	 */
	public void releaseTelephonyExtManager() { throw new RuntimeException("stub"); };
	
    /**
     * The SIM states run from 0 to 5 and are passed to EventCallback.onSimStatusChanged as an int.
     */
    public static final int SIM_ABSENT			= 0;
    public static final int SIM_PIN_LOCKED		= 1;
    public static final int SIM_PIN_WRONG		= 2;
    public static final int SIM_PUK_LOCKED		= 3;
    public static final int SIM_READY			= 4;
    public static final int SIM_NOT_READY		= 5;
	
    /**
     * Register a callback for any events to be reported
     * 
     * @param callback
     */
    public void registerCallback(EventCallback callback) { throw new RuntimeException("stub"); };
    
    /**
     * Unregister a callback
     * 
     * @param callback the EventCallback to remove
     */
    public void unregisterCallback(EventCallback callback) { throw new RuntimeException("stub"); };
    
    /**
     * Supply the PIN to unlock the SIM.
     * 
     * @param pin the SIM PIN
     */
    public void supplySimPin(String pin) { throw new RuntimeException("stub"); };
    
   /**
     * Get the DataNetworkEnabled status
     * 
     * @return true if   DataNetwork is enabled 
     * 		   false ifDataNetwork is disabled.
     */
    public boolean isDataNetworkEnabled() { throw new RuntimeException("stub"); };
    
    /**
     * Set the DataNetworkEnabled status
     * 
     * @param enabled enable or disable  DataNetworkEnabled
     */
    public void setDataNetworkEnabled(boolean enabled) { throw new RuntimeException("stub"); };
    
    /**
     * Get the Roaming status
     * 
     * @return true if  Roaming is enabled 
     * 		   false if  Roaming is disabled.
     */
    public boolean isRoamingEnabled() { throw new RuntimeException("stub"); };
    
    /**
     * Set the  Roamingenabled
     * 
     * @param enabled enable or disable Roaming
     */
    public void setRoamingEnabled(boolean enabled) { throw new RuntimeException("stub"); };
    
    /**
     * NETWORK_* values run from 0 to 3. An int outside that range has no named constant.
     */
    public static final int NETWORK_UNKNOWN		= 0;
    public static final int NETWORK_AVAILABLE	= 1;
    public static final int NETWORK_CURRENT		= 2;
    public static final int NETWORK_FORBIDDEN	= 3;
    
    /**
     * Read-only view of one network from a query. Each instance is returned to
     * NetworkQueryCallback and can be passed to selectNetwork.
     */
    public interface Operator {
    	public String getAlphaLong();
    	public String getAlphaShort();
    	public String getNumeric();
    	public int getState();
    }
	
    /** Callback class for network query callbacks.
    */
    public interface NetworkQueryCallback {
		/** Notifies that the network query complete
		 * @param networks
		 * @param status of the query complete status
		 */
		public void onNetworkQueryComplete(List<Operator> networks, int status);
	}

    /**
     * Query the available networks.
     * 
     * @param callback receives the query result
     */
    public void getAvailableNetworks(NetworkQueryCallback callback) { throw new RuntimeException("stub"); };
        
    
    /**
     * Select an available Network.
     * 
     * @param operator Operator containing the details of the network to join
     */
    public void selectNetwork(Operator operator) { throw new RuntimeException("stub"); }
    
    /**
     * Select the network automatically.
     */
    public void selectNetworkAutomatically() { throw new RuntimeException("stub"); }
}
