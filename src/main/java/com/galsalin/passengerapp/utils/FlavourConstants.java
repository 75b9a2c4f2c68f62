/*
 * Fixes per-build settings by choosing among Constants values: the server address, the operator
 * identifier, the payment method and strategy, the default vehicle type, booking and
 * phone-verification switches, a map search box, and one served flag for each vehicle code. Every
 * field is static final, so changing a setting means editing this class and rebuilding.
 */
package com.galsalin.passengerapp.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class FlavourConstants {

    public static final String paymentMethod = Constants.Stripe;

    public static final int defaultCarType = Constants.CAR;

    public static final boolean isComparisonApp = false;
    public static final String url_address = Constants.LIVE_URL;

    public static final String taxiOperatorId = Constants.MCKENZIESHUTTLE;
    public static final boolean doPhoneVerification = true;
    public static final int phoneNumberLength = 12;
    public static final boolean isCountryCodeClickable = true;
    /**
     * CardOnly is code 2 in Constants.
     */
    public static final int selectedPaymentStrategy = Constants.CardOnly;

    public static final boolean isDropoffPostCodeVisible = true;
    public static final boolean isDropoffRequired = false;

    public static final boolean showLogoAboveSplashBackgroundImage = true;

    /**
     * LatLngBounds.Builder grows a box to contain every included point, so these two points give a
     * south-west corner of (47.249407, -151.812809) and a north-east corner of (83.510236,
     * -50.637194); the order of the include calls does not change the result.
     */
    public static final LatLngBounds placeSearchBounds = new LatLngBounds.Builder()
            .include(new LatLng(83.510236, -50.637194))
            .include(new LatLng(47.249407, -151.812809)).build();

    /**
     * As an Android FileProvider authority, this string must match the authority the app's
     * manifest declares for that provider.
     */
    public static final String fileProvider = "com.galsalin.passengerapp.mckenzieshuttle.fileprovider";

    public static final boolean isTimelyBookingEnabled = true;

    public static final boolean isAdvancedBookingEnabled = true;

    /**
     * One flag per vehicle code in Constants, from CAR through NANOCAR; here CAR, MPV and COACH
     * are true and the other fifteen are false, and defaultCarType (CAR) is among the served
     * types, which should stay so if these flags change.
     */
    public static final boolean isCARserved = true;
    public static final boolean isMPVserved = true;
    public static final boolean isMINIBUSserved = false;
    public static final boolean isCOACHserved = true;
    public static final boolean isEXECserved = false;
    public static final boolean isLUXserved = false;
    public static final boolean isEXECMPVserved = false;
    public static final boolean isESTATEserved = false;
    public static final boolean isMPV7served = false;
    public static final boolean isBLACKCABserved = false;
    public static final boolean isSMALLVANserved = false;
    public static final boolean isMEDIUMVANserved = false;
    public static final boolean isLARGEVANserved = false;
    public static final boolean isGIANTVANserved = false;
    public static final boolean isMOTORCYCLEserved = false;
    public static final boolean isPRESTIGECARserved = false;
    public static final boolean isTUKTUKserved = false;
    public static final boolean isNANOCARserved = false;
}
