/*
 * Holds the app's fixed values as static final fields: server base addresses, order and driver
 * state strings, payment models, methods and strategy codes, operator identifiers, keys built from
 * the package name, trip-phase codes, and vehicle type codes with their text names.
 * FlavourConstants builds its per-build settings by picking from these values, so the two classes
 * must stay in step when a value is renamed or removed. The class keeps no mutable state; every
 * member is a constant.
 */
package com.galsalin.passengerapp.utils;

public final class Constants {

    /**
     * FlavourConstants.url_address selects one of these three base addresses; only TEST_URL and
     * LIVE_URL end in an /api segment, so switching to LOCALHOST_URL changes the path prefix as
     * well as the host.
     */
    public static final String LOCALHOST_URL = "https://dev-tunnel.example";
    public static final String TEST_URL = "https://test-hub.example/api";
    public static final String LIVE_URL = "https://hub.example/api";
    /**
     * Order states are plain case-sensitive strings; "NotAllocated" ends with "Allocated", so a
     * contains or endsWith test would confuse the two, and only an exact equals check tells them
     * apart.
     */
    public static final String ORDER_STATE_NOTALLOCATED = "NotAllocated";
    public static final String ORDER_STATE_ALLOCATED = "Allocated";
    public static final String ORDER_STATE_LATER = "Later";
    public static final String ORDER_STATE_COMPLETE = "Complete";
    public static final String ORDER_STATE_CANCELLED = "Cancelled";
    public static final String ORDER_STATE_NODRIVERS = "NoDrivers";
    public static final String ORDER_STATE_INPROGRESS = "InProgress";
    public static final String ORDER_STATE_HOLD = "Hold";
    public static final String ORDER_STATE_MISSED = "Missed";
    public static final String ORDER_STATE_NOSHOW = "NoShow";

    /**
     * Payment model names, a separate set from the payment method names and the integer payment
     * strategy codes further down.
     */
    public static final String PAYMENT_MODEL_METER = "Meter";
    public static final String PAYMENT_MODEL_FIXED = "Fixed";
    public static final String PAYMENT_MODEL_TIMELY = "Timely";

    /**
     * Operator identifiers whose string values often bear no relation to the constant names, so
     * read the value here rather than infer it from the name; case also varies between values, and
     * FlavourConstants.taxiOperatorId selects one of them.
     */
    public static final String CONNEXIONCARS = "Connexion";
    public static final String JIMMYSTAXIS = "Jimmystaxis";
    public static final String CLOUDCARS = "cloudcars";
    public static final String HOLATAXI = "opus482";
    public static final String CAB365 = "Brenton";
    public static final String UNITYCARS = "unity";
    public static final String MEL24SEVENTAXI ="mel24seven";
    public static final String CATCARS = "cat310718";
    public static final String NINESIXSIXCARS = "Admin";
    public static final String MMCARS = "Marlo";
    public static final String ZOOM = "zoom";
    public static final String EPASSENGER = "epassenger";
    public static final String TESTUNIONCARS = "unioncars";
    public static final String LETSGO = "deranacabskandy";
    public static final String UNIONCARS = "Union";
    public static final String MCKENZIESHUTTLE = "Tevald";
    public static final String WAMBAMM = "Wambamm";
    public static final String COMPAREMANANDVAN = "admin0650";
    public static final String SHIELD = "shieldexecutive";
    public static final String DACIANS = "vardel";
    public static final String WADDENA = "lorn517";
    public static final String ASAPP = "ASAPP";
    public static final String KULOCAR = "kulocar";
    public static final String S7LOGISTICS = "S7Logistics";
    public static final String OTH = "othminicabs";
    public static final String KIDSGUARDIANS = "kidsguardians";
    public static final String LOOKTAXI = "looktaxi";
    public static final String A2BBEDWORTHTAXIS = "Quenrid";
    public static final String HUNTEREXPRESS = "hunterexpress";
    public static final String ALCHEMYGLOBAL = "AlchemyOps";
    public static final String ARIELTAXIS = "Arendtecltd";
    public static final String MANCHESTERTAXI = "manchestertaxi";
    public static final String MOCAB = "MoCabSystem";
    public static final String ITAXIEXETER = "Itaxiexe";
    public static final String RIDEHAIL = "ridehail";

    /**
     * Payment method names; FlavourConstants.paymentMethod holds one of these four.
     */
    public static final String Cash = "Cash";
    public static final String Account = "Account";
    public static final String Braintree = "Braintree";
    public static final String Stripe = "Stripe";

