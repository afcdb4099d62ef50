/*
 * Groups requests under a type string; Items starts empty, never null.
 */
package mkc.drivelinq.config.requests;

import java.util.ArrayList;

public class RequestList {
    public String Type;
    public ArrayList<Request> Items = null;

    public RequestList() {
        Items = new ArrayList<>();
    }
}
