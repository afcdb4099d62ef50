/*
 * Key layout for one status id and sub; each key is a one-element int array.
 */
package mkc.drivelinq.config.frames;

import java.util.ArrayList;

public class FrameStatus {
    public int Id;
    public int Sub;
    public ArrayList<int[]> keys = null;

    public FrameStatus() {
        keys = new ArrayList<int[]>();
    }
}
