/*
 * One parsed request: an integer id and its text, set from an Item element.
 */
package mkc.drivelinq.config.requests;

public class Request {
    public int Id;
    public String Text;
}
