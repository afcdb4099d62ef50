/*
 * Keeps a list of at most 10 bid offers, each with its recorded response, and marks one of them as
 * current. setCurrent looks an offer up with find, which matches on both bid number and text, and
 * adds a new entry only when none matches, dropping the oldest entry once the limit is reached.
 * ByTime orders entries by their offer's TimeStamp, earliest first.
 */
package mkc.drivelinq.bids;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Comparator;

import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;

public class Bids {
    public ArrayList<BidState> Items;
    public BidState current;
    private Time time;

    public Bids() {
        Items = null;
        current = null;

        time = new Time();

        Items = new ArrayList<BidState>();
    }

    //********************************
    //** Clear all items
    //********************************
    public void clear(){
        if(Items != null){
            Items.clear();
        }
    }

    //********************************
    //** Set as current
    //********************************
    public BidState setCurrent(inBidOffer b) {
        // b must not be null, because find reads its number and text.
        BidState bid = find(b);

        if(bid == null){
            bid = new BidState();
            bid.bid = b;

            //Limit recs to 10
            if (Items.size() > 9) {Items.remove(0);}

            Items.add(bid);
        }
        current = bid;
        return bid;
    }

    public BidState find(inBidOffer b) {
        BidState bid = null;

        if(Items != null){
            for(int i=0;i < Items.size(); i++){
                // The loop does not stop at a match, so if two entries match, the later one is
                // returned.
                if(Items.get(i).bid.BidNumber == b.BidNumber){
                    if(Items.get(i).bid.Text.contentEquals(b.Text)){
                        bid = Items.get(i);
                    }
                }
            }
        }

        return bid;
    }

    public BidState getCurrent(){return current;}

    //********************************
    //** Class to compare message timestamps for sorting
    //********************************
    public class ByTime implements Comparator<BidState> {
        /**
         * These two Time objects are reused by every compare call, so one ByTime instance must not
         * be used from two threads at once.
         */
        Time time1 = new Time();
        Time time2 = new Time();

        @Override
        public int compare(BidState lhs, BidState rhs) {
            time1.set(lhs.bid.TimeStamp);
            time2.set(rhs.bid.TimeStamp);

            if (time1.before(time2)) {return -1;}
            else if (time1.after(time2)) {return 1;}
            else {return 0;}
        }
    }
}
