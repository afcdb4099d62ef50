package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outJobResponse implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\u0003';
	
	public static final char JOB_ACCEPTED = 0;
	public static final char JOB_REJECTED = 1;
	public static final char JOB_TIMED_OUT = 2;
	public static final char JOB_NO_ACKNOWLEDGE = 3;
	
	public int	JobNumber;
	public int	Eta;
	public int	RejectReason;
	public int	Response;
	
	public boolean JobNumberAppended = false;
	public boolean EtaAppended = false;
	public boolean RejectReasonAppended = false;
	public boolean UpdatedEtaAppended = false;
}
