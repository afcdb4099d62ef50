/*
 * Holds a list of Msg items together with a Type string.
 */
package mkc.drivelinq.messages;

import java.util.ArrayList;

public class MessageList {

   public ArrayList<Msg> Items = null;
   public String Type;

   public MessageList() {
      Items = new ArrayList<Msg>();
   }
}
