/*
 * One frame, identified by id, with its per-status key layouts.
 */
package mkc.drivelinq.config.frames;

import java.util.ArrayList;

public class Frame {
    public String Id;
    public ArrayList<FrameStatus> status = null;

    public Frame() {
        status = new ArrayList<FrameStatus>();
    }
}
