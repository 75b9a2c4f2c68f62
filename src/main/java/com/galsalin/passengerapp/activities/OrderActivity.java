/*
 * Shows one ride order on a map and keeps it in step with the server until the order reaches a
 * final state. onCreate rebuilds the order from intent extras into a RecentOrdersItem, fills the
 * address, fare and payment views and wires the buttons. Once the map is ready and the first
 * my-location fix arrives, moveToPickupLocation places pins, requests a route and schedules the
 * first tracking poll through AlarmManager. Each poll result lands in
 * TrackDriverToPickupResultReceiver, which updates the driver marker and panels by order state
 * and, for non-final states, schedules the next poll with the same PendingIntent. Cancelling,
 * profile images and routes go through background services that answer via ResultReceiver
 * subclasses on the main thread, and onDestroy stops the polling alarm.
 */
package com.galsalin.passengerapp.activities;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.util.Property;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.CancelOrderService;
import com.galsalin.passengerapp.services.CheckCancelFeeService;
import com.galsalin.passengerapp.services.GetDriverProfileImageService;
import com.galsalin.passengerapp.services.GetGoogleDirectionService;
import com.galsalin.passengerapp.services.RateDriverService;
import com.galsalin.passengerapp.services.TrackDriverToPickupService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.DirectionsJSONParser;
import com.galsalin.passengerapp.utils.LatLngInterpolator;
import com.galsalin.passengerapp.utils.PermissionUtils;
import com.galsalin.passengerapp.utils.RecentOrdersItem;
import com.galsalin.passengerapp.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback and as the Play services client's connection listener; the
 * connection callbacks below do nothing, so nothing here waits for the client to connect.
 */
