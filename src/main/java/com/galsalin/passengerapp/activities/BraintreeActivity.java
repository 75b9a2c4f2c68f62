/*
 * Shows the passenger's saved payment cards and lets them add a card, make one the default or
 * delete one, with every request sent to a background service picked by comparing
 * FlavourConstants.paymentMethod with Constants.Braintree. Each service gets one of nine
 * ResultReceiver inner classes, and all but the token receiver parse the reply's "Payload" JSON
 * and pass the card array to updatePaymentMethodsList, which rebuilds the RecyclerView. The dlg
 * field is one shared progress dialog: each request replaces it with a new one, and the receiver
 * for that request dismisses whichever instance is current. Adding a card first turns it into a
 * single-use value on the device (a Braintree nonce through mBraintreeFragment, or a Stripe token)
 * before any server call. After an add or make-default, goBackToMainActivity records the default
 * card in Utils and, unless the screen was opened from the navigation menu, finishes with
 * RESULT_OK.
 */
package com.galsalin.passengerapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.cardform.view.CardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.AddBraintreePaymentMethodService;
import com.galsalin.passengerapp.services.AddStripeCardService;
import com.galsalin.passengerapp.services.DeleteBraintreePaymentMethodService;
import com.galsalin.passengerapp.services.DeleteStripeCardService;
import com.galsalin.passengerapp.services.GetBraintreeCustomerService;
import com.galsalin.passengerapp.services.GetBraintreeTokenService;
import com.galsalin.passengerapp.services.GetStripeCardsService;
import com.galsalin.passengerapp.services.MakeBraintreePaymentMethodDefaultService;
import com.galsalin.passengerapp.services.MakeStripeCardDefaultService;
import com.galsalin.passengerapp.utils.BraintreeCardsAdapter;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.FlavourConstants;
import com.galsalin.passengerapp.utils.PaymentCardsItem;
import com.galsalin.passengerapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is registered as the Braintree nonce listener once mBraintreeFragment exists, so
 * the result of Card.tokenize comes back through onPaymentMethodNonceCreated below.
 */
public class BraintreeActivity extends AppCompatActivity implements PaymentMethodNonceCreatedListener {

    /**
     * Read from the launching intent in onCreate. When true, goBackToMainActivity only updates
     * Utils and leaves the screen open instead of returning RESULT_OK and finishing.
     */
    public boolean isActivityOpenedFromNavigationMenu = false;

    /**
     * One receiver per kind of service call. Each is built in onCreate with a Handler made on the
     * main thread, so its onReceiveResult runs on the UI thread and may touch views and dlg
     * directly.
     */
    GetBraintreeTokenResultReceiver getBraintreeTokenResultReceiver;
    GetBraintreeCustomerResultReceiver getBraintreeCustomerResultReceiver;
    AddBraintreePaymentMethodResultReceiver addBraintreePaymentMethodResultReceiver;
    MakeBraintreePaymentMethodDefaultResultReceiver makeBraintreePaymentMethodDefaultResultReceiver;
    DeleteBraintreePaymentMethodResultReceiver deleteBraintreePaymentMethodResultReceiver;
    GetStripeCardsResultReceiver getStripeCardsResultReceiver;
    AddStripeCardResultReceiver addStripeCardResultReceiver;
    MakeStripeCardDefaultResultReceiver makeStripeCardDefaultResultReceiver;
    DeleteStripeCardResultReceiver deleteStripeCardResultReceiver;

    /**
     * Stays null until GetBraintreeTokenResultReceiver builds it from the client token. The
     * Braintree branch of addCard passes it to Card.tokenize, and onDestroy unregisters from it.
     */
    BraintreeFragment mBraintreeFragment;
    /**
     * These four hold the card details copied from the form by the add button handler. addCard
     * reads them here because it empties the form before tokenizing.
     */
    String cardNumber;
    String month;
    String year;
    String cvv;

