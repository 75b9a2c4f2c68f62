/*
 * Feeds a list of Android Address results to a RecyclerView: each row shows an address's lines
 * joined by spaces, and a tap passes the row position to the listener given in the constructor.
 * The listener receives only the index, so it must read the matching Address from the same list it
 * gave the adapter. The adapter keeps a reference to the caller's list rather than a copy, so the
 * item count and rows follow that list.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalin.passengerapp.R;

import java.util.Collections;
import java.util.List;

public class FindAddressAutocompleteAdapter extends RecyclerView.Adapter<AddressViewHolder> {

    LayoutInflater inflater;
    Context context;
    /**
     * The constructor overwrites this empty default, so the list passed there must not be null or
     * getItemCount will throw.
     */
    List<Address> addresses = Collections.emptyList();
    AddressListOnItemClickListener addressListOnItemClickListener;

    public FindAddressAutocompleteAdapter(Context context, List<Address> addresses, AddressListOnItemClickListener addressListOnItemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.addresses = addresses;
        this.addressListOnItemClickListener = addressListOnItemClickListener;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View view = inflater.inflate(R.layout.address_search_results_list_item, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, final int position) {

        Address addressResult = addresses.get(position);

        // Each line is followed by a space, e.g. two lines give "line0 line1 "; an address with no
        // lines has a max index of -1 and shows an empty string.
        String addressLines = "";

        // getMaxAddressLineIndex() is the index of the last line, so it is included
        for (int i = 0; i <= addressResult.getMaxAddressLineIndex(); i++) {
            addressLines += addressResult.getAddressLine(i) + " ";
        }

        holder.textView_address.setText(addressLines);

        // The click handler captures the bound position, which is why position is final; binding
        // the holder again replaces this listener with one for the new position.
        holder.linearLayout_addressesSearchResultsListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressListOnItemClickListener.AddressListOnItemClickListener(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public interface AddressListOnItemClickListener {
        void AddressListOnItemClickListener(int position);
    }

}
