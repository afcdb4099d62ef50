/*
 * Plain holder for one link, filled by Links' XML handler.
 */
package mkc.drivelinq.config.links;

public class Link {
	public int Id;
	public int Type;
	public String Title;
	public String URL;
	public Boolean LoginRequired;
}
