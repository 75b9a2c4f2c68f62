/*
 * Shows every entry of CountryListContent.ITEMS as a row with flag, name and dialling code, and
 * passes the tapped entry to the listener given to newInstance. The listener is kept only in a
 * field, so it must be supplied through newInstance before the dialog is shown. Rows come from an
 * ArrayAdapter whose getView fills the three views itself. The click handler looks the entry up in
 * the same ITEMS list, so row positions and list indices always match.
 */
package com.galsalin.passengerapp.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.CountryListContent;

/**
 * Dialog that lists CountryListContent.ITEMS (flag, name and dialling code) and hands the tapped
 * country to the listener, which dismisses the dialog. The list has one column, the only count
 * its caller asks for.
 */
public class CountryListFragment extends DialogFragment {

    /**
     * Receives the chosen country; it stays null when the fragment is built with the empty
     * constructor, and taps are then ignored.
     */
    private OnListFragmentInteractionListener mListener;

    public CountryListFragment() {
        // Required empty public constructor
    }

    public static CountryListFragment newInstance(int columnCount, OnListFragmentInteractionListener listener) {
        CountryListFragment fragment = new CountryListFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_list, container, false);

        ListView listView_countryList = view.findViewById(R.id.listView_countryList);
        // The item layout is given to ArrayAdapter, but getView below is overridden, so
        // ArrayAdapter's default single-TextView binding is never used and the row can hold an
        // ImageView and two TextViews.
        listView_countryList.setAdapter(new ArrayAdapter<CountryListContent.CountryListItem>(getActivity(),
                R.layout.fragment_country_list_item, CountryListContent.ITEMS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is; all three views are overwritten below, so
                // nothing from the previous country can remain.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.fragment_country_list_item, parent, false);
                // item.countryFlag is a drawable resource id, since it is passed to
                // setImageResource.
                CountryListContent.CountryListItem item = getItem(position);
                ((ImageView) row.findViewById(R.id.imageView_countryListFlag)).setImageResource(item.countryFlag);
                ((TextView) row.findViewById(R.id.textView_countryListName)).setText(item.countryName);
                ((TextView) row.findViewById(R.id.textView_countryListCode)).setText(item.countryCode);
                return row;
            }
        });
        listView_countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without this check, a dialog created by the empty constructor would throw a
                // NullPointerException on the first tap.
                if (mListener != null) {
                    mListener.onListFragmentInteraction(CountryListContent.ITEMS.get(position));
                }
            }
        });
        return view;
    }

    /**
     * Implemented by the activity that shows this dialog, to receive the chosen country.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CountryListContent.CountryListItem item);
    }
}
