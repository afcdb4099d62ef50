/*
 * Connection settings for the communication layer: identity strings, a Flags bit set,
 * acknowledgement and retry limits, a nested ping configuration and four host name and port slots.
 */
package mkc.drivelinq.comm.pdnpackets;

public class CommsConfig {
	public static final int COMM_CFG_MAX_DNS = 4;
	/**
	 * Each FLAG_ value is a separate bit, so several combine into Flags with |; e.g. FLAG_SF |
	 * FLAG_MOCK_LOC gives 0x11, and one flag is tested with (Flags & FLAG_SF) != 0.
	 */
	public static final long FLAG_SF = 0x00000001;
	public static final long FLAG_ANY_GPS = 0x00000002;
	public static final long FLAG_NO_INTERNAL_GPS = 0x00000004;
	public static final long FLAG_INCREASE_GPS_ONCALL = 0x00000008; // if this is set MDT will increase gps reporting rate when On Call
	public static final long FLAG_MOCK_LOC = 0x00000010;
	public static final long FLAG_USE_DEFAULT_LOCALE = 0x00000020; // Use device's default locale
	public static final long FLAG_USE_MOD = 0x00000040;
    public String Company;
    public String Fleet;
    public String SN;
	public int VehicleId = 0;
    public String Alias = "";
    public long Flags = 0;
	/**
	 * Non-static inner class, so it can only be created through a CommsConfig instance, which the
	 * PingCfg initializer below does.
	 */
	public class PiNG_CONFIG{
        public int iCfgTime = 60000;
        public int iWaitForRespTime = 10000;
        public int iMaxRetransmits = 3;
        public boolean bUseKeepAlive = false;
	}
    public int iWaitForACKTime = 10000;
    public int iMaxRetransmits = 3;
    public int iMaxTimeToLive = 60000;
    public PiNG_CONFIG PingCfg = new PiNG_CONFIG();
    /**
     * HostName slots start null and HostPort slots start 0; HostPort's size is the literal 4,
     * which equals COMM_CFG_MAX_DNS only while that constant stays 4.
     */
    public String[] HostName = new String[COMM_CFG_MAX_DNS];
    public int[] HostPort = new int[4];
}
