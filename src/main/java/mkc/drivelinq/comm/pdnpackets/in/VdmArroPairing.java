/*
 * Serializable pairing status holding a boxed Paired flag, starting false, and a Code string,
 * starting empty.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class VdmArroPairing implements Serializable {
	private static final long serialVersionUID = 1L;

	public Boolean Paired = false;
	public String Code = "";
} //VdmArroPairing
