/*
 * Holds one caption: its list position, name attribute and display text.
 */
package mkc.drivelinq.config.captions;

public class Caption {
    public int Id;
    public String TextId;
    public String Text;
}