    Button button_addCard;
    Button button_addNewCard;
    Button button_cancelAddCard;
    Button button_selectCard;
    LinearLayout linearLayout_general;
    LinearLayout linearLayout_addNewCard;
    CardForm cardForm_addCardForm;
    RecyclerView recyclerView_cardList;
    Toolbar toolbar;
    /**
     * Shared by every request. onCreate, addCard, makePaymentMethodDefault and deletePaymentMethod
     * each replace it with a fresh dialog, and the receiver for that request or onDestroy
     * dismisses the instance that is current at that moment.
     */
    ProgressDialog dlg;
    /**
     * Replaced on every updatePaymentMethodsList call; null until the first card list has been
     * received.
     */
    private BraintreeCardsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_braintree);
        // getBoolean falls back to false when the extra is absent, which means the screen finishes
        // after a successful add or make-default.
        isActivityOpenedFromNavigationMenu = getIntent().getExtras().
                getBoolean("isActivityOpenedFromNavigationMenu",false);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Each Handler is created here on the main thread, and the service replies are posted back
        // to that thread.
        getBraintreeTokenResultReceiver = new GetBraintreeTokenResultReceiver(new Handler());
        getBraintreeCustomerResultReceiver = new GetBraintreeCustomerResultReceiver(new Handler());
        addBraintreePaymentMethodResultReceiver = new AddBraintreePaymentMethodResultReceiver(new Handler());
        makeBraintreePaymentMethodDefaultResultReceiver = new MakeBraintreePaymentMethodDefaultResultReceiver(new Handler());
        deleteBraintreePaymentMethodResultReceiver = new DeleteBraintreePaymentMethodResultReceiver(new Handler());
        getStripeCardsResultReceiver = new GetStripeCardsResultReceiver(new Handler());
        addStripeCardResultReceiver = new AddStripeCardResultReceiver(new Handler());
        makeStripeCardDefaultResultReceiver = new MakeStripeCardDefaultResultReceiver(new Handler());
        deleteStripeCardResultReceiver = new DeleteStripeCardResultReceiver(new Handler());

        linearLayout_addNewCard = findViewById(R.id.linearLayout_addNewCard);
        cardForm_addCardForm = findViewById(R.id.cardForm_addCardForm);
        // All three fields are marked required, so the isValid check in the add button handler
        // fails unless the number, expiry and CVV all pass the form's own checks.
        cardForm_addCardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .actionLabel("Select")
                .setup(BraintreeActivity.this);

        button_addNewCard = findViewById(R.id.button_addNewCard);
        button_addCard = findViewById(R.id.button_addCard);
        button_cancelAddCard = findViewById(R.id.button_cancelAddCard);
        button_selectCard = findViewById(R.id.button_selectCard);
        recyclerView_cardList = findViewById(R.id.recyclerView_cardList);
        linearLayout_general = findViewById(R.id.linearLayout_general);

        // Tapping the list passes -1 to the adapter's setDeleteCardIdx and redraws every row.
        // Before the first list arrives the adapter is null and the tap does nothing.
        recyclerView_cardList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter!=null){
                    adapter.setDeleteCardIdx(-1);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Swaps the add button for the entry form; the cancel and add buttons below swap them
        // back.
        button_addNewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                button_addNewCard.setVisibility(View.GONE);
                linearLayout_addNewCard.setVisibility(View.VISIBLE);
            }
        });

        button_cancelAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling hides the form and empties all three fields so a half-typed card does
                // not reappear the next time the form opens.
                linearLayout_addNewCard.setVisibility(View.GONE);
                button_addNewCard.setVisibility(View.VISIBLE);
                cardForm_addCardForm.closeSoftKeyboard();
                cardForm_addCardForm.getCardEditText().setText("");
                cardForm_addCardForm.getExpirationDateEditText().setText("");
                cardForm_addCardForm.getCvvEditText().setText("");
            }
        });

        button_addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardForm_addCardForm.closeSoftKeyboard();
                if (cardForm_addCardForm.isValid()) {
                    // The values are copied into fields before addCard runs because addCard clears
                    // the form, and the Stripe branch reads month and year from these fields as
                    // numbers.
                    cardNumber = cardForm_addCardForm.getCardNumber();
                    month = cardForm_addCardForm.getExpirationMonth();
                    year = cardForm_addCardForm.getExpirationYear();
                    cvv = cardForm_addCardForm.getCvv();
                    linearLayout_addNewCard.setVisibility(View.GONE);
                    button_addNewCard.setVisibility(View.VISIBLE);
                    addCard();
                } else {
                    Toast.makeText(BraintreeActivity.this,
                            "Please, insert correct card details...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The payment gateway is fixed to Stripe, so the Braintree branches never run.
        if(FlavourConstants.paymentMethod.equals(Constants.Braintree)){
            // The client token is requested first. Its receiver creates mBraintreeFragment, which
            // the Braintree branch of addCard needs before it can tokenize a card.
            Intent intent = new Intent(BraintreeActivity.this, GetBraintreeTokenService.class);
            intent.putExtra(Constants.RECEIVER, getBraintreeTokenResultReceiver);
            startService(intent);
        }

        // The dialog is opened after the token request so that it covers the card list load. The
        // token receiver does not close it; the customer or cards receiver does.
        dlg = new ProgressDialog(BraintreeActivity.this);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Getting available payment methods...");
        dlg.show();

        // Exactly one list service runs per launch, chosen by the same gateway check. Its receiver
        // fills the RecyclerView with goBack false, so the first load never closes the screen.
        if(FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
            Intent intent = new Intent(BraintreeActivity.this, GetBraintreeCustomerService.class);
            intent.putExtra(Constants.RECEIVER, getBraintreeCustomerResultReceiver);
            startService(intent);
        } else {
            Intent intent = new Intent(BraintreeActivity.this, GetStripeCardsService.class);
            intent.putExtra(Constants.RECEIVER, getStripeCardsResultReceiver);
            startService(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Called by the Braintree fragment after Card.tokenize succeeds. Only the nonce string
        // goes to AddBraintreePaymentMethodService, and the dialog opened in addCard stays up
        // until AddBraintreePaymentMethodResultReceiver dismisses it.
        String nonce = paymentMethodNonce.getNonce();
        Intent intent = new Intent(BraintreeActivity.this, AddBraintreePaymentMethodService.class);
        intent.putExtra(Constants.RECEIVER, addBraintreePaymentMethodResultReceiver);
        intent.putExtra("nonce", nonce);
        startService(intent);
    }

    /**
     * Precondition: cardNumber, month, year and cvv already hold values that passed the form
     * check. The dialog opened here is closed by the add receiver on a server reply, or by the
     * Stripe onError callback when tokenizing fails.
     */
    public void addCard() {
        dlg = new ProgressDialog(BraintreeActivity.this);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Adding a new card...");
        dlg.show();

        // Clearing the form at this point loses nothing, because the card details were already
        // copied into the fields.
        cardForm_addCardForm.getCardEditText().setText("");
        cardForm_addCardForm.getExpirationDateEditText().setText("");
        cardForm_addCardForm.getCvvEditText().setText("");

        if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
            CardBuilder cardBuilder = new CardBuilder()
                    .cardNumber(cardNumber)
                    .expirationMonth(month)
                    .expirationYear(year)
                    .cvv(cvv);
            // Tokenizing is asynchronous, and the nonce arrives through
            // onPaymentMethodNonceCreated on this activity. This relies on mBraintreeFragment
            // having been created by the token receiver.
            Card.tokenize(mBraintreeFragment, cardBuilder);
        } else {
            String stripePublishableKey = getString(R.string.stripe_publishable_key_live);
            // The month and year strings from the form are parsed to int, for example "07" becomes
            // 7.
            com.stripe.android.model.Card card = new com.stripe.android.model.Card(cardNumber,
                    Integer.valueOf(month), Integer.valueOf(year), cvv);
            Stripe stripe = new Stripe();
            // Stripe turns the card into a token on the device. The intent to AddStripeCardService
            // carries only the token id under the "token" key, not the card fields.
            stripe.createToken(card, stripePublishableKey,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        Intent intent = new Intent(BraintreeActivity.this, AddStripeCardService.class);
                        intent.putExtra(Constants.RECEIVER, addStripeCardResultReceiver);
                        intent.putExtra("token", token.getId());
                        startService(intent);
                    }
                    public void onError(Exception error) {
                        // No service is started on this path, so no receiver would ever close the
                        // dialog. It is dismissed here before the error is shown.
                        Log.d("Stripe", error.getLocalizedMessage());
                        if(dlg != null)
                            dlg.dismiss();
                        Toast.makeText(BraintreeActivity.this, "Error: " + error.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops the Braintree fragment from calling back into a destroyed
        // activity. Dismissing dlg keeps an open dialog from outliving its window.
        super.onDestroy();
        if(mBraintreeFragment != null)
            mBraintreeFragment.removeListener(BraintreeActivity.this);
        if(dlg != null)
            dlg.dismiss();
    }

    /**
     * Opens its own dialog and sends the card id under "token" to the gateway's make-default
     * service. The receiver rebuilds the list and, with goBack true, may finish the screen.
     */
    public void makePaymentMethodDefault(String token) {
        dlg = new ProgressDialog(BraintreeActivity.this);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Updating the payment method...");
        dlg.show();

        if(FlavourConstants.paymentMethod.equals(Constants.Braintree)){
            Intent intent = new Intent(BraintreeActivity.this, MakeBraintreePaymentMethodDefaultService.class);
            intent.putExtra(Constants.RECEIVER, makeBraintreePaymentMethodDefaultResultReceiver);
            intent.putExtra("token", token);
            startService(intent);
        } else {
            Intent intent = new Intent(BraintreeActivity.this, MakeStripeCardDefaultService.class);
            intent.putExtra(Constants.RECEIVER, makeStripeCardDefaultResultReceiver);
            intent.putExtra("token", token);
            startService(intent);
        }
    }

    /**
     * Follows the same flow as makePaymentMethodDefault, but its receivers rebuild the list with
     * goBack false, so the user stays on this screen after a delete.
     */
    public void deletePaymentMethod(String token) {
        dlg = new ProgressDialog(BraintreeActivity.this);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Deleting the payment method...");
        dlg.show();

        if(FlavourConstants.paymentMethod.equals(Constants.Braintree)){
            Intent intent = new Intent(BraintreeActivity.this, DeleteBraintreePaymentMethodService.class);
            intent.putExtra(Constants.RECEIVER, deleteBraintreePaymentMethodResultReceiver);
            intent.putExtra("token", token);
            startService(intent);
        } else {
            Intent intent = new Intent(BraintreeActivity.this, DeleteStripeCardService.class);
            intent.putExtra(Constants.RECEIVER, deleteStripeCardResultReceiver);
            intent.putExtra("token", token);
            startService(intent);
        }
    }

    /**
     * Turns the service's quoted client-token reply into mBraintreeFragment. Unlike the other
     * receivers it never dismisses dlg and keeps any backslashes in the reply.
     */
    class GetBraintreeTokenResultReceiver extends ResultReceiver {

        public GetBraintreeTokenResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");
            // A null or empty reply is ignored, which leaves mBraintreeFragment null.
            if(result!=null && !result.equals("")) {
                // Worked example: "\"abc\"" becomes "abc\"" here and "abc" after the next step.
                result = result.replaceFirst("\"", "");
                // The closing quote is removed by position because String has no replace-last
                // method. The index check skips this step when no quote is left.
                int lastIndex = result.lastIndexOf("\"");
                if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex+1,"").
                        toString();
                try {
                    // newInstance throws InvalidArgumentException for a token it cannot use. In
                    // that case the user sees the message and mBraintreeFragment stays null.
                    mBraintreeFragment = BraintreeFragment.newInstance(BraintreeActivity.this, result);
                    mBraintreeFragment.addListener(BraintreeActivity.this);
                } catch (InvalidArgumentException e) {
                    Toast.makeText(BraintreeActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class GetBraintreeCustomerResultReceiver extends ResultReceiver {

        public GetBraintreeCustomerResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The load dialog opened in onCreate is closed first, whatever the reply contains.
            if(dlg != null)
                dlg.dismiss();
            String result = resultData.getString("result");
            if(!result.equals("")) {
                JSONArray paymentMethods;

                try {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex+1,"").
                            toString();
                    // Every backslash is removed, including any inside values. For example, the
                    // reply text "{\"a\":1}" with its outer quotes loses both quotes in the two
                    // steps above and becomes {\"a\":1}, then becomes {"a":1} here, which
                    // JSONObject can parse.
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    paymentMethods = resultJSON.getJSONObject("Customer").getJSONArray("PaymentMethods");
                } catch (JSONException e) {
                    // A parse failure or a missing Payload, Customer or PaymentMethods key gives
                    // an empty list instead of an error message.
                    paymentMethods = new JSONArray();
                }
                // goBack is false, so the initial load only fills the list.
                updatePaymentMethodsList(paymentMethods, false);
            }
        }
    }

    class AddBraintreePaymentMethodResultReceiver extends ResultReceiver {

        public AddBraintreePaymentMethodResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            try {
                String result = resultData.getString("result");
                if(!result.equals("")) {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex + 1, "").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // getBoolean throws JSONException when the flag is absent. That path, like any
                    // parse failure, only prints the stack trace and leaves the list and the
                    // dialog-free screen as they were.
                    if (resultJSON.getBoolean("isPaymentMethodAdded")) {
                        JSONObject getCustomerObj = resultJSON.getJSONObject("Customer");
                        if (getCustomerObj != null) {
                            JSONArray paymentMethods = getCustomerObj.getJSONArray("PaymentMethods");
                            if (paymentMethods != null && paymentMethods.length() != 0)
                                Utils.defaultPaymentMethod = Constants.Stripe;
                            else
                                paymentMethods = new JSONArray();
                            // goBack is true, so after a successful add the card flagged IsDefault
                            // is stored and the screen may close.
                            updatePaymentMethodsList(paymentMethods, true);
                        }
                    } else{
                        // When the server refuses, its Message text is shown and the list is not
                        // rebuilt.
                        Toast.makeText(BraintreeActivity.this, resultJSON.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class MakeBraintreePaymentMethodDefaultResultReceiver extends ResultReceiver {

        public MakeBraintreePaymentMethodDefaultResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            try {
                String result = resultData.getString("result");
                if(!result.equals("")) {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex + 1, "").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // Only a true isPaymentMethodMadeDefault refreshes the list. The returned
                    // array must contain an entry with IsDefault true for goBackToMainActivity to
                    // store a default card.
                    if (resultJSON.getBoolean("isPaymentMethodMadeDefault")) {
                        JSONObject getCustomerObj = resultJSON.getJSONObject("Customer");
                        if (getCustomerObj != null) {
                            JSONArray paymentMethods = getCustomerObj.getJSONArray("PaymentMethods");
                            if (paymentMethods != null && paymentMethods.length() != 0)
                                ;
                            else
                                paymentMethods = new JSONArray();
                            updatePaymentMethodsList(paymentMethods, true);
                        }
                    } else{
                        // A refusal shows the server's Message and leaves the list and screen
                        // unchanged.
                        Toast.makeText(BraintreeActivity.this, resultJSON.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class DeleteBraintreePaymentMethodResultReceiver extends ResultReceiver {

        public DeleteBraintreePaymentMethodResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            try {
                String result = resultData.getString("result");
                if(!result.equals("")) {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex + 1, "").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // Only a confirmed delete rebuilds the list from the Customer object returned
                    // with the reply.
                    if (resultJSON.getBoolean("isPaymentMethodDeleted")) {
                        JSONObject getCustomerObj = resultJSON.getJSONObject("Customer");
                        if (getCustomerObj != null) {
                            JSONArray paymentMethods = getCustomerObj.getJSONArray("PaymentMethods");
                            if (paymentMethods != null && paymentMethods.length() != 0)
                                ;
                            else
                                paymentMethods = new JSONArray();
                            // goBack is false, so the user stays on the list after a delete, even
                            // when it is left empty.
                            updatePaymentMethodsList(paymentMethods, false);
                        }
                    } else{
                        Toast.makeText(BraintreeActivity.this, resultJSON.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the Stripe card load started in onCreate, using the same quote and backslash
     * stripping as the Braintree receivers.
     */
    class GetStripeCardsResultReceiver extends ResultReceiver {

        public GetStripeCardsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            String result = resultData.getString("result");
            if(!result.equals("")) {
                JSONArray paymentMethods;

                try {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex+1,"").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // Stripe replies carry the cards directly under Payload as CardArray, with no
                    // Customer wrapper. A missing key or bad JSON gives an empty list.
                    paymentMethods = resultJSON.getJSONArray("CardArray");
                } catch (JSONException e) {
                    paymentMethods = new JSONArray();
                }
                // As with the Braintree load, goBack is false, so the screen stays open.
                updatePaymentMethodsList(paymentMethods, false);
            }
        }
    }

    class AddStripeCardResultReceiver extends ResultReceiver {

        public AddStripeCardResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            String result = resultData.getString("result");
            if(!result.equals("")) {
                JSONArray paymentMethods;
                try {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex+1,"").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // If the flag is missing or the JSON is malformed, the catch below tells the
                    // user and leaves the list and the screen as they were.
                    if (resultJSON.getBoolean("isPaymentMethodAdded")) {
                        // Here too the card array sits directly in Payload rather than inside a
                        // Customer object.
                        paymentMethods = resultJSON.getJSONArray("CardArray");
                        if (paymentMethods != null && paymentMethods.length() != 0)
                            Utils.defaultPaymentMethod = Constants.Stripe;
                        else
                            paymentMethods = new JSONArray();
                        // With goBack true, goBackToMainActivity stores the card flagged IsDefault
                        // in Utils.defaultPaymentCard and finishes unless the screen was opened
                        // from the menu.
                        updatePaymentMethodsList(paymentMethods, true);
                    } else{
                        // A refused add shows the server's Message and keeps the current list. The
                        // user can open the form again to retry.
                        Toast.makeText(BraintreeActivity.this, resultJSON.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BraintreeActivity.this, "Could not read the server's reply.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class MakeStripeCardDefaultResultReceiver extends ResultReceiver {
        public MakeStripeCardDefaultResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            String result = resultData.getString("result");
            if(!result.equals("")) {
                JSONArray paymentMethods;
                try {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex+1,"").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // The list is refreshed only when the server confirms the new default. The
                    // reply's CardArray then carries the updated IsDefault flags that
                    // goBackToMainActivity reads.
                    if (resultJSON.getBoolean("isPaymentMethodMadeDefault")) {
                        paymentMethods = resultJSON.getJSONArray("CardArray");
                        if (paymentMethods != null && paymentMethods.length() != 0)
                            ;
                        else
                            paymentMethods = new JSONArray();
                        updatePaymentMethodsList(paymentMethods, true);
                    } else{
                        Toast.makeText(BraintreeActivity.this, resultJSON.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure while reading the reply, including a missing flag, ends here
                    // without touching the list.
                    Toast.makeText(BraintreeActivity.this, "Could not read the server's reply.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class DeleteStripeCardResultReceiver extends ResultReceiver {

        public DeleteStripeCardResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if(dlg != null)
                dlg.dismiss();
            String result = resultData.getString("result");
            if(!result.equals("")) {
                JSONArray paymentMethods;
                try {
                    result = result.replaceFirst("\"", "");
                    int lastIndex = result.lastIndexOf("\"");
                    if (lastIndex >= 0) result = new StringBuilder(result).replace(lastIndex, lastIndex+1,"").
                            toString();
                    result = result.replace("\\", "");

                    JSONObject resultJSON = new JSONObject(result);
                    resultJSON = resultJSON.getJSONObject("Payload");
                    // Only a confirmed delete replaces the list. Otherwise the server's Message is
                    // shown below.
                    if (resultJSON.getBoolean("isPaymentMethodDeleted")) {
                        paymentMethods = resultJSON.getJSONArray("CardArray");
                        if (paymentMethods != null && paymentMethods.length() != 0)
                            ;
                        else
                            paymentMethods = new JSONArray();
                        // goBack is false, so deleting a card never closes the screen or changes
                        // Utils.
                        updatePaymentMethodsList(paymentMethods, false);
                    } else{
                        Toast.makeText(BraintreeActivity.this, resultJSON.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // On any error the list stays as it was and the user stays on this screen.
                    Toast.makeText(BraintreeActivity.this, "Could not read the server's reply.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds one PaymentCardsItem per array entry using the active gateway's key names, appends an
     * Account entry for account users, and installs a fresh adapter. When goBack is true it then
     * hands the default card, or null, to goBackToMainActivity.
     */
    private void updatePaymentMethodsList(JSONArray paymentMethods, boolean goBack) {
        List<PaymentCardsItem> cardList = new ArrayList<>();
        PaymentCardsItem defaultCard = null;
        for(int i = 0; i < paymentMethods.length(); i++) {
            // An entry missing any required key throws before cardList.add, so that entry is
            // skipped while the rest still load.
            try {
                PaymentCardsItem card = new PaymentCardsItem();

                if(FlavourConstants.paymentMethod.equals(Constants.Braintree)){
                    card.setCardId(paymentMethods.getJSONObject(i).getString("Token"));
                    card.setImageUrl(paymentMethods.getJSONObject(i).getString("ImageUrl"));
                    card.setCardNumberLast4(paymentMethods.getJSONObject(i).getString("LastFour"));
                    card.setMonth(paymentMethods.getJSONObject(i).getString("ExpirationMonth"));
                    card.setYear(paymentMethods.getJSONObject(i).getString("ExpirationYear"));
                    card.setDefault(paymentMethods.getJSONObject(i).getBoolean("IsDefault"));
                    card.setExpired(paymentMethods.getJSONObject(i).getBoolean("IsExpired"));
                    // The brand is inferred from the image file name, checked in this order. For
                    // example, an ImageUrl ending in mastercard.png gives "MasterCard", and a name
                    // that matches none of these leaves the brand unset.
                    if (card.getImageUrl().contains("visa.png"))
                        card.setCardBrand("VISA");
                    else if (card.getImageUrl().contains("mastercard.png"))
                        card.setCardBrand("MasterCard");
                    else if (card.getImageUrl().contains("maestro.png"))
                        card.setCardBrand("Maestro");
                    else if (card.getImageUrl().contains("jcb.png"))
                        card.setCardBrand("JCB");
                    else if (card.getImageUrl().contains("discover.png"))
                        card.setCardBrand("Discover");
                    else if (card.getImageUrl().contains("american_express.png"))
                        card.setCardBrand("American Express");
                } else {
                    // Stripe entries mix lowercase card keys with the capitalised IsDefault and
                    // IsExpired flags, so both sets must be present or the entry is dropped.
                    card.setCardId(paymentMethods.getJSONObject(i).getString("id"));
                    card.setCardBrand(paymentMethods.getJSONObject(i).getString("brand"));
                    card.setCardNumberLast4(paymentMethods.getJSONObject(i).getString("last4"));
                    card.setMonth(paymentMethods.getJSONObject(i).getString("exp_month"));
                    card.setYear(paymentMethods.getJSONObject(i).getString("exp_year"));
                    card.setDefault(paymentMethods.getJSONObject(i).getBoolean("IsDefault"));
                    card.setExpired(paymentMethods.getJSONObject(i).getBoolean("IsExpired"));
                }

                cardList.add(card);
                // If several entries are flagged default, the last one wins. If none is,
                // defaultCard stays null.
                if(card.isDefault())
                    defaultCard = card;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The Account entry has only a brand and is added after the cards, so it is always last
        // and never becomes defaultCard.
        if (Utils.isAccountUser) {
            PaymentCardsItem card = new PaymentCardsItem();
            card.setCardBrand(Constants.Account);
            cardList.add(card);
        }

        // A new adapter replaces the previous one, and the previous adapter and its state are
        // dropped.
        this.adapter = new BraintreeCardsAdapter(BraintreeActivity.this, cardList);
        recyclerView_cardList.setAdapter(this.adapter);
        recyclerView_cardList.setLayoutManager(new LinearLayoutManager(BraintreeActivity.this));
        if(goBack)
            goBackToMainActivity(defaultCard);
    }

    public void goBackToMainActivity(PaymentCardsItem defaultCard) {
        // Called only from updatePaymentMethodsList with goBack true. For example, after an add
        // whose CardArray is non-empty, the add receiver sets Utils.defaultPaymentMethod to
        // Stripe. If no entry is flagged IsDefault, defaultCard is null and the value is reset to
        // "None" here. Any other recorded method is left as it is.
        if (defaultCard == null) {
            if (Utils.defaultPaymentMethod.equals(Constants.Stripe))
                Utils.defaultPaymentMethod = "None";
        } else
            Utils.defaultPaymentCard = defaultCard;
        // When opened from the navigation menu the screen stays open. Otherwise the caller
        // receives RESULT_OK with an empty intent and this activity finishes.
        if (!isActivityOpenedFromNavigationMenu) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
