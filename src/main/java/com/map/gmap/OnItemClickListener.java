/*
 * Callback that receives the single SearchResult the user picked, through onItemClick.
 */
package com.map.gmap;

public interface OnItemClickListener {
    void onItemClick(SearchResult item);
}
