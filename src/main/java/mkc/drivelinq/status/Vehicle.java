/*
 * Serializable vehicle details held by Current: number, a json string, alias, manufacturer, model,
 * color, licence and licensing city, all zero or blank until set.
 */
package mkc.drivelinq.status;

import java.io.Serializable;

public class Vehicle implements Serializable{
	
	
	private static final long serialVersionUID = 1460L;
	public long   number = 0;
	public String json = "";
	public String alias = "";
	public String manufacturer = "";
	public String model = "";
	public String color = "";
	public String license = "";
	public String licensing_city = "";
   
	public Vehicle() {
		
	}
}