public class OrderActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    RelativeLayout relativeLayout_general;
    ImageView imageView_profileImage;
    TextView
            textView_mainDriverPartnerTitle,
            textView_mainDriverBadgeNumberTitle,
            textView_mainDriverPartnerName,
            textView_mainDriverName,
            textView_mainDriverBadgeNumber,
            textView_mainVehicleBrand,
            textView_mainVehicleRegNumber,
            textView_pickupLocationAddress,
            textView_pickupLocationPostCode,
            textView_dropoffLocationAddress,
            textView_dropoffLocationPostCode,
            textView_orderStatus,
            textView_orderFinalFareValue,
            textView_arrivalInfoRateJourney,
            textView_liveETA,
            textView_paymentType,
            textView_driverRating;
    RatingBar ratingBar_orderRating;
    LinearLayout
            linearLayout_pickupDropoffLocation,
            linearLayout_dropoffLocation,
            linearLayout_mainSelectedDriverInfo,
            linearLayout_generalPickupView,
            linearLayout_generalDropoffView,
            linearLayout_callDriverCancelOrder,
            linearLayout_cancelOrder,
            linearLayout_callDriver,
            linearLayout_driverInfo,
            linearLayout_feedback,
            linearLayout_rebookOrder;
    /**
     * Public and static, unlike the other receivers: no intent in this class carries it, so the
     * tracking poll can reach it only through this field. onCreate replaces it each time an
     * instance is created, so the most recently created OrderActivity gets the results.
     */
    public static TrackDriverToPickupResultReceiver trackDriverToPickupResultReceiver;
    GetDriverProfileImageResultReceiver getDriverProfileImageResultReceiver;
    GetGoogleDirectionsResultReceiver getGoogleDirectionsResultReceiver;
    CancelOrderResultReceiver cancelOrderResultReceiver;
    CheckCancelFeeResultReceiver checkCancelFeeResultReceiver;

    Button button_emailFeedback, button_submitRating;

    /**
     * Built in onCreate from intent extras; its state, rating, price, coordinates and partner id
     * decide which views show and what is sent to the services.
     */
    RecentOrdersItem currentItem;
    /**
     * The pickup and dropoff pins are added by moveToPickupLocation and re-added by
     * drawTrackPolyline. driverMarker is created on the first driver fix and set back to null when
     * the order leaves the driving states, so the next fix creates a fresh one.
     */
    Marker pickupLocationMarker, dropoffLocationMarker, driverMarker;
    /**
     * The single route line on the map; both ParserTask and drawTrackPolyline remove the old one
     * before adding a new one, so at most one is kept.
     */
    Polyline fromToPolyline;
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    GoogleApiClient mGoogleApiClient;
    SupportMapFragment mapFragment;
    Toolbar toolbar;

    /**
     * Set to 1 when a poll reports Allocated or InProgress, and to 0 on Complete, Cancelled,
     * NoDrivers and NoShow.
     */
    private int currentPassengerStatus = 0;
    /**
     * Created by cancelOrder and left open until a later tracking result or a failed cancel
     * dismisses it; null until the first cancel.
     */
    private ProgressDialog dlg;
    /**
     * Used by animateMarker to compute each in-between driver position.
     */
    LatLngInterpolator interpolator = new LatLngInterpolator.Linear();
    LatLng pickupLocationLatLng, dropoffLocationLatLng;
    /**
     * Route options from the last parsed directions result. They are kept so drawTrackPolyline can
     * redraw the route after the first driver fix clears the map. Null until the route arrives, or
     * when it fails to parse.
     */
    PolylineOptions lineOptions;
    /**
     * Starts true so only the first my-location fix runs moveToPickupLocation, which sets it
     * false; later fixes only update myCurrentLocationLatLng.
     */
    boolean showMyLocation = true;
    /**
     * Filled from the DriverMobile field of a tracking result. The empty string means no number,
     * and the call button then shows a toast instead of dialing.
     */
    String driverMobile = "";
    /**
     * From the isCurrentlyOngoing extra. On a Complete result it hides the status text and the
     * rebook button instead of showing them.
     */
    boolean isCurrentlyOngoingJob = false;

    /**
     * The map calls this only while its my-location layer is on, which updateMyLocation enables
     * when fine location is granted. Without that no fix arrives, and moveToPickupLocation, with
     * the polling it starts, is not reached from here.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            myCurrentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (showMyLocation) {
                moveToPickupLocation();
            }
        }
    };

    public static Boolean isVisible = false;

    private GoogleMap mMap;
    private LatLng myCurrentLocationLatLng;
    /**
     * Compared with each driver's DriverId in tracking results. This class never assigns it, so
     * the driver details block runs for every entry on every poll.
     */
    String driverId = "";

    /**
     * Registered in onMapReady; camera moves trigger no action.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }
    };

    /**
     * Flipped by onResume and onPause and read through isActivityVisible, so other code can ask
     * whether an OrderActivity is in the foreground. Being static, it reflects whichever instance
     * resumed or paused last.
     */
    private static boolean activityVisible;
    public static boolean isActivityVisible() {
        return activityVisible;
    }
    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A missing extra defaults to false, and the order is then handled as one that is not
        // ongoing.
        isCurrentlyOngoingJob = getIntent().getBooleanExtra("isCurrentlyOngoing", false);

        // Get our current order
        currentItem = new RecentOrdersItem();
        currentItem.setOrderId(getIntent().getStringExtra("orderId"));
        currentItem.setFromLocation(getIntent().getStringExtra("fromLocation"));
        currentItem.setFromLocationPostcode(getIntent().getStringExtra("fromLocationPostcode"));
        currentItem.setFromLocationLatLong(getIntent().getStringExtra("fromLocationLatLong"));
        currentItem.setToLocation(getIntent().getStringExtra("toLocation"));
        currentItem.setToLocationPostcode(getIntent().getStringExtra("toLocationPostcode"));
        currentItem.setToLocationLatLong(getIntent().getStringExtra("toLocationLatLong"));
        currentItem.setState(getIntent().getStringExtra("orderState"));
        currentItem.setRating(getIntent().getStringExtra("rating"));
        currentItem.setTotalPrice(getIntent().getStringExtra("totalPrice"));
        currentItem.setPaymentType(getIntent().getStringExtra("paymentType"));
        currentItem.setPartnerId(getIntent().getStringExtra("partnerId"));
        currentItem.setPartnerName(getIntent().getStringExtra("partnerName"));

        // Coordinates come as one "lat,lng" string, e.g. "51.5,-0.12" gives LatLng(51.5, -0.12).
        // The value must split into at least two parts. "Unknown" in either part leaves
        // pickupLocationLatLng null, which the pin-drawing code checks before adding a pin.
        String fromLatLong = currentItem.getFromLocationLatLong();
        String[] latlng = fromLatLong.split(",");
        if(!latlng[0].equals("Unknown") && !latlng[1].equals("Unknown")) {
            double latitude = Double.valueOf(latlng[0]);
            double longitude = Double.valueOf(latlng[1]);
            // Latitude & longitude of the pickup location
            pickupLocationLatLng = new LatLng(latitude, longitude);
        } else {
            pickupLocationLatLng = null;
        }

        String toLatLong = currentItem.getToLocationLatLong();
        String[] latlng2 = toLatLong.split(",");
        // Same parsing for the dropoff, but here "Unknown" is matched ignoring case. A null
        // dropoff means no route request and placeholder values in the rebook result.
        if(!latlng2[0].equalsIgnoreCase("Unknown") && !latlng2[1].equalsIgnoreCase("Unknown")) {
            double latitude = Double.valueOf(latlng2[0]);
            double longitude = Double.valueOf(latlng2[1]);
            // Latitude & longitude of the dropoff location
            dropoffLocationLatLng = new LatLng(latitude, longitude);
        } else {
            dropoffLocationLatLng = null;
        }

        getSupportActionBar().setTitle("Order " + currentItem.getOrderId());

        relativeLayout_general = findViewById(R.id.relativeLayout_general);
        linearLayout_mainSelectedDriverInfo = findViewById(R.id.linearLayout_mainSelectedDriverInfo);
        linearLayout_dropoffLocation = findViewById(R.id.linearLayout_dropoffLocation);
        linearLayout_generalPickupView = findViewById(R.id.linearLayout_generalPickupView);
        linearLayout_generalDropoffView = findViewById(R.id.linearLayout_generalDropoffView);
        linearLayout_pickupDropoffLocation = findViewById(R.id.linearLayout_pickupDropoffLocation);
        linearLayout_callDriverCancelOrder = findViewById(R.id.linearLayout_callDriverCancelOrder);
        linearLayout_cancelOrder = findViewById(R.id.linearLayout_cancelOrder);
        linearLayout_callDriver = findViewById(R.id.linearLayout_callDriver);
        linearLayout_driverInfo = findViewById(R.id.linearLayout_driverInfo);
        linearLayout_rebookOrder = findViewById(R.id.linearLayout_rebookOrder);
        linearLayout_feedback = findViewById(R.id.linearLayout_feedback);

        trackDriverToPickupResultReceiver = new TrackDriverToPickupResultReceiver(new Handler());
        getDriverProfileImageResultReceiver = new GetDriverProfileImageResultReceiver(new Handler());
        getGoogleDirectionsResultReceiver = new GetGoogleDirectionsResultReceiver(new Handler());
        cancelOrderResultReceiver = new CancelOrderResultReceiver(new Handler());
        checkCancelFeeResultReceiver = new CheckCancelFeeResultReceiver(new Handler());

        textView_mainDriverPartnerTitle = findViewById(R.id.textView_mainDriverPartnerTitle);
        textView_mainDriverBadgeNumberTitle = findViewById(R.id.textView_mainDriverBadgeNumberTitle);
        textView_mainDriverPartnerName = findViewById(R.id.textView_mainDriverPartnerName);
        textView_mainDriverName = findViewById(R.id.textView_mainDriverName);
        textView_mainDriverBadgeNumber = findViewById(R.id.textView_mainDriverBadgeNumber);
        textView_mainVehicleBrand = findViewById(R.id.textView_mainVehicleBrand);
        textView_driverRating = findViewById(R.id.textView_driverRating);
        textView_mainVehicleRegNumber = findViewById(R.id.textView_mainVehicleRegNumber);
        textView_pickupLocationAddress = findViewById(R.id.textView_pickupLocationAddress);
        textView_pickupLocationPostCode = findViewById(R.id.textView_pickupLocationPostCode);
        textView_dropoffLocationAddress = findViewById(R.id.textView_dropoffLocationAddress);
        textView_dropoffLocationPostCode = findViewById(R.id.textView_dropoffLocationPostCode);
        textView_orderStatus = findViewById(R.id.textView_orderStatus);
        textView_orderFinalFareValue = findViewById(R.id.textView_orderFinalFareValue);
        textView_arrivalInfoRateJourney = findViewById(R.id.textView_arrivalInfoRateJourney);
        textView_liveETA = findViewById(R.id.textView_liveETA);
        textView_paymentType = findViewById(R.id.textView_paymentType);
        ratingBar_orderRating = findViewById(R.id.ratingBar_orderRating);
        // Whole-star steps, so the rating sent to RateDriverService is a whole number such as 4.0.
        ratingBar_orderRating.setStepSize(1);
        imageView_profileImage = findViewById(R.id.imageView_profileImage);

        button_emailFeedback = findViewById(R.id.button_emailFeedback);
        button_submitRating = findViewById(R.id.button_submitRating);

        // If there is no partner selected by the passenger
        if (currentItem.getPartnerId() == null || currentItem.getPartnerId().equals("null")) {
            // Hide partner labels
            textView_mainDriverPartnerTitle.setVisibility(View.GONE);
            textView_mainDriverPartnerName.setVisibility(View.GONE);
        }

        // Add round corners to the profile image
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.profile_image);
        // The placeholder image gets the same rounded corners as the driver photo that may later
        // replace it.
        Bitmap roundedImage = getRoundedCornerBitmap(b);
        imageView_profileImage.setImageBitmap(roundedImage);

        textView_pickupLocationAddress.setText(currentItem.getFromLocation());
        // Postcode fields use the literal "Unknown" for no value, and the view is hidden rather
        // than showing that word.
        if (!currentItem.getFromLocationPostcode().equals("Unknown")) {
            textView_pickupLocationPostCode.setText(currentItem.getFromLocationPostcode());
        } else {
            textView_pickupLocationPostCode.setVisibility(View.GONE);
        }

        // An unknown destination is shown with the freeDrive string.
        if (!currentItem.getToLocation().equals("Unknown")) {
            textView_dropoffLocationAddress.setText(currentItem.getToLocation());
        } else {
            textView_dropoffLocationAddress.setText(getResources().getString(R.string.freeDrive));
        }

        if (!currentItem.getToLocationPostcode().equals("Unknown")) {
            textView_dropoffLocationPostCode.setText(currentItem.getToLocationPostcode());
        } else {
            textView_dropoffLocationPostCode.setVisibility(View.GONE);
        }

        // Two card processor names are both shown as "Card"; any other payment type string is
        // shown unchanged.
        if (currentItem.getPaymentType().equals(Constants.Stripe) || currentItem.getPaymentType().equals(Constants.Braintree)) {
            textView_paymentType.setText("Card");
        } else {
            textView_paymentType.setText(currentItem.getPaymentType());
        }

        // Cancelling is a chain. This asks CheckCancelFeeService for the fee,
        // CheckCancelFeeResultReceiver asks the user to confirm, cancelOrder calls
        // CancelOrderService, and CancelOrderResultReceiver schedules a poll that reports the new
        // state.
        linearLayout_cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(OrderActivity.this, CheckCancelFeeService.class);
                intent.putExtra(Constants.RECEIVER, checkCancelFeeResultReceiver);
                intent.putExtra("orderId", currentItem.getOrderId());
                startService(intent);
            }
        });

        linearLayout_callDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // driverMobile stays empty until a tracking result supplies a number. ACTION_DIAL
                // only opens the dialer with the number filled in, so no call permission is
                // needed.
                if(!driverMobile.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + driverMobile));
                    startActivity(intent);
                } else {
                    Toast.makeText(OrderActivity.this, "Sorry, there is no phone number for this driver.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Returns the trip to the calling activity with RESULT_OK and closes this screen.
        // A missing pickup is sent as 0 for both fromLat and fromLng, and a missing dropoff as 0
        // for both toLat and toLng.
        linearLayout_rebookOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hand the pickup and dropoff coordinates back to the calling activity
                Intent intent = new Intent();
                if (pickupLocationLatLng != null) {
                    intent.putExtra("fromLat", pickupLocationLatLng.latitude);
                    intent.putExtra("fromLng", pickupLocationLatLng.longitude);
                } else {
                    intent.putExtra("fromLat", 0);
                    intent.putExtra("fromLng", 0);
                }
                if (dropoffLocationLatLng != null) {
                    intent.putExtra("toLat", dropoffLocationLatLng.latitude);
                    intent.putExtra("toLng", dropoffLocationLatLng.longitude);
                } else {
                    intent.putExtra("toLat", 0);
                    intent.putExtra("toLng", 0);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
        // unresolved connection errors to onConnectionFailed. The Places GEO_DATA_API is added
        // alongside LocationServices.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this,
                        0,
                        this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();

        // Ask the user to enable location settings if needed
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationRequest locationRequest2 = new LocationRequest();
        locationRequest2.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Asks Play services whether the device's location settings satisfy both a high-accuracy
        // and a balanced-power request; setAlwaysShow(true) marks location as required for the
        // resolution dialog.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .addLocationRequest(locationRequest2)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        // SUCCESS needs nothing. RESOLUTION_REQUIRED opens the system dialog under
        // REQUEST_CHECK_SETTINGS; if that intent cannot be sent, the exception is dropped and the
        // screen carries on. Other status codes are ignored.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(OrderActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later on the main thread. Until then mMap is null, which
        // moveToPickupLocation checks.
        mapFragment.getMapAsync(this);

        button_emailFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.feedbackEmail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback re Order " + currentItem.getOrderId());
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
            }
        });

        // Rates once: the outer check lets this run only while the bar is visible and no rating is
        // stored yet. A zero rating shows a toast and keeps the screen open.
        button_submitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingBar_orderRating.getVisibility() == View.VISIBLE &&
                        (currentItem.getRating() == null || currentItem.getRating().equals(""))) {
                    float rating = ratingBar_orderRating.getRating();
                    if(rating <= 0.0) {
                        Toast.makeText(OrderActivity.this, "Please, set your rating first...", Toast.LENGTH_SHORT).show();
                    } else {
                        // The rating request is started before finish(), and a started service
                        // runs on after the screen closes. The view changes that follow are
                        // visible only until the activity goes away.
                        rateDriver(rating);
                        textView_arrivalInfoRateJourney.setText("You Rated");
                        ratingBar_orderRating.setIsIndicator(true);
                        button_submitRating.setVisibility(View.GONE);
                        button_emailFeedback.setVisibility(View.GONE);
                        finish();
                    }
                }
            }
        });

        // Shows the raw state string first; the Complete branch below and later tracking results
        // replace or hide it.
        textView_orderStatus.setVisibility(View.VISIBLE);
        textView_orderStatus.setText(currentItem.getState());

        // If this order is complete
        if(currentItem.getState() != null && currentItem.getState().equals(Constants.ORDER_STATE_COMPLETE)) {
            textView_orderStatus.setVisibility(View.GONE);
            linearLayout_feedback.setVisibility(View.VISIBLE);
            // The fare is shown with at least two decimals, e.g. "12.5" becomes "12.50" and "7"
            // becomes "7.00". getTotalPrice must hold a number, or Double.valueOf throws.
            DecimalFormat df = new DecimalFormat("#.##");
            df.setMinimumFractionDigits(2);
            String formattedPrice = df.format(Double.valueOf(currentItem.getTotalPrice()));
            textView_orderFinalFareValue.setText(getResources().getString(R.string.currency_sign) + formattedPrice);

            // A stored rating, e.g. "4", is shown read-only, and the feedback buttons give way to
            // rebook. Without one, the bar stays editable for submitting.
            if (!(currentItem.getRating() == null) && !currentItem.getRating().equals("")) {
                textView_arrivalInfoRateJourney.setText("You Rated");
                ratingBar_orderRating.setRating(Float.valueOf(currentItem.getRating()));
                ratingBar_orderRating.setIsIndicator(true);

                button_emailFeedback.setVisibility(View.GONE);
                button_submitRating.setVisibility(View.GONE);
                linearLayout_rebookOrder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the class-wide visibility flag; onPause clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }

    /**
     * The toolbar's up arrow acts as the back button and leaves without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once, from the first my-location fix. Besides centring on the pickup at zoom 16, it
     * starts the tracking poll, so the route and driver updates begin only after that fix.
     * An unknown (null) pickup leaves the camera where it is and is not sent with the polls.
     */
    private void moveToPickupLocation() {
        if(mMap != null) {
            // Move the camera to the pickup location
            if (pickupLocationLatLng != null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(pickupLocationLatLng, 16);
                mMap.animateCamera(cu);
            }
            showMyLocation = false;
            // The first poll fires about 3 seconds from now. Its result goes to
            // TrackDriverToPickupResultReceiver, which keeps the cycle going.
            startTrackingDriverToPickupAlarmManager(currentItem.getOrderId(), false);

            // If we also have the dropoff location for this order
            if(dropoffLocationLatLng != null) {
                // The route is requested only when both ends are known. The service gets the raw
                // "lat,lng" strings, and its answer comes back in
                // GetGoogleDirectionsResultReceiver.
                Intent intent = new Intent(OrderActivity.this, GetGoogleDirectionService.class);
                intent.putExtra(Constants.RECEIVER, getGoogleDirectionsResultReceiver);
                intent.putExtra("origin", currentItem.getFromLocationLatLong());
                intent.putExtra("dest", currentItem.getToLocationLatLong());
                startService(intent);

                if(pickupLocationLatLng != null) {
                    pickupLocationMarker =
                        mMap.addMarker(new MarkerOptions()
                            .position(pickupLocationLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
                }

                if(dropoffLocationLatLng != null) {
                    dropoffLocationMarker =
                            mMap.addMarker(new MarkerOptions()
                            .position(dropoffLocationLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
                }
            } else {
                // Without a dropoff only the pickup pin is drawn and no route is requested, so
                // lineOptions stays null and drawTrackPolyline later draws no line.
                if(pickupLocationLatLng != null) {
                    pickupLocationMarker =
                            mMap.addMarker(new MarkerOptions()
                            .position(pickupLocationLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
                }
            }
        }
    }

    /**
     * Hands the raw directions JSON to ParserTask, so parsing and point building happen off the
     * main thread. The Handler given in onCreate delivers this call on the main thread.
     */
    class GetGoogleDirectionsResultReceiver extends ResultReceiver {
        public GetGoogleDirectionsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            // Parse the data in a non-UI thread
            ParserTask parserTask = new ParserTask();
            // An AsyncTask instance can be executed only once, so each result gets a new one.
            parserTask.execute(result);
        }
    }

    /** Parses the Google Directions JSON in the background and draws the route */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String,String>>> >  {
        /**
         * Any failure, including a null string or malformed JSON, is logged and yields null, which
         * onPostExecute treats as nothing to draw.
         */
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject r = null;
            List<List<HashMap<String, String>>> routes = null;

            try{
                r = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(r);
            }catch(Exception e){
                e.printStackTrace();
            }

            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // Runs on the main thread, so it may touch mMap. Each route replaces points and
            // lineOptions, so after the loop only the last route's points are drawn and used for
            // the camera. lineOptions is a field and stays for drawTrackPolyline.
            List<LatLng> points = null;
            lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if(result == null) {
                return;
            }

            // Traversing through all the routes
            for(int i=0;i<result.size();i++){
                points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for(int j=0;j<path.size();j++){
                    HashMap<String,String> point = path.get(j);

                    // Points keep the order of the parsed path, which is the order in which the
                    // polyline joins them.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // Polyline width is given in screen pixels.
                lineOptions.width(15);
                lineOptions.color(ContextCompat.getColor(OrderActivity.this, R.color.blue));
            }

            // Drawing polyline in the Google Map for the last route
            if(fromToPolyline != null) {
                // Removing first keeps a single route line when directions arrive more than once.
                fromToPolyline.remove();
            }

            // A null-pointer failure in this block is swallowed, e.g. when mMap is not ready yet
            // or points is still null after an empty route list; the map is then left unchanged.
            try {
                fromToPolyline = mMap.addPolyline(lineOptions);

                // Fit the camera to the route
                for (LatLng point : points) {
                    builder.include(point);
                }
                LatLngBounds bounds = builder.build();
                // Fits every route point on screen with 150 pixels of padding around the bounds.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                mMap.animateCamera(cu);
            } catch(NullPointerException ex) {
            }
        }
    }

    /**
     * No action on connect, suspend or failure; the location settings check is queued on the
     * client directly in onCreate.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Stores the map for the rest of the class, then enables the my-location layer if allowed.
     * That starts the chain: first fix, then moveToPickupLocation, then the tracking poll.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        // Top and bottom padding in dp is converted to pixels with rounding: on a 2.0 density
        // screen, 140 * 2.0 + 0.5 gives 280 px and 120 * 2.0 + 0.5 gives 240 px. Camera targets
        // and bounds then fit within the unpadded middle area.
        mMap.setPadding(0, (int) (140 * scale + 0.5f), 0, (int) (120 * scale + 0.5f));
        // Set listener for Map Location change event
        mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        // Set listener for camera change event
        mMap.setOnCameraChangeListener(cameraChangeListener);
        updateMyLocation();
        // Hides the built-in locate button while the location dot itself stays on.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * With fine location granted, the my-location layer is turned on; otherwise PermissionUtils is
     * asked to request the permission. mMap must already be set, since the granted branch calls it
     * directly.
     */
    private void updateMyLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once fine location is granted, the my-location layer starts the chain as in updateMyLocation
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Remembers the order id in the default SharedPreferences, which the final-state branches of
     * the tracking receiver later remove, and schedules one poll about 3 seconds out.
     */
    public void startTrackingDriverToPickupAlarmManager(String orderId, boolean missedJob) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // apply writes asynchronously, while the removals in the tracking receiver use commit.
        sharedPreferencesEditor.putString("orderId", orderId);
        sharedPreferencesEditor.apply();

        Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
        intent.putExtra("orderId", orderId);
        if (pickupLocationLatLng != null) {
            intent.putExtra("pickupLocationLat", String.valueOf(pickupLocationLatLng.latitude));
            intent.putExtra("pickupLocationLon", String.valueOf(pickupLocationLatLng.longitude));
        }

        // Request code 4 and FLAG_CANCEL_CURRENT are shared by every scheduling call and by
        // onDestroy. A new schedule replaces the previous PendingIntent for this service, so at
        // most one poll is pending, and it carries the latest extras.
        PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From API 19 a plain set may be batched and delayed, so setExact keeps the 3-second
        // spacing. RTC_WAKEUP lets the alarm fire while the device sleeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
        }
    }

    /**
     * Core of the tracking loop. Each result carries the order's state and its nearest drivers.
     * The branch for that state updates the views and map. The non-final states (Allocated,
     * InProgress, NoDrivers, NotAllocated) schedule the next poll, as does a result that fails to
     * parse, while Complete, Cancelled, NoShow, Later and Missed end it.
     */
    public class TrackDriverToPickupResultReceiver extends ResultReceiver {
        public TrackDriverToPickupResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");
            String orderId = resultData.getString("orderId");

            // Null or empty results, and results without any backslash, are ignored and schedule
            // nothing, so polling stops until something schedules it again.
            if (result != null && !result.equals("")) {
                // The payload is coming back as a string, which is why all the \'s are there
                if (result.contains("\\")) {
                    // The body is a JSON string literal that wraps escaped JSON. The first and
                    // last quotes are dropped, then every backslash: a quoted {\"Payload\":{...}}
                    // becomes {"Payload":{...}}. Backslashes inside values are removed as
                    // well.
                    try {
                        // Strip out all the unnecessary slashes
                        result = result.replaceFirst("\"", "");
                        int lastQuoteIndex = result.lastIndexOf("\"");
                        StringBuilder sb = new StringBuilder(result);
                        if (lastQuoteIndex >= 0) result = sb.replace(lastQuoteIndex, lastQuoteIndex + 1, "").toString();
                        result = result.replace("\\", "");
                        JSONObject jsonObjectMain = new JSONObject(result);
                        JSONObject jsonObject = jsonObjectMain.getJSONObject("Payload");
                        // Allocated and InProgress both take the driving branch, which reschedules
                        // in 10 seconds instead of 3.
                        if (jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_ALLOCATED) ||
                                jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_INPROGRESS)) {
                            currentPassengerStatus = 1;
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                            linearLayout_mainSelectedDriverInfo.setVisibility(View.VISIBLE);

                            // Get the NearestDrivers array
                            JSONArray dataArray = jsonObject.getJSONArray("NearestDrivers");
                            // Every entry writes the same views and the same driverMarker, so with
                            // several drivers the last entry's values are what remain.
                            for (int i = 0; i < dataArray.length(); i++) {
                                // Get each JSON object, one at a time
                                JSONObject data = dataArray.getJSONObject(i);

                                // LastKnownLatLon may be the literal "null"; the marker then stays
                                // where it is for this poll.
                                String driverLatlng = data.getString("LastKnownLatLon");
                                if (driverLatlng != null && !driverLatlng.equals("null")) {
                                    String[] latlng = driverLatlng.split(",");
                                    double latitude = Double.valueOf(latlng[0]);
                                    double longitude = Double.valueOf(latlng[1]);
                                    // Draw different marker depending on the vehicle type
                                    final LatLng driverLatLng = new LatLng(latitude, longitude);

                                    // On the first fix, mMap.clear() wipes the pins and route,
                                    // which drawTrackPolyline after the loop puts back, and a
                                    // marker with a per-vehicle-class icon is added. Being flat
                                    // and centred at (0.5, 0.5), the icon rotates with the map and
                                    // turns about its middle.
                                    if(driverMarker == null) {
                                        // Clear the map
                                        if(mMap != null)
                                            mMap.clear();

                                        // Van-like classes, MPV classes and executive classes each
                                        // get their own icon; any other or unknown class falls
                                        // back to the car icon.
                                        String vehicleClass = data.getString("VehicleTypeText");
                                        if (vehicleClass.equals(Constants.MINIBUS_TEXT) ||
                                                vehicleClass.equals(Constants.COACH_TEXT) ||
                                                vehicleClass.equals(Constants.SMALL_VAN_TEXT) ||
                                                vehicleClass.equals(Constants.MEDIUM_VAN_TEXT) ||
                                                vehicleClass.equals(Constants.LARGE_VAN_TEXT) ||
                                                vehicleClass.equals(Constants.GIANT_VAN_TEXT)) {
                                            driverMarker = mMap.addMarker(new MarkerOptions()
                                                    .position(driverLatLng)
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.van_group))
                                                    .flat(true)
                                                    .anchor(0.5f, 0.5f));

                                        } else if (vehicleClass.equals(Constants.MPV_TEXT) ||
                                                vehicleClass.equals(Constants.EXECMPV_TEXT) ||
                                                vehicleClass.equals(Constants.MPV7_TEXT)) {
                                            driverMarker = mMap.addMarker(new MarkerOptions()
                                                    .position(driverLatLng)
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mpv_group))
                                                    .flat(true)
                                                    .anchor(0.5f, 0.5f));

                                        } else if (vehicleClass.equals(Constants.EXEC_TEXT) ||
                                                vehicleClass.equals(Constants.LUX_TEXT) ||
                                                vehicleClass.equals(Constants.PRESTIGE_CAR_TEXT)) {
                                            driverMarker = mMap.addMarker(new MarkerOptions()
                                                    .position(driverLatLng)
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.executive_group))
                                                    .flat(true)
                                                    .anchor(0.5f, 0.5f));
                                        } else {
                                            driverMarker = mMap.addMarker(new MarkerOptions()
                                                    .position(driverLatLng)
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_group))
                                                    .flat(true)
                                                    .anchor(0.5f, 0.5f));
                                        }
                                    } else {
                                        // Get position of the driver marker to calculate its rotation
                                        double rotation = calculateBearing(driverMarker.getPosition(), driverLatLng);
                                        // On later fixes, the marker is turned towards the new
                                        // point and then glides to it.
                                        driverMarker.setRotation((float)rotation);

                                        // Animate driver marker by moving it to its new position
                                        animateMarker(driverMarker, driverLatLng, interpolator);
                                    }
                                }

                                // When the entry's driver id differs from driverId, the contact,
                                // badge, partner, vehicle, rating and ETA views are filled and a
                                // profile image request is started.
                                if (!driverId.equals(data.getString("DriverId"))) {
                                    try {
                                        // A missing DriverMobile throws here, and the exception is
                                        // dropped, so driverMobile keeps its previous value.
                                        driverMobile = data.getString("DriverMobile");
                                    } catch(Exception e) {
                                    }

                                    // DriverBadgeNumber
                                    if(data.has("DriverBadgeNumber") &&
                                            data.getString("DriverBadgeNumber")!=null &&
                                            !data.getString("DriverBadgeNumber").equals("")) {
                                        // The badge number and its title are shown together only
                                        // when the key exists and has a non-empty value.
                                        textView_mainDriverBadgeNumber.setText(data.getString("DriverBadgeNumber"));
                                        textView_mainDriverBadgeNumber.setVisibility(View.VISIBLE);
                                        textView_mainDriverBadgeNumberTitle.setVisibility(View.VISIBLE);
                                    } else {
                                        textView_mainDriverBadgeNumber.setVisibility(View.GONE);
                                        textView_mainDriverBadgeNumberTitle.setVisibility(View.GONE);
                                    }
                                    // PartnerName
                                    textView_mainDriverPartnerName.setText(data.getString("PartnerName"));
                                    // DriverName
                                    textView_mainDriverName.setText(data.getString("DriverName"));
                                    // Vehicle description
                                    textView_mainVehicleBrand.setText(data.getString("VehicleDesc"));
                                    // Vehicle registration
                                    textView_mainVehicleRegNumber.setText(data.getString("VehicleReg"));
                                    // Driver rating
                                    textView_driverRating.setText(data.getString("DriverRate"));
                                    // Profile image
                                    getDriverProfileImage(data.getString("DriverId"));
                                    // ETA
                                    String driverETADateInSeconds = data.getString("ETASeconds");
                                    // ETASeconds may hold a decimal. It is truncated, turned into
                                    // whole minutes and rounded up by adding one: "125.7" gives
                                    // 125, then 2, then "3 min", and "0" shows "1 min".
                                    int driverETAInMinutes = Double.valueOf(driverETADateInSeconds).intValue();
                                    driverETAInMinutes = driverETAInMinutes / 60;
                                    driverETAInMinutes = driverETAInMinutes + 1;
                                    textView_liveETA.setText(String.valueOf(driverETAInMinutes) + " min");
                                }

                                // If this driver has been allocated
                                if (data.getString("DriverState").equals(Constants.DRIVER_STATUS_ALLOCATED) ||
                                        data.getString("DriverState").equals(Constants.DRIVER_STATUS_DRIVING_TO_PICKUP)) {
                                    // DriverState picks the status line and which action buttons
                                    // show. An unknown state is only logged, and the views stay as
                                    // they were.
                                    textView_orderStatus.setVisibility(View.VISIBLE);
                                    textView_orderStatus.setText("DRIVER IS ON THEIR WAY");
                                    textView_liveETA.setVisibility(View.VISIBLE);
                                    linearLayout_callDriverCancelOrder.setVisibility(View.VISIBLE);
                                    linearLayout_callDriver.setVisibility(View.VISIBLE);
                                    linearLayout_cancelOrder.setVisibility(View.VISIBLE);
                                } else if (data.getString("DriverState").equals(Constants.DRIVER_STATUS_DRIVING_TO_DESTINATION)) {
                                    textView_orderStatus.setVisibility(View.VISIBLE);
                                    textView_orderStatus.setText("DRIVING TO DESTINATION");
                                    linearLayout_callDriverCancelOrder.setVisibility(View.GONE);
                                    textView_liveETA.setVisibility(View.GONE);
                                } else if (data.getString("DriverState").equals(Constants.DRIVER_STATUS_ARRIVED_AT_PICKUP)) {
                                    textView_orderStatus.setVisibility(View.VISIBLE);
                                    textView_orderStatus.setText("DRIVER HAS ARRIVED");
                                    textView_liveETA.setVisibility(View.GONE);
                                } else {
                                    Log.e("__DriverStatus", data.getString("DriverState"));
                                }

                                // Driver details show for every entry, whatever its DriverState.
                                linearLayout_driverInfo.setVisibility(View.VISIBLE);
                            }

                            // The next poll comes in 10 seconds, matching the 10-second marker
                            // animation, and reuses the order id echoed back in the result.
                            Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                            intent.putExtra("orderId", orderId);
                            if (pickupLocationLatLng != null) {
                                intent.putExtra("pickupLocationLat", String.valueOf(pickupLocationLatLng.latitude));
                                intent.putExtra("pickupLocationLon", String.valueOf(pickupLocationLatLng.longitude));
                            }
                            PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
                            }
                            // Puts the route and pins back on top after a first-fix map clear.
                            drawTrackPolyline();
                        } else if (jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_COMPLETE)) {
                            // Final state. The status line depends on isCurrentlyOngoingJob, the
                            // fare comes from the result's Price, the driver marker is removed,
                            // the saved order id is deleted, and no new poll is scheduled.
                            if (!isCurrentlyOngoingJob) {
                                textView_orderStatus.setVisibility(View.VISIBLE);
                                textView_orderStatus.setText("Complete");
                            } else {
                                textView_orderStatus.setVisibility(View.GONE);
                                textView_liveETA.setVisibility(View.GONE);
                            }
                            if (dlg != null) {
                                dlg.dismiss();
                            }

                            linearLayout_callDriverCancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_feedback.setVisibility(View.VISIBLE);
                            linearLayout_cancelOrder.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            if (!isCurrentlyOngoingJob) {
                                linearLayout_rebookOrder.setVisibility(View.VISIBLE);
                            } else {
                                linearLayout_rebookOrder.setVisibility(View.GONE);
                            }

                            linearLayout_driverInfo.setVisibility(View.GONE);
                            // Price
                            DecimalFormat df = new DecimalFormat("#.##");
                            df.setMinimumFractionDigits(2);
                            // Same two-decimal formatting as in onCreate, e.g. 15 becomes "15.00".
                            String priceOfJob = df.format(Double.valueOf(jsonObject.getString("Price")));
                            textView_orderFinalFareValue.setText(getResources().getString(R.string.currency_sign) + priceOfJob);

                            currentPassengerStatus = 0;

                            // Remove the driver marker
                            if(driverMarker != null) {
                                // Nulling the marker makes any later fix create a new one on a
                                // cleared map.
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            // commit writes synchronously, so the saved order id is gone before
                            // this handler returns.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.remove("orderId");
                            sharedPreferencesEditor.commit();
                        } else if (jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_CANCELLED)) {
                            // Cancelled is final: nothing is rescheduled and rebook is shown. The
                            // cancelOrder progress dialog, if open, is closed here by the poll
                            // that CancelOrderResultReceiver scheduled.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            textView_orderStatus.setText("This order has been cancelled");
                            textView_liveETA.setVisibility(View.GONE);
                            linearLayout_cancelOrder.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            linearLayout_rebookOrder.setVisibility(View.VISIBLE);

                            // Remove any progress dialog (if any)
                            if (dlg != null) {
                                dlg.dismiss();
                            }

                            // Hide driver information layout
                            linearLayout_driverInfo.setVisibility(View.GONE);

                            currentPassengerStatus = 0;

                            // Remove the driver marker
                            if(driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.remove("orderId");
                            sharedPreferencesEditor.commit();
                        } else if (jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_NODRIVERS)) {
                            // No driver yet: the status line promises allocation, cancel stays
                            // available, and polling continues every 3 seconds. The saved order id
                            // is kept.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            textView_orderStatus.setText("Allocating a driver within 2 min.");
                            textView_liveETA.setVisibility(View.GONE);

                            // Remove any progress dialog (if any)
                            if (dlg != null) {
                                dlg.dismiss();
                            }

                            // Hide driver information layout
                            linearLayout_driverInfo.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            linearLayout_cancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_rebookOrder.setVisibility(View.GONE);

                            currentPassengerStatus = 0;

                            // Remove the driver marker
                            if(driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                            intent.putExtra("orderId", orderId);
                            if (pickupLocationLatLng != null) {
                                intent.putExtra("pickupLocationLat", String.valueOf(pickupLocationLatLng.latitude));
                                intent.putExtra("pickupLocationLon", String.valueOf(pickupLocationLatLng.longitude));
                            }
                            PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                            }
                            drawTrackPolyline();
                        } else if (jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_NOSHOW)) {
                            // NoShow ends polling and deletes the saved order id; the driver panel
                            // is not hidden here.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            linearLayout_callDriverCancelOrder.setVisibility(View.GONE);
                            textView_orderStatus.setText("Sorry, you are late, driver is gone");
                            textView_liveETA.setVisibility(View.GONE);

                            // Remove any progress dialog (if any)
                            if (dlg != null) {
                                dlg.dismiss();
                            }

                            currentPassengerStatus = 0;

                            // Remove the driver marker
                            if(driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.remove("orderId");
                            sharedPreferencesEditor.commit();
                        } else if(jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_LATER)) {
                            // Later shows its panel without driver info, allows cancel and rebook,
                            // deletes the saved order id and stops polling.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            textView_orderStatus.setText("Later");

                            // Remove any progress dialog (if any)
                            if (dlg != null) {
                                dlg.dismiss();
                            }

                            linearLayout_mainSelectedDriverInfo.setVisibility(View.VISIBLE);

                            // Hide driver info
                            linearLayout_driverInfo.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            linearLayout_rebookOrder.setVisibility(View.VISIBLE);
                            linearLayout_cancelOrder.setVisibility(View.VISIBLE);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.remove("orderId");
                            sharedPreferencesEditor.commit();

                            drawTrackPolyline();
                        } else if(jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_NOTALLOCATED)) {
                            // Polls every 3 seconds like NoDrivers, but it neither closes the
                            // progress dialog nor hides the driver panel.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            linearLayout_callDriverCancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_cancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            textView_orderStatus.setText("Allocating a driver within 2 min.");

                            Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                            intent.putExtra("orderId", orderId);
                            if (pickupLocationLatLng != null) {
                                intent.putExtra("pickupLocationLat", String.valueOf(pickupLocationLatLng.latitude));
                                intent.putExtra("pickupLocationLon", String.valueOf(pickupLocationLatLng.longitude));
                            }

                            PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                            }

                            drawTrackPolyline();
                        } else if (jsonObject.getString("OrderState").equals(Constants.ORDER_STATE_MISSED)) {
                            // Missed gives one of two messages, depending on whether a partner was
                            // chosen; a partner id that is null or the string "null" counts as
                            // none. Polling stops and the saved order id is kept.
                            if (currentItem.getPartnerId() != null && !currentItem.getPartnerId().equals("null")) {
                                textView_orderStatus.setText("Sorry, we could not allocate a driver from your selected partner. Please return to the Book screen and select a different partner");
                            } else {
                                textView_orderStatus.setText("Sorry, we could not allocate a driver");
                            }

                            linearLayout_cancelOrder.setVisibility(View.GONE);
                            linearLayout_rebookOrder.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A result that can't be read, such as a driver entry without one of its
                        // fields, is polled again so that tracking goes on
                        startTrackingDriverToPickupAlarmManager(orderId, false);
                    }
                }
            }
        }
    }

    // Animates the marker from its current position to the given one
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final LatLngInterpolator latLngInterpolator) {
        // The evaluator hands each animation fraction to the given LatLngInterpolator, so fraction
        // 0.5 asks it for the point halfway between start and end.
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        // Property.of finds getPosition and setPosition on Marker, so the animator starts from the
        // marker's current position and moves it by calling setPosition on each frame.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
        // Ten seconds, the same as the Allocated and InProgress poll interval, so each glide ends
        // about when the next fix is due.
        animator.setDuration(10000);
        animator.start();
    }

    /**
     * Returns a rotation in degrees for the marker, clockwise from north, computed from the two
     * positions. Math.atan2 gives the direction from east, -180 to 180 degrees, so the result of
     * 90 minus it lies between -90 and 270.
     */
    public double calculateBearing(LatLng startPosition, LatLng endPosition) {
        // Get the start and end co-ordinates
        double startLat = Math.toRadians(startPosition.latitude);
        double startLng = Math.toRadians(startPosition.longitude);
        double destLat = Math.toRadians(endPosition.latitude);
        double destLng = Math.toRadians(endPosition.longitude);

        double degree = Math.toDegrees(Math.atan2(Math.cos(startLat) * Math.sin(destLat) - Math.sin(startLat) * Math.cos(destLat) * Math.cos(destLng - startLng), Math.cos(destLat) * Math.sin(destLng - startLng)));

        return 90 - degree;
    }

    /**
     * Receives the driver photo from GetDriverProfileImageService as base64 text inside the same
     * quoted, escaped JSON form that the tracking receiver unwraps.
     */
    class GetDriverProfileImageResultReceiver extends ResultReceiver {
        public GetDriverProfileImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            if (result != null && !result.equals("")) {
                // The payload is coming back as a string, which is why all the \'s are there
                if (result.contains("\\")) {
                    try {
                        result = result.replaceFirst("\"","");
                        int lastQuoteIndex = result.lastIndexOf("\"");
                        StringBuilder sb = new StringBuilder(result);
                        if (lastQuoteIndex >= 0) result = sb.replace(lastQuoteIndex, lastQuoteIndex + 1, "").toString();
                        result = result.replace("\\", "");

                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject payload = jsonObject.getJSONObject("Payload");
                        // Payload.Image is base64. BitmapFactory returns null for bytes it cannot
                        // decode, and the picture shown so far then stays.
                        byte[] decodedString = Base64.decode(payload.getString("Image"), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        if (decodedByte != null) {
                            Bitmap roundedImage = getRoundedCornerBitmap(decodedByte);
                            imageView_profileImage.setImageBitmap(roundedImage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called for each tracked driver entry that passes the driverId check; the image comes back in
     * GetDriverProfileImageResultReceiver.
     */
    private void getDriverProfileImage(String driverId) {
        Intent intent = new Intent(OrderActivity.this, GetDriverProfileImageService.class);
        intent.putExtra(Constants.RECEIVER, getDriverProfileImageResultReceiver);
        intent.putExtra("driverId", driverId);
        startService(intent);
    }

    /**
     * Builds a PendingIntent with the same service and request code 4 as the scheduling calls.
     * PendingIntent matching ignores extras, so this one stands for the pending poll, and cancel
     * stops it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
        PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Method to call the RateDriverService
     */
    private void rateDriver(float rating) {
        // Fire and forget: no receiver is passed, so the outcome is not reported back to this
        // screen.
        Intent intent = new Intent(OrderActivity.this, RateDriverService.class);
        intent.putExtra("orderId", currentItem.getOrderId());
        intent.putExtra("rating", rating);
        startService(intent);
    }

    /**
     * Method to remove all information from the map relating to tracking then draw the polyline
     */
    private void drawTrackPolyline() {
        // If there is already a polyline drawn
        if(fromToPolyline != null) {
            fromToPolyline.remove();
        }

        if(pickupLocationMarker != null) {
            pickupLocationMarker.remove();
        }

        if(dropoffLocationMarker != null) {
            dropoffLocationMarker.remove();
        }

        // lineOptions is set only once ParserTask has run. Before that, or when there is no
        // dropoff, only the pins are redrawn.
        if(lineOptions != null) {
            fromToPolyline = mMap.addPolyline(lineOptions);
        }

        // Pins are always recreated rather than reused, since mMap.clear() may already have
        // removed them from the map.
        if(pickupLocationLatLng != null) {
            pickupLocationMarker =
                    mMap.addMarker(new MarkerOptions()
                            .position(pickupLocationLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
        }

        if(dropoffLocationLatLng != null) {
            dropoffLocationMarker =
                    mMap.addMarker(new MarkerOptions()
                            .position(dropoffLocationLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
        }
    }

    // ********************* Cancel the Order
    class CheckCancelFeeResultReceiver extends ResultReceiver {
        public CheckCancelFeeResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Turns the fee lookup into a confirmation dialog. Results that are empty or contain
            // no backslash show nothing, and the cancel tap then has no visible effect.
            String result = resultData.getString("result");

            if (result != null && !result.equals("")) {
                // The payload is coming back as a string, which is why all the \'s are there
                if (result.contains("\\")) {
                    try {
                        // Strip out all the unnecessary slashes
                        result = result.replaceFirst("\"", "");
                        int lastQuoteIndex = result.lastIndexOf("\"");
                        StringBuilder sb = new StringBuilder(result);
                        if (lastQuoteIndex >= 0) result = sb.replace(lastQuoteIndex, lastQuoteIndex + 1, "").toString();
                        result = result.replace("\\", "");

                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject payload = jsonObject.getJSONObject("Payload");
                        // CancelFee must be a number; a missing or non-numeric value throws
                        // JSONException, which is logged, and no dialog is shown.
                        final double cancelFee = payload.getDouble("CancelFee");

                        String message = "";
                        // A positive fee, e.g. 3.5, is named in the message as the currency sign
                        // followed by Utils.getFormattedValue(3.5). A zero or negative fee gives
                        // the plain question.
                        if (cancelFee > 0) {
                            message = "Are you sure you want to cancel this job? You will be charged " + getResources().getString(R.string.currency_sign) + Utils.getFormattedValue(cancelFee);
                        } else {
                            message = "Are you sure you want to cancel this job?";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                        // Not cancelable, so the user must answer with Yes or No.
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        // The fee shown in the dialog is the one passed on to
                                        // CancelOrderService.
                                        cancelOrder(cancelFee);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /*
        Cancels the order
    */
    private void cancelOrder(double cancelFee) {
        // The progress dialog is kept in dlg so the tracking receiver can close it once a poll
        // reports the new state; touches outside it do not dismiss it.
        dlg = new ProgressDialog(OrderActivity.this);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Cancelling your order...");
        dlg.show();

        // missedJob false marks a cancel asked for by the user; the reply arrives in
        // CancelOrderResultReceiver.
        Intent intent = new Intent(OrderActivity.this, CancelOrderService.class);
        intent.putExtra(Constants.RECEIVER, cancelOrderResultReceiver);
        intent.putExtra("orderId", currentItem.getOrderId());
        intent.putExtra("missedJob", false);
        intent.putExtra("cancelFee", cancelFee);
        startService(intent);
    }

    /**
     * The reply is a quoted plain string, not JSON, and only "Updated" counts as success.
     */
    class CancelOrderResultReceiver extends ResultReceiver {
        public CancelOrderResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            if (result != null && !result.equals("")) {
                // Strip the surrounding quotes
                result = result.replaceFirst("\"", "");
                // Dropping the first and last quote turns the quoted "Updated" into Updated; no
                // backslash removal is needed.
                int lastQuoteIndex = result.lastIndexOf("\"");
                StringBuilder sb = new StringBuilder(result);
                if (lastQuoteIndex >= 0) result = sb.replace(lastQuoteIndex, lastQuoteIndex + 1, "").toString();

                // Order has been updated
                if (result.equals("Updated")) {
                    // On success a poll is scheduled in 3 seconds under request code 4, and the
                    // state it returns, e.g. Cancelled, closes the dialog and updates the views.
                    Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                    intent.putExtra("orderId", currentItem.getOrderId());
                    if (pickupLocationLatLng != null) {
                        intent.putExtra("pickupLocationLat", String.valueOf(pickupLocationLatLng.latitude));
                        intent.putExtra("pickupLocationLon", String.valueOf(pickupLocationLatLng.longitude));
                    }

                    PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                    }
                } else {
                    // There was a problem. Inform the user
                    if(dlg != null)
                        dlg.dismiss();
                    // Any other reply closes the dialog and leaves the order on screen as it was.
                    Toast.makeText(OrderActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /*
        Cancels the order as a missed job
    */
    private void driverAllocationTimeExpired() {
        // The same cancel call with missedJob true and no cancelFee extra; its reply goes to
        // CancelOrderResultReceiver, just as for a user cancel.
        Intent intent = new Intent(OrderActivity.this, CancelOrderService.class);
        intent.putExtra(Constants.RECEIVER, cancelOrderResultReceiver);
        intent.putExtra("orderId", currentItem.getOrderId());
        intent.putExtra("missedJob", true);
        startService(intent);
    }

    /*
        Applies a mask to the bitmap to give it rounded corners
    */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Returns a new ARGB_8888 bitmap of the same size. The input must be non-null and is not
        // changed.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the alpha of this colour matters, because SRC_IN later takes the colour from the
        // source bitmap.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Calculate the corner radius based on the device resolution
        final int roundPx = (int) (12 * getBaseContext().getResources().getDisplayMetrics().density + 0.5f);

        // The corner radius is 12 dp converted to pixels, e.g. (int)(12 * 3.0 + 0.5) = 36 on a 3.0
        // density screen.
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so only the rounded rectangle becomes opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws the source only where the destination is opaque, so the photo takes the
        // rounded shape and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
