/*
 * Mutable holder for one card's display and state values, filled field by field through its
 * setters and read by the card list adapter. getExpiry derives the printed expiry from the stored
 * month and year strings.
 */
package com.galsalin.passengerapp.utils;

/**
 * One payment method in a card list: a Stripe or Braintree card, or the "Account" entry (no id).
 */
public class PaymentCardsItem {

    private String cardId;
    private String cardBrand;
    private String cardNumberLast4;
    private String month;
    private String year;
    private String imageUrl;
    private boolean isDefault;
    private boolean isExpired;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getCardNumberLast4() {
        return cardNumberLast4;
    }

    public void setCardNumberLast4(String cardNumberLast4) {
        this.cardNumberLast4 = cardNumberLast4;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    /**
     * Expiry as "MM/YYYY".
     */
    public String getExpiry() {
        // Pads a one-character month with a leading zero and appends the year unchanged: month "3"
        // gives "03/" followed by the year, and month "12" stays "12". The result has the MM/YYYY
        // form only when the year string has four digits.
        return (month.length() == 1 ? "0" + month : month) + "/" + year;
    }
}
