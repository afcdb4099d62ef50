/*
 * Backs a list view whose rows can be marked selected, one at a time. Rows are added with a stable
 * id, and a map from id to position lets callers select a row by id. The adapter tracks the
 * selected position and keeps both that position and the map in step when rows are removed. Each
 * selection change repaints the rows through notifyDataSetChanged, so getView can colour the
 * selected row differently.
 */
package mkc.drivelinq.peripherals.config;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.Map;

public class SelectableListAdapter extends ArrayAdapter<StateListItem>{
    // Maps a stable item ID to its position in the list
    private HashMap mIdToPosition;
    /**
     * Position of the selected row, or -1 when none is selected.
     */
    int mCurrSelected = -1;

    public SelectableListAdapter(Context context, int textViewResourceId){
        super(context, textViewResourceId);
        init();
    }
    private void init() { mIdToPosition = new HashMap(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view shows the item's toString text, its title; only the background is changed
        // here.
        View view = super.getView(position, convertView, parent);
        StateListItem item = getItem(position);
        if (item.isItemSelected) {
            // Selected items get a blue background (0xAARRGGBB)
            if (view != null) {
                view.setBackgroundColor(0xff0000ff);
            }
        } else {
            if (view != null) {
                view.setBackgroundColor(0xff000000);
            }
        }

        return view;
    }

    public  void add(String title,long id){
        StateListItem item = new StateListItem (title,id);
        // getCount before super.add is the index the new row will get, e.g. 3 for a list of three
        // rows.
        mIdToPosition.put(id, getCount());
        super.add(item);
    }
    @Override
    public void remove(StateListItem item){
        // The position must be read before super.remove, since afterwards the item is no longer
        // found.
        int removed = getPosition(item);
        super.remove(item);
        mIdToPosition.remove(item.id);
        if (removed == -1)
            return;
        // The rows after the removed one move up by one, and so does the selection.
        for (Object entry : mIdToPosition.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if ((int) e.getValue() > removed)
                e.setValue((int) e.getValue() - 1);
        }
        if (mCurrSelected == removed)
            mCurrSelected = -1;
        else if (mCurrSelected > removed)
            mCurrSelected--;
    }


    /**
     * Clears the flag on the previous row before setting the new one, so at most one row is
     * flagged; -1 clears the selection. Returns the new selected id, or -1.
     */
    public long setSelectable(int position){
        if(mCurrSelected != -1)
            getItem(mCurrSelected).isItemSelected = false;
        if(position != -1){
            getItem(position).isItemSelected = true;
        }
        mCurrSelected = position;
        notifyDataSetChanged();

        return getSelectedId();
    }
    public long setSelectableId(long id){
        // Looks up the row position recorded for the id when it was added and selects that row.
        return setSelectable((int) mIdToPosition.get(id));
    }

    @Override
    public long getItemId(int position){
        Log.d("getItemId", position + " " + super.getItem(position).id + " " + super.getItem(position).itemTitle );
        return super.getItem(position).id;
    }

    /**
     * Returns -1 when nothing is selected, otherwise the stable id of the selected row.
     */
    public long getSelectedId(){
        if(mCurrSelected == -1){
            return -1;
        } else {
            return getItemId(mCurrSelected);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


}
