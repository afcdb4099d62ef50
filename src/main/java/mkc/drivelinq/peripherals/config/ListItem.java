/*
 * Holds one Bluetooth device entry: name, address, level, connection and in-view flags, and an
 * alias taken from the name.
 */
package mkc.drivelinq.peripherals.config;

public class ListItem {
    public String Name;
    public String Address;
    public int level = 0;
    public boolean Connected;
    public boolean inView;
    public String Alias;

    public ListItem()
    {
    }

    public ListItem( String name, String address )
    {
        Name = name;
        Address = address;
        inView = false;

        // Alias is the second underscore-separated part of the name, so "TLQ_Cab12_x" gives
        // "Cab12"; a name without an underscore is its own alias.
        String[] split = name.split("_");
        if( split.length > 1 )
            Alias = split[1];
        else
            Alias = name;
    }
}
