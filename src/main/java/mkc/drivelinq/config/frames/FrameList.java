/*
 * Ordered collection of parsed frames plus a type label, initially empty.
 */
package mkc.drivelinq.config.frames;

import java.util.ArrayList;

public class FrameList {
    public String Type;
    public ArrayList<Frame> Items = null;

    public FrameList() {
        Items = new ArrayList<Frame>();
    }
}
