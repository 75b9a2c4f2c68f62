/*
 * Binds each PaymentCardsItem to a row and routes taps to BraintreeActivity. A null card id marks
 * the account entry: it shows only its brand text, and a tap sets Utils.defaultPaymentMethod to
 * Constants.Account and returns to the main screen. Other rows show the number, the expiry and
 * their default and expired flags. deleteCardIdx is the one piece of shared state. Remove sets it
 * to its row and rebinds every row, so that row shows Delete instead of Remove; while it is set,
 * any row tap only clears it.
 */
package com.galsalin.passengerapp.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.BraintreeActivity;

import java.util.List;

/**
 * Payment methods list of BraintreeActivity. Tapping a card makes it the default; its Remove button
 * puts that row in the delete state, whose Delete button deletes the card. The
 * "Account" entry (no card id) chooses account payment.
 */
public class BraintreeCardsAdapter extends RecyclerView.Adapter<BraintreeCardsAdapter.ViewHolder> {

    private BraintreeActivity activity;
    /**
     * Held by reference; the positions used by the listeners index into this list.
     */
    private List<PaymentCardsItem> cards;
    /**
     * Row showing the Delete button; -1 for none.
     */
    private int deleteCardIdx = -1;

    public BraintreeCardsAdapter(BraintreeActivity activity, List<PaymentCardsItem> cards) {
        this.activity = activity;
        this.cards = cards;
    }

    /**
     * Changing the index alone redraws nothing; the listeners below follow each change with
     * notifyDataSetChanged.
     */
    public void setDeleteCardIdx(int deleteCardIdx) {
        this.deleteCardIdx = deleteCardIdx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.braintree_card_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final PaymentCardsItem card = cards.get(position);
        // A null card id marks the account entry, so that row gets no number, expiry, flags or
        // Remove button.
        final boolean isAccount = card.getCardId() == null;
        boolean isDeleting = position == deleteCardIdx;

        holder.textView_cardBrand.setText(card.getCardBrand());
        // Each visibility is set for both outcomes because rows are recycled, and a holder may
        // still carry the previous row's state.
        holder.textView_cardNumber.setVisibility(isAccount ? View.GONE : View.VISIBLE);
        holder.textView_cardExpiry.setVisibility(isAccount ? View.GONE : View.VISIBLE);
        if (!isAccount) {
            // card_last4 is a format string resource, filled with the value of getCardNumberLast4.
            holder.textView_cardNumber.setText(activity.getString(R.string.card_last4, card.getCardNumberLast4()));
            holder.textView_cardExpiry.setText(card.getExpiry());
        }
        holder.textView_cardDefault.setVisibility(!isAccount && card.isDefault() ? View.VISIBLE : View.GONE);
        holder.textView_cardExpired.setVisibility(!isAccount && card.isExpired() ? View.VISIBLE : View.GONE);
        // Remove and Delete trade places on the deleting row, so a card row shows at most one of
        // them.
        holder.button_removeCard.setVisibility(!isAccount && !isDeleting ? View.VISIBLE : View.GONE);
        holder.button_deleteCard.setVisibility(isDeleting ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a row shows Delete, a tap only leaves the delete state.
                if (deleteCardIdx != -1) {
                    // Example: with deleteCardIdx 0 showing Delete on the first card, tapping the
                    // account row sets it back to -1 and redraws, without choosing the account.
                    setDeleteCardIdx(-1);
                    notifyDataSetChanged();
                } else if (isAccount) {
                    Utils.defaultPaymentMethod = Constants.Account;
                    activity.goBackToMainActivity(null);
                } else {
                    // The activity makes the card the default; the adapter itself keeps no record
                    // of which card is the default.
                    activity.makePaymentMethodDefault(card.getCardId());
                }
            }
        });
        holder.button_removeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time; notifyDataSetChanged rebinds every
                // row, so a row that showed Delete earlier goes back to Remove.
                setDeleteCardIdx(position);
                notifyDataSetChanged();
            }
        });
        holder.button_deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes at once, using the card id captured when this row was bound.
                activity.deletePaymentMethod(card.getCardId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row needs no further
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView_cardBrand;
        TextView textView_cardNumber;
        TextView textView_cardExpiry;
        TextView textView_cardDefault;
        TextView textView_cardExpired;
        Button button_removeCard;
        Button button_deleteCard;

        ViewHolder(View itemView) {
            super(itemView);
            textView_cardBrand = itemView.findViewById(R.id.textView_cardBrand);
            textView_cardNumber = itemView.findViewById(R.id.textView_cardNumber);
            textView_cardExpiry = itemView.findViewById(R.id.textView_cardExpiry);
            textView_cardDefault = itemView.findViewById(R.id.textView_cardDefault);
            textView_cardExpired = itemView.findViewById(R.id.textView_cardExpired);
            button_removeCard = itemView.findViewById(R.id.button_removeCard);
            button_deleteCard = itemView.findViewById(R.id.button_deleteCard);
        }
    }
}
