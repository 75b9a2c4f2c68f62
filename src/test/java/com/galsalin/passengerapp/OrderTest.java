/*
 * Exercises OrderActivity after a booking made through book(). It covers tracking through the
 * order states as "wait" steps pass, the cancel dialog and its fee, calling the driver, rating and
 * feedback, later pickups and reopening orders from My orders. Some tests reach into the activity:
 * they send hand-built Bundles to OrderActivity.trackDriverToPickupResultReceiver or to the photo
 * receiver, cancel the pending TrackDriverToPickupService alarm, or call openOrder by reflection.
 * GraphicsMode NATIVE makes Robolectric draw real bitmaps, so a pixel of the driver's photo can be
 * read.
 */
package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.ImageView;
import android.widget.RatingBar;
import com.galsalin.passengerapp.activities.OrderActivity;
import com.galsalin.passengerapp.services.TrackDriverToPickupService;
import com.galsalin.passengerapp.utils.RecentOrdersItem;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Tracking, cancelling, calling and rating an order (OrderActivity), booked from the booking screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest extends AppTest {

    /** Signs up at the Art Gallery and books a ride of the type to Science World with a new card. */
    private void book(String vehicle, String when) throws Exception {
        run("wait 3", "gps 49.2827 -123.1207");
        signUp("Ann", "ann@example.com", "secret12", "6045550199");
        // A test that books again after this reuses the saved card by tapping textView_cardNumber
        // and does not add another.
        run("type editText_dropoffSearch Science World", "tap button_searchDropoff", "tap textView_address",
                "tap " + vehicle, "tap " + when, "tap button_getPrice", "tap button_book", "tap button_addNewCard",
                "type bt_card_form_card_number 4242424242424242", "type bt_card_form_expiration 1230", "back",
                "type bt_card_form_cvv 123", "tap button_addCard", "tap textView_cardNumber", "tap button_selectCard");
        assertEquals("OrderActivity", activity());
    }

    /**
     * Four decimals with Locale.US give a stable, dot-separated key; for example 49.28270 becomes
     * "49.2827".
     */
    private static String at(LatLng p) {
        return String.format(Locale.US, "%.4f,%.4f", p.latitude, p.longitude);
    }

    /**
     * The trailing space makes "#textView_orderStatus " miss any id that merely begins with that
     * text.
     */
    private boolean shown(String id) {
        return screen().contains("#" + id + " ");
    }

    @Test
    public void trackTheDriverFromAllocationToTheFareOnTheMap() throws Exception {
        book("Car", "Now");
        // Before a driver is allocated only the pickup and drop-off markers exist.
        assertEquals(2, d.map().getMarkers().size());
        List<LatLng> route = d.map().getPolylines().get(0).getPoints();
        // the stand-in's L-shaped route, decoded: along the pickup's latitude, then to the drop-off
        assertEquals("49.2827,-123.1207 49.2827,-123.1038 49.2734,-123.1038",
                at(route.get(0)) + " " + at(route.get(4)) + " " + at(route.get(route.size() - 1)));
        // The first poll reports allocating; the second, three seconds later, brings the driver.
        run("wait 3");
        assertShows("Allocating a driver within 2 min.");
        run("wait 3");
        assertShows("#textView_orderStatus \"DRIVER IS ON THEIR WAY\"");
        assertShows("#textView_liveETA \"1 min\"");
        assertShows("#textView_mainDriverName \"Harjit Sandhu\"");
        assertShows("#textView_mainVehicleBrand \"Toyota Prius, white\"");
        assertShows("#textView_mainDriverBadgeNumber \"VC-2231\"");
        assertShows("#textView_driverRating \"4.8\"");
        // The driver's marker has no title, so the dump prints "null".
        assertShows("map marker \"null\" 49.28400,-123.11600");
        ImageView photo = (ImageView) d.find("imageView_profileImage");
        // the driver's portrait (a light head in the middle), not the grey placeholder
        assertEquals(0xffe8e8e8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(48, 38));
        run("wait 10");
        assertShows("DRIVER HAS ARRIVED");
        Marker driver = d.map().getMarkers().get(0);
        assertEquals("49.2827,-123.1207", at(driver.getPosition()));
        // it drove west-south-west to the pickup and turned that way (clockwise from north)
        assertEquals(247, driver.getRotation(), 1);
        run("wait 10");
        assertShows("DRIVING TO DESTINATION");
        // Once the car heads to the destination the live ETA is hidden.
        assertFalse(shown("textView_liveETA"));
        run("wait 50");
        // The final fare equals the quote, and the status line gives way to the fare panel.
        assertShows("#textView_orderFinalFareValue \"$7.91\"");
        assertFalse(shown("textView_orderStatus"));
        assertEquals(2, d.map().getMarkers().size());
    }

    @Test
    public void cancelNamesTheFeeOnlyOnceADriverIsAllocatedAndNoKeepsTheOrder() throws Exception {
        book("Car", "Now");
        // Cancelling before allocation: the dialog names no fee.
        run("wait 3", "tap Cancel order");
        assertShows("#message \"Are you sure you want to cancel this job?\"");
        // "No" keeps the order, and the next poll still allocates the driver.
        run("tap No", "wait 3");
        assertShows("DRIVER IS ON THEIR WAY");
        run("tap Cancel order");
        // After allocation the same dialog adds the cancellation fee.
        assertShows("#message \"Are you sure you want to cancel this job? You will be charged $5.00\"");
        run("tap Yes");
        assertShows("Cancelling your order...");
        run("wait 3");
        assertShows("#textView_orderStatus \"This order has been cancelled\"");
        assertShows("\"Rebook\"");
        assertFalse(screen().contains("Cancel order"));
        assertFalse(shown("textView_mainDriverName"));
        // Twenty more seconds show that later polls do not bring back the tracking view of a
        // cancelled order.
        run("wait 20");
        assertShows("This order has been cancelled");
    }

    @Test
    public void callTheDriverOpensTheDiallerOrSaysThereIsNoNumber() throws Exception {
        book("Car", "Now");
        // Two polls are needed to reach an allocated driver; the dial intent is recorded in
        // d.otherApps.
        run("wait 3", "wait 3", "tap Call driver");
        assertEquals("android.intent.action.DIAL tel:+16045550111", d.otherApps.get(d.otherApps.size() - 1));
        // Back on the booking screen a Coach is booked with the saved card; the same pickup and
        // drop-off carry over.
        run("back", "tap Coach", "tap button_getPrice", "tap button_book", "tap textView_cardNumber",
                "tap button_selectCard", "wait 3", "wait 3");
        assertShows("#textView_mainDriverName \"Tom Becker\"");
        // An unchanged d.otherApps count proves no dialler was started for a driver without a
        // number.
        int apps = d.otherApps.size();
        run("tap Call driver");
        assertEquals("Sorry, there is no phone number for this driver.", d.toast());
        assertEquals(apps, d.otherApps.size());
    }

    @Test
    public void rateACompletedRideAndSendFeedbackThenMyOrdersShowsItRated() throws Exception {
        book("Car", "Now");
        // The tracking test reached the final fare after 3 + 3 + 10 + 10 + 50 = 76 s, so 80 s puts
        // this ride past completion. Submitting with no stars set only toasts.
        run("wait 80", "tap button_submitRating");
        assertEquals("Please, set your rating first...", d.toast());
        run("tap button_emailFeedback");
        // The feedback e-mail goes through a chooser, with the order id in its subject.
        assertEquals("chooser: android.intent.action.SEND type=message/rfc822 android.intent.extra.EMAIL=[feedback@example.com]"
                + " android.intent.extra.SUBJECT=Feedback re Order 5001", d.otherApps.get(d.otherApps.size() - 1));
        run("type ratingBar_orderRating 4", "tap button_submitRating");
        // Submitting a rating closes the order and returns to the booking screen.
        assertEquals("MainActivity", activity());
        openFromMyOrders("5001");
        assertShows("#textView_arrivalInfoRateJourney \"You Rated\"");
        RatingBar stars = (RatingBar) d.find("ratingBar_orderRating");
        assertEquals(4, stars.getRating(), 0);
        // Reopened, the bar shows the stored rating and is read-only.
        assertTrue(stars.isIndicator());
        assertShows("\"Rebook\"");
        assertFalse(shown("button_submitRating") || shown("button_emailFeedback"));
    }

    @Test
    public void laterPickupShowsTheLaterPanelAndStopsPolling() throws Exception {
        book("Car", "In 30 min");
        run("wait 3");
        assertShows("#textView_orderStatus \"Later\"");
        assertShows("\"Cancel order\"");
        assertShows("\"Rebook\"");
        // A later pickup has no driver yet, so Call driver is not offered.
        assertFalse(screen().contains("Call driver"));
        // an answer that is not the server's quoted form (no backslash) changes nothing
        Bundle unquoted = new Bundle();
        unquoted.putString("result", "{\"Payload\":{\"OrderState\":\"Cancelled\",\"Price\":0,\"NearestDrivers\":[]}}");
        // The receiver is a static field, so the test can deliver a result to the open activity
        // directly.
        OrderActivity.trackDriverToPickupResultReceiver.send(0, unquoted);
        // Ten seconds pass with no poll changing the Later panel, so the status line stays as it
        // was.
        run("wait 10");
        assertShows("#textView_orderStatus \"Later\"");
    }

    @Test
    public void noFreeDriverKeepsAllocatingAndClosingTheScreenCancelsThePendingPoll() throws Exception {
        book("Coach", "Now");
        // closed before its first poll: no driver is offered this order
        run("back", "wait 10");
        // so the only coach is still free for the next booking, which takes it
        run("tap button_getPrice", "tap button_book", "tap textView_cardNumber", "tap button_selectCard", "wait 3");
        assertShows("Allocating a driver within 2 min.");
        run("back");
        openFromMyOrders("5001");
        // Three polls later 5001 is still allocating, with no driver details and no Call driver.
        run("wait 3", "wait 3", "wait 3");
        assertShows("#textView_orderStatus \"Allocating a driver within 2 min.\"");
        assertShows("\"Cancel order\"");
        assertFalse(shown("textView_mainDriverName") || screen().contains("Call driver"));
    }

    @Test
    public void anOrderOpenedWithoutTheLocationPermissionIsTrackedOnceItIsGranted() throws Exception {
        book("Car", "Now");
        run("back");
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        // With fine location denied, reopening the order asks for it with request code 1 and draws
        // no markers.
        phone.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openFromMyOrders("5001");
        Activity order = d.activity();
        assertEquals(1, shadowOf(order).getLastRequestedPermission().requestCode);
        assertEquals(0, d.map().getMarkers().size());
        // The grant is set on the shadow before the callback, so the activity sees the permission
        // as held when it handles the result.
        phone.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        order.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED}); // the user grants it
        run("wait 0");
        // Once granted the pickup and drop-off markers appear, and tracking goes on to allocation.
        assertEquals(2, d.map().getMarkers().size());
        run("wait 3");
        assertShows("Allocating a driver within 2 min.");
    }

    @Test
    public void anOrderWithAnUnknownPickupIsTrackedAndItsRebookKeepsThePhonesPickup() throws Exception {
        book("Car", "Now");
        run("back");
        // the order as My orders would list it when its pickup has no coordinates
        RecentOrdersItem item = new RecentOrdersItem();
        item.setOrderId("5001");
        item.setFromLocation("Art Gallery");
        item.setFromLocationPostcode("Unknown");
        item.setFromLocationLatLong("Unknown,Unknown");
        item.setToLocation("Science World");
        item.setToLocationPostcode("Unknown");
        item.setToLocationLatLong("Unknown,Unknown");
        item.setState("NotAllocated");
        item.setTotalPrice("7.91");
        item.setPaymentType("Stripe");
        // openOrder is reached by reflection with false as its second argument, the way My orders
        // would open this item.
        ReflectionHelpers.callInstanceMethod(d.activity(), "openOrder",
                ClassParameter.from(RecentOrdersItem.class, item), ClassParameter.from(boolean.class, false));
        run("wait 0", "wait 3", "wait 3"); // the phone starts OrderActivity, which takes the position fix
        assertShows("DRIVER IS ON THEIR WAY");
        // Cancelling first makes Rebook available on the order screen.
        run("tap Cancel order", "tap Yes", "wait 3", "tap Rebook");
        assertEquals("MainActivity", activity());
        // The rebooked pickup falls back to the phone's own fix from book(), 49.2827,-123.1207.
        assertShows("map marker \"Pickup\" 49.28270,-123.12070");
    }

    @Test
    public void anUnreadableTrackingResultIsPolledAgainAndAnUnreadablePhotoKeepsThePicture() throws Exception {
        book("Car", "Now");
        run("wait 3", "wait 3");
        assertShows("DRIVER IS ON THEIR WAY");
        ImageView photo = (ImageView) d.find("imageView_profileImage");
        Object shown = photo.getDrawable();
        Bundle noPicture = new Bundle();
        // The payload has an empty Image, so no picture can be decoded from it.
        noPicture.putString("result", JSONObject.quote("{\"Payload\":{\"Image\":\"\"}}"));
        ((ResultReceiver) ReflectionHelpers.getField(d.activity(), "getDriverProfileImageResultReceiver")).send(0, noPicture);
        run("wait 0");
        // assertSame checks identity: the very same drawable is still shown, not a new
        // placeholder.
        assertSame(shown, photo.getDrawable());

        // the pending poll is gone, and the result in its place has a driver entry without a position
        Context app = RuntimeEnvironment.getApplication();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(app, 4,
                new Intent(app, TrackDriverToPickupService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        Bundle noPosition = new Bundle();
        noPosition.putString("orderId", "5001");
        // The driver entry has a state but no position.
        noPosition.putString("result", JSONObject.quote("{\"Payload\":{\"OrderState\":\"Allocated\",\"Price\":0,"
                + "\"NearestDrivers\":[{\"DriverId\":\"7001\",\"DriverState\":\"DrivingToPickup\"}]}}"));
        OrderActivity.trackDriverToPickupResultReceiver.send(0, noPosition);
        // Polling still goes on afterwards, and the ride reaches the arrived state on time.
        run("wait 10");
        assertShows("DRIVER HAS ARRIVED");
    }
}
