/*
 * Holds the address text view and the row layout of one address search result, both looked up once
 * when the row view is created so that an adapter can refill them on every bind.
 */
package com.galsalin.passengerapp.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalin.passengerapp.R;

/**
 * One row of the address search results (address_search_results_list_item).
 */
public class AddressViewHolder extends RecyclerView.ViewHolder {

    public TextView textView_address;
    public LinearLayout linearLayout_addressesSearchResultsListItem;

    public AddressViewHolder(View itemView) {
        super(itemView);
        textView_address = itemView.findViewById(R.id.textView_address);
        linearLayout_addressesSearchResultsListItem =
                itemView.findViewById(R.id.linearLayout_addressesSearchResultsListItem);
    }
}
