/*
 * Holds one order's values as strings exactly as they were set, with one getter and one setter per
 * field and no parsing or checks. Any conversion, such as reading coordinates, the price or the
 * rating, is left to the code that reads them. An order has a pickup side and a drop-off side, and
 * each side is split into text, postcode and one combined coordinate string.
 */
package com.galsalin.passengerapp.utils;

/**
 * One order of the passenger as the order list and OrderActivity show it; every value is the
 * server's text.
 */
public class RecentOrdersItem {

    private String orderId;
    private String fromLocation;
    private String fromLocationPostcode;
    /**
     * Latitude and longitude share one string in whatever format the setter received, so a reader
     * must split and parse it.
     */
    private String fromLocationLatLong;
    private String toLocation;
    private String toLocationPostcode;
    private String toLocationLatLong;
    /**
     * State is free text with no fixed set of values in this class; readers compare it against the
     * exact wording that was stored.
     */
    private String state;
    /**
     * Rating and totalPrice stay text, so sorting or summing them needs parsing first; as strings,
     * "10" sorts before "9".
     */
    private String rating;
    private String totalPrice;
    private String paymentType;
    /**
     * partnerId and partnerName are set independently, and nothing here keeps them in step.
     */
    private String partnerId;
    private String partnerName;
    /**
     * pickupTime is kept as text, so ordering orders by time needs parsing first.
     */
    private String pickupTime;
    private String vehicleType;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(String fromLocation) {
        this.fromLocation = fromLocation;
    }

    public String getFromLocationPostcode() {
        return fromLocationPostcode;
    }

    public void setFromLocationPostcode(String fromLocationPostcode) {
        this.fromLocationPostcode = fromLocationPostcode;
    }

    public String getFromLocationLatLong() {
        return fromLocationLatLong;
    }

    public void setFromLocationLatLong(String fromLocationLatLong) {
        this.fromLocationLatLong = fromLocationLatLong;
    }

    public String getToLocation() {
        return toLocation;
    }

    public void setToLocation(String toLocation) {
        this.toLocation = toLocation;
    }

    public String getToLocationPostcode() {
        return toLocationPostcode;
    }

    public void setToLocationPostcode(String toLocationPostcode) {
        this.toLocationPostcode = toLocationPostcode;
    }

    public String getToLocationLatLong() {
        return toLocationLatLong;
    }

    public void setToLocationLatLong(String toLocationLatLong) {
        this.toLocationLatLong = toLocationLatLong;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
