package com.map.gmap;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists search results, one row each with the address over its position. Tapping a row hands
 * that result to the listener.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.Holder> {
    private final List<SearchResult> mItems;
    private final OnItemClickListener mListener;

    public SearchResultAdapter(List<SearchResult> items, OnItemClickListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final SearchResult item = mItems.get(position);
        holder.address.setText(item.Address);
        holder.position.setText(item.Lat + ", " + item.Lng);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView address;
        final TextView position;

        Holder(View row) {
            super(row);
            address = (TextView) row.findViewById(android.R.id.text1);
            position = (TextView) row.findViewById(android.R.id.text2);
        }
    }
}
