package mkc.drivelinq.messages;

/**
 * One message of a MessageList: its id, when it came (milliseconds since the epoch) and its text.
 */
public class Msg {
   public int Id;
   public long TimeStamp;
   public String Text;
}
