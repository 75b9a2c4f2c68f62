/*
 * Keeps the signed-in passenger's profile in static fields, so every caller in the process reads
 * and writes the same values without passing an instance around. Identity fields sit behind
 * getters and setters, while the payment, account and picture fields are public and written
 * directly. Two helpers format a number to two decimals and check e-mail text.
 */
package com.galsalin.passengerapp.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Patterns;

import java.util.Locale;

/**
 * The signed-in user's state, shared by every screen and service for the life of the process; the
 * usercreds preferences keep it across restarts.
 */
public class Utils {

    private static String clientId;
    private static String firstName;
    private static String lastName;
    private static String email;
    private static String mobile;
    private static String accountName;
    private static String accountId;
    private static String FCM_token;
    private static String pushNotificationRegistrationId;

    public static boolean isAccountUser = false;
    /**
     * "Stripe", "Braintree", "Cash" or "None" while the user has no default card.
     */
    public static String defaultPaymentMethod = "None";
    public static PaymentCardsItem defaultPaymentCard;

    /**
     * The Base64 picture that UploadProfileImageService sends.
     */
    public static String profileImage;
    /**
     * croppedImage, croppedImageUri and mCurrentPhotoPath each hold one value at a time, so a
     * second crop or photo replaces the first.
     */
    public static Bitmap croppedImage;
    public static Uri croppedImageUri;
    public static String mCurrentPhotoPath;

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        Utils.clientId = clientId;
    }

    public static String getFirstName() {
        return firstName;
    }

    public static void setFirstName(String firstName) {
        Utils.firstName = firstName;
    }

    public static String getLastName() {
        return lastName;
    }

    public static void setLastName(String lastName) {
        Utils.lastName = lastName;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        Utils.email = email;
    }

    public static String getMobile() {
        return mobile;
    }

    public static void setMobile(String mobile) {
        Utils.mobile = mobile;
    }

    public static String getAccountName() {
        return accountName;
    }

    public static void setAccountName(String accountName) {
        Utils.accountName = accountName;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static void setAccountId(String accountId) {
        Utils.accountId = accountId;
    }

    public static String getFCM_token() {
        return FCM_token;
    }

    public static void setFCM_token(String FCM_token) {
        Utils.FCM_token = FCM_token;
    }

    public static String getPushNotificationRegistrationId() {
        return pushNotificationRegistrationId;
    }

    public static void setPushNotificationRegistrationId(String pushNotificationRegistrationId) {
        Utils.pushNotificationRegistrationId = pushNotificationRegistrationId;
    }

    /**
     * Two decimals with a dot, whatever the phone's locale: 3.5 gives "3.50".
     */
    public static String getFormattedValue(double value) {
        // Negative values keep their sign, so -1 gives "-1.00", and no grouping separator is
        // added, so 1234.5 gives "1234.50".
        return String.format(Locale.US, "%.2f", value);
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
