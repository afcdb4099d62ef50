/*
 * Holds one adapter row: a title, a selection flag starting false, and a numeric id; toString
 * gives the row text.
 */
package mkc.drivelinq.peripherals.config;

public class StateListItem {
    public String itemTitle;
    public Boolean isItemSelected ;
    public long id;

    public StateListItem(String itemTitle,long id){
        super();
        this.itemTitle = itemTitle;
        this.isItemSelected = false;
        this.id = id;

    }
    @Override
    public String toString(){
        return itemTitle;
    }

}
