/*
 * Holds parsed captions in document order, starting with an empty list.
 */
package mkc.drivelinq.config.captions;

import java.util.ArrayList;

public class CaptionList {
    public String Type;
    public ArrayList<Caption> Items = null;

    public CaptionList() {
        Items = new ArrayList<Caption>();
    }
}