    /**
     * Payment strategy codes 0 to 3, chosen through FlavourConstants.selectedPaymentStrategy;
     * being plain ints, any value outside 0..3 matches none of them.
     */
    public static final int CashOnly = 0;
    public static final int CashAndCard = 1;
    public static final int CardOnly = 2;
    public static final int CashAndCardComingSoon = 3;

    public static final String TAG = "MSG";
    /**
     * Two distinct result codes, 0 for success and 1 for failure, so a check against
     * SUCCESS_RESULT treats every other value as not successful.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String PACKAGE_NAME = "com.galsalin.passengerapp";
    /**
     * Derived from PACKAGE_NAME, so these keys become "com.galsalin.passengerapp.RECEIVER" and so on;
     * renaming the package changes every key built here.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    /**
     * Trip-phase codes: Standard is 0, WaitinForDriverToPickup is 1 and TravelingToDestination is
     * 2; the declaration order differs from the numeric order, so go by the values, not the line
     * position.
     */
    public static final int Standard = 0;
    public static final int TravelingToDestination = 2;
    public static final int WaitinForDriverToPickup = 1;

    /**
     * A fixed client id of "1", held as a String rather than an int.
     */
    public static final String DummyClientId = "1";

    /**
     * Vehicle type codes run from 1 to 18 with no gaps and no 0; each has a matching *_TEXT name
     * below and an is*served flag in FlavourConstants, and FlavourConstants.defaultCarType uses
     * CAR (1).
     */
    public static final int CAR = 1;
    public static final int MPV = 2;
    public static final int MINIBUS = 3;
    public static final int COACH = 4;
    public static final int EXEC = 5;
    public static final int LUX = 6;
    public static final int EXECMPV = 7;
    public static final int ESTATE = 8;
    public static final int MPV7 = 9;
    public static final int BLACKCAB = 10;
    public static final int SMALLVAN = 11;
    public static final int MEDIUMVAN = 12;
    public static final int LARGEVAN = 13;
    public static final int GIANTVAN = 14;
    public static final int MOTORCYCLE = 15;
    public static final int PRESTIGECAR = 16;
    public static final int TUKTUK = 17;
    public static final int NANOCAR = 18;

    /**
     * Text names for the vehicle codes above; nothing in code links a code to its text, and some
     * names differ from the code names, e.g. EXEC pairs with "ExecutiveCar", so adding a vehicle
     * type means adding the code, the text and a served flag by hand.
     */
    public static final String CAR_TEXT = "Car";
    public static final String MPV_TEXT = "MPV";
    public static final String MINIBUS_TEXT = "MiniBus";
    public static final String COACH_TEXT = "Coach";
    public static final String EXEC_TEXT = "ExecutiveCar";
    public static final String LUX_TEXT = "LuxuryCar";
    public static final String EXECMPV_TEXT = "ExecutiveMPV";
    public static final String ESTATE_TEXT = "EstateCar";
    public static final String MPV7_TEXT = "MPV7";
    public static final String BLACKCAB_TEXT = "BlackCab";
    public static final String SMALL_VAN_TEXT = "SmallVan";
    public static final String MEDIUM_VAN_TEXT = "MediumVan";
    public static final String LARGE_VAN_TEXT = "LargeVan";
    public static final String GIANT_VAN_TEXT = "GiantVan";
    public static final String MOTORCYCLE_TEXT = "MotorCycle";
    public static final String PRESTIGE_CAR_TEXT = "PrestigeCar";
    public static final String TUKTUK_TEXT = "TukTuk";
    public static final String NANO_CAR_TEXT = "NanoCar";

    /**
     * AppNameAndVersion repeats the AppVersion text instead of building on it the way RECEIVER
     * builds on PACKAGE_NAME, so a version change must edit both lines.
     */
    public static final String AppNameAndVersion = "Android v10.7.0";
    public static final String AppVersion = "v10.7.0";

    /**
     * Driver status strings; DRIVER_STATUS_ALLOCATED has the same value as ORDER_STATE_ALLOCATED,
     * so a bare "Allocated" string cannot by itself say which of the two sets it came from.
     */
    public static final String DRIVER_STATUS_ALLOCATED = "Allocated";
    public static final String DRIVER_STATUS_DRIVING_TO_PICKUP = "DrivingToPickup";
    public static final String DRIVER_STATUS_ARRIVED_AT_PICKUP = "ArrivedAtPickup";
    public static final String DRIVER_STATUS_DRIVING_TO_DESTINATION = "DrivingToDestination";
}
