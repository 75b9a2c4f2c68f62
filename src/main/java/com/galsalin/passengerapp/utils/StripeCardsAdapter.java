/*
 * Binds a list of PaymentCardsItem rows to a RecyclerView, showing each card's brand, last four
 * digits and padded expiry. The adapter holds the only selection state, a row index. A tap stores
 * that index, rebinds every row so the old highlight clears, and passes the tapped card's id to
 * the owning fragment.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.CardPaymentFragment;

import java.util.List;

/**
 * Card list of CardPaymentFragment: brand, last four digits and expiry; a tapped row is
 * highlighted and its card id handed to the fragment.
 */
public class StripeCardsAdapter extends RecyclerView.Adapter<StripeCardsAdapter.ViewHolder> {

    private Context context;
    private CardPaymentFragment fragment;
    private List<PaymentCardsItem> cards;
    /**
     * -1 means nothing is chosen, so every row starts transparent; the field holds a list
     * position, not a card id.
     */
    private int selectedIdx = -1;

    public StripeCardsAdapter(Context context, CardPaymentFragment fragment, List<PaymentCardsItem> cards) {
        this.context = context;
        this.fragment = fragment;
        this.cards = cards;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.stripe_card_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final PaymentCardsItem card = cards.get(position);
        holder.textView_cardBrand.setText(card.getCardBrand());
        // card_last4 is a format string resource filled with the card's four digits.
        holder.textView_cardNumber.setText(context.getString(R.string.card_last4, card.getCardNumberLast4()));
        holder.textView_cardExpiry.setText(card.getExpiry());
        // Rows are recycled, so each bind sets the background in both cases; setting only the grey
        // would leave reused views highlighted.
        holder.itemView.setBackgroundColor(position == selectedIdx ? Color.LTGRAY : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIdx = position;
                // notifyDataSetChanged rebinds every visible row, which is what repaints the
                // previously selected row transparent.
                notifyDataSetChanged();
                fragment.setSelectedCardId(card.getCardId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView_cardBrand;
        TextView textView_cardNumber;
        TextView textView_cardExpiry;

        ViewHolder(View itemView) {
            super(itemView);
            textView_cardBrand = itemView.findViewById(R.id.textView_cardBrand);
            textView_cardNumber = itemView.findViewById(R.id.textView_cardNumber);
            textView_cardExpiry = itemView.findViewById(R.id.textView_cardExpiry);
        }
    }
}
