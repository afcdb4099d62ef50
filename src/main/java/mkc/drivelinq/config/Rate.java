/*
 * Holds one fare rate that POSConfig fills from each Item inside a Rates section.
 */
package mkc.drivelinq.config;

public class Rate {
    public int ID;
    public String Name;			// Description
    public String Display;
    public int InitValue;		// Initial Fare
    public int InitDist;
    public int InitTime;
    public int Increment;
    public int Dist;
    public int Time;
    public double ExtrasInc;
    public double IncMax;
}
