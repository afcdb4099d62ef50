package com.map.gmap;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Suggestions for an AutoCompleteTextView from Places autocomplete, places inside the bounds
 * first. Each row shows the place name over its address, with the typed text in bold. The query
 * runs on the filter's worker thread and waits up to 60 s for the answer; a failed query leaves
 * the list empty.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private static final String TAG = "PlaceAutocomplete";
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private ArrayList<AutocompletePrediction> mResultList = new ArrayList<AutocompletePrediction>();
    private PlacesClient mPlacesClient;
    private RectangularBounds mBounds;

    public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient, RectangularBounds bounds) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mPlacesClient = placesClient;
        mBounds = bounds;
    }

    /**
     * Applies from the next query on.
     */
    public void setBounds(RectangularBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(STYLE_BOLD));
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> found = new ArrayList<AutocompletePrediction>();
                if (constraint != null) {
                    found = getAutocomplete(constraint);
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<AutocompletePrediction>();
                    notifyDataSetInvalidated();
                }
            }

            /**
             * A picked suggestion fills the field with its full text.
             */
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(mBounds)
                .setQuery(constraint.toString())
                .build();
        Task<FindAutocompletePredictionsResponse> task = mPlacesClient.findAutocompletePredictions(request);
        try {
            // Tasks.await refuses the main thread, where a filter may also run; a finished task
            // needs no wait.
            if (!task.isComplete()) {
                Tasks.await(task, 60, TimeUnit.SECONDS);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.e(TAG, "Error getting autocomplete predictions: " + e.getMessage());
            return new ArrayList<AutocompletePrediction>();
        }
        if (!task.isSuccessful()) {
            return new ArrayList<AutocompletePrediction>();
        }
        Log.i(TAG, "Query completed. Received " + task.getResult().getAutocompletePredictions().size() + " predictions.");
        return new ArrayList<AutocompletePrediction>(task.getResult().getAutocompletePredictions());
    }
}
