/*
 * Shows a full-screen dialog that lists the user's saved Stripe cards, lets the user add a card,
 * and hands the chosen card id to MainActivity. Creating the view requests the card list from
 * GetStripeCardsService. GetStripeCardsReceiver unwraps the reply, builds PaymentCardsItem objects
 * and shows them through a StripeCardsAdapter that is given this fragment. Adding a card validates
 * the CardForm, has Stripe turn the card into a token, and sends the token id to
 * AddStripeCardService; any reply from that service triggers a fresh list fetch. Both flows share
 * the dlg field, and each receiver dismisses whatever dialog it holds at that moment.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braintreepayments.cardform.view.CardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.MainActivity;
import com.galsalin.passengerapp.services.AddStripeCardService;
import com.galsalin.passengerapp.services.GetStripeCardsService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.PaymentCardsItem;
import com.galsalin.passengerapp.utils.StripeCardsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set by newInstance and static, so every instance of the fragment shares the last activity
     * passed in. The select button uses getActivity() instead.
     */
    static MainActivity mainActivity;

    RecyclerView recyclerView_cardList;
    LinearLayout linearLayout_addNewCard;

    CardForm cardForm_addCardForm;

    Button button_addNewCard;
    Button button_addCard;
    Button button_cancelAddCard;
    Button button_selectCard;

    private StripeCardsAdapter adapter;

    /**
     * The next four fields are copied from the form after it validates and are read by addCard to
     * build the Stripe Card.
     */
    String cardNumber;
    String month;
    String year;
    String cvv;
    /**
     * The selected card, written through setSelectedCardId. The select button refuses to continue
     * while this is null or empty.
     */
    String cardId;

    /**
     * Shared by getStripeCards and addCard, and each new request replaces it. Both receivers check
     * it for null before dismissing it.
     */
    ProgressDialog dlg;
    GetStripeCardsReceiver getStripeCardsReceiver;
    AddStripeCardReceiver addStripeCardReceiver;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public CardPaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CardPaymentFragment.
     */
    public static CardPaymentFragment newInstance(MainActivity param) {
        // The argument bundle stays empty, and the activity reference is kept only in the static
        // field.
        CardPaymentFragment fragment = new CardPaymentFragment();
        Bundle args = new Bundle();
        mainActivity = param;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a light full-screen theme without an action bar, which makes the DialogFragment
        // cover the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_payment, container, false);

        getStripeCardsReceiver = new GetStripeCardsReceiver(new Handler());
        addStripeCardReceiver = new AddStripeCardReceiver(new Handler());

        linearLayout_addNewCard = view.findViewById(R.id.linearLayout_addNewCard);
        cardForm_addCardForm = view.findViewById(R.id.cardForm_addCardForm);
        button_addNewCard = view.findViewById(R.id.button_addNewCard);
        button_addCard = view.findViewById(R.id.button_addCard);
        button_cancelAddCard = view.findViewById(R.id.button_cancelAddCard);
        button_selectCard = view.findViewById(R.id.button_selectCard);

        recyclerView_cardList = view.findViewById(R.id.recyclerView_cardList);
        // Requires a number, an expiry and a CVV for isValid to pass. setup needs an
        // AppCompatActivity, so hosting the fragment in any other activity type fails with a
        // ClassCastException at this cast.
        cardForm_addCardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .setup((AppCompatActivity) getActivity());

        // add new card onclick listener;
        button_addNewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_addNewCard.setVisibility(View.GONE);
                linearLayout_addNewCard.setVisibility(View.VISIBLE);
            }
        });

        // cancel adding new card.
        button_cancelAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayout_addNewCard.setVisibility(View.GONE);
                button_addNewCard.setVisibility(View.VISIBLE);
                cardForm_addCardForm.closeSoftKeyboard();
            }
        });

        // add card.
        button_addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardForm_addCardForm.closeSoftKeyboard();

                // The form closes right after addCard starts, without waiting for Stripe or the
                // server. Progress and errors then come only from the dialog and the toasts.
                if (cardForm_addCardForm.isValid()) {
                    cardNumber = cardForm_addCardForm.getCardNumber();
                    month = cardForm_addCardForm.getExpirationMonth();
                    year = cardForm_addCardForm.getExpirationYear();
                    cvv = cardForm_addCardForm.getCvv();

                    addCard(v);

                    linearLayout_addNewCard.setVisibility(View.GONE);
                    button_addNewCard.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Please, insert correct card details...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // select card.
        button_selectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Catches both a selection that was never made and an empty id that was set.
                if (cardId == null || cardId.equals("")) {
                    Toast.makeText(getActivity(), "Please, select a payment method...", Toast.LENGTH_SHORT).show();
                } else {
                    // The activity the fragment is attached to now, which a recreation replaces
                    ((MainActivity) getActivity()).postStripeCardIdToServer(cardId);
                    // Dismisses the dialog right after handing the id over. Any result of the post
                    // is left to MainActivity.
                    dismiss();
                }
            }
        });

        // get stripe cards.
        getStripeCards();

        return view;
    }

    /**
     * Expiry strings are parsed with Integer.valueOf, so "07" becomes 7. isValid has already gated
     * the input. The publishable key comes from string resources.
     */
    public void addCard(View view) {
        dlg = new ProgressDialog(getActivity());
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Adding a new card...");
        dlg.show();

        String key = getString(R.string.stripe_publishable_key_live);

        Card card = new Card(cardNumber, Integer.valueOf(month), Integer.valueOf(year), cvv);

        // The callback runs later. On success the token id, not the card details, goes to
        // AddStripeCardService, and the dialog stays open until AddStripeCardReceiver dismisses
        // it.
        new Stripe().createToken(card, key, new TokenCallback() {
            public void onSuccess(Token token) {
                // Send token to your server
                Intent intent = new Intent(CardPaymentFragment.this.getActivity(), AddStripeCardService.class);
                intent.putExtra(Constants.RECEIVER, addStripeCardReceiver);
                intent.putExtra("token", token.getId());

                getActivity().startService(intent);
            }

            // On error the progress dialog shown above is closed and the error shown.
            public void onError(Exception error) {
                // Closes the "Adding a new card" dialog, because no service call was made that
                // would close it.
                dlg.dismiss();
                Log.d("Stripe", error.getLocalizedMessage());
                Toast.makeText(getActivity().getApplicationContext(), "Error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void getStripeCards() {
        dlg = new ProgressDialog(getActivity());
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Retrieving your cards...");
        dlg.show();

        // The request carries only the receiver and no client id, so whatever user it targets is
        // decided outside this fragment.
        Intent intent = new Intent(getActivity(), GetStripeCardsService.class);
        intent.putExtra(Constants.RECEIVER, getStripeCardsReceiver);

        getActivity().startService(intent);

    }

    /**
     * Ignores the result code and data. Success and failure both close the dialog and reload the
     * list, and the reload opens a "Retrieving" dialog of its own.
     */
    class AddStripeCardReceiver extends ResultReceiver {

        public AddStripeCardReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null) {
                dlg.dismiss();
            }

            getStripeCards();
        }
    }

    /**
     * Uses the same unwrapping as the other replies: strip the first and last quote, then remove
     * every backslash. It expects Payload.CardArray to hold objects with "id", "brand", "last4",
     * "exp_month" and "exp_year". A missing key raises JSONException, which falls to the catch
     * block.
     */
    class GetStripeCardsReceiver extends ResultReceiver {

        public GetStripeCardsReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null) {
                dlg.dismiss();
            }

            try {
                String result = resultData.getString("result");

                StringBuilder stringBuilder;

                // An empty result only closes the dialog and leaves the current list in place.
                if (!result.equals("")) {

                    String data = result.replaceFirst("\"", "");
                    int lastQuoteIndex = data.lastIndexOf("\"");

                    // To replace at a specific position
                    stringBuilder = new StringBuilder(data);
                    if (lastQuoteIndex >= 0) stringBuilder.replace(lastQuoteIndex, lastQuoteIndex + 1, "");

                    data = stringBuilder.toString();

                    data = data.replace("\\", "");

                    JSONObject jData = new JSONObject(data);
                    JSONObject payload = jData.getJSONObject("Payload");

                    List<PaymentCardsItem> lstCards = new ArrayList<>();

                    JSONArray cardArray = payload.getJSONArray("CardArray");

                    if (!cardArray.equals("null") && cardArray.length() != 0) {
                        for (int i = 0; i < cardArray.length(); i++) {
                            PaymentCardsItem card = new PaymentCardsItem();
                            card.setCardId(cardArray.getJSONObject(i).getString("id"));
                            card.setCardBrand(cardArray.getJSONObject(i).getString("brand"));
                            card.setCardNumberLast4(cardArray.getJSONObject(i).getString("last4"));
                            card.setMonth(cardArray.getJSONObject(i).getString("exp_month"));
                            card.setYear(cardArray.getJSONObject(i).getString("exp_year"));

                            lstCards.add(card);
                        }

                        // A new adapter and layout manager are built on every non-empty fetch, so
                        // the list after an add comes entirely from the new reply.
                        adapter = new StripeCardsAdapter(getActivity(), CardPaymentFragment.this, lstCards);
                        // Attach the adapter to the recyclerview to populate items
                        recyclerView_cardList.setAdapter(adapter);
                        // Set layout manager to position the items
                        recyclerView_cardList.setLayoutManager(new LinearLayoutManager(getActivity()));
                    } else {
                        // An empty array does not replace the adapter, so any list shown earlier
                        // stays on screen.
                        Toast.makeText(getActivity(), "No cards available yet.", Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), "Could not read your cards.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This is the setter whose value the select button reads. The adapter receives this fragment
     * when it is created.
     */
    public void setSelectedCardId(String cardId) {
        this.cardId = cardId;
    }
}
