/*
 * Holds one bid offer with the response given to it and the time of that response; a response of
 * -1, time 0 and null bid mean none yet.
 */
package mkc.drivelinq.bids;

import java.io.Serializable;

import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;

public class BidState implements Serializable {

    private static final long serialVersionUID = 1L;

    public int response;
    public long timeStamp; // Time of response
    public inBidOffer bid;

    public BidState () {
        response = -1;
        timeStamp = 0;
        bid = null;
    }
}
