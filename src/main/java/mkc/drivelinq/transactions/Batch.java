/*
 * Serializable record of one batch summary, holding identifiers, date and time strings, a response
 * code, and counts and totals per transaction kind in public fields with no logic.
 */
package mkc.drivelinq.transactions;

import java.io.Serializable;

public class Batch implements Serializable {
	private static final long serialVersionUID = 1L;

	public long TimeStamp = 0;
	public long RespCode;
	public long BatchId;
	public String RecordId;
	public String TransDate;
	public String TransTime;
	public long PaymentCount;
	public long CreditCount;
	public long RefundCount;
	public long PurchaseCount;
	public long PurchaseTotal;
	public long RefundTotal;
	public long PaymentTotal;
	public long VoidCount;
	public long VoidTotal;
	public long PaymentVoidCount;
	public long PaymentVoidTotal;
}
