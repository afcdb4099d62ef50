/*
 * Serializable pairing details; Paired is a boxed Boolean autoboxed from false, so unlike a
 * primitive it can later hold null.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class VdmArroPairedinfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public Boolean Paired = false;
	public String Code = "";
	public String Passenger = "";
	public int TipPerc = 0;
	public int TipAmount = 0;
	public String Card = "";
} //VdmArroPairedinfo
