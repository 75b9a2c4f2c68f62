/*
 * Stand-in for Google Play services' map (GoogleMap): a plain working map model with a simple
 * view, not the real library.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map behind a SupportMapFragment. It keeps its markers, polylines and camera, and draws them
 * on a plain view: a light background, each polyline as a line and each marker as a dot, placed
 * by an equirectangular projection around the camera target (256 dp per 360 degrees at zoom 0,
 * doubling with each zoom level) in the part of the view left by setPadding. Its my-location
 * layer takes GPS fixes from the phone's LocationManager.
 */
public final class GoogleMap {

    /** Told each my-location fix while the my-location layer is on. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Told the new camera after each camera move. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final float density;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;
    private Location myLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    /** The view SupportMapFragment shows. */
    final View view;

    GoogleMap(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                for (Polyline line : polylines) {
                    paint.setColor(line.getColor());
                    paint.setStrokeWidth(line.getWidth());
                    List<LatLng> points = line.getPoints();
                    for (int i = 1; i < points.size(); i++) {
                        canvas.drawLine(x(points.get(i - 1)), y(points.get(i - 1)),
                                x(points.get(i)), y(points.get(i)), paint);
                    }
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffd32f2f);
                for (Marker marker : markers) {
                    canvas.drawCircle(x(marker.getPosition()), y(marker.getPosition()), 6 * density, paint);
                }
            }
        };
        view.setBackgroundColor(0xffeeeee6);
    }

    private float pixelsPerDegree(float zoom) {
        return (float) (256 * density * Math.pow(2, zoom) / 360);
    }

    private float x(LatLng point) {
        float centre = paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
        return centre + (float) (point.longitude - camera.target.longitude) * pixelsPerDegree(camera.zoom);
    }

    private float y(LatLng point) {
        float centre = paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
        return centre - (float) (point.latitude - camera.target.latitude) * pixelsPerDegree(camera.zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * Moves the camera at once. A bounds update centres on the rectangle and, once the view has a
     * size, takes the largest zoom (at most 21) at which it fits inside the padded view.
     */
    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            float width = view.getWidth() - paddingLeft - paddingRight - 2 * update.padding;
            float height = view.getHeight() - paddingTop - paddingBottom - 2 * update.padding;
            if (width > 0 && height > 0) {
                double lngSpan = update.bounds.northeast.longitude - update.bounds.southwest.longitude;
                double latSpan = update.bounds.northeast.latitude - update.bounds.southwest.latitude;
                double fit = Math.min(width / lngSpan, height / latSpan) / pixelsPerDegree(0);
                zoom = (float) Math.min(21, Math.log(fit) / Math.log(2));
            }
        }
        camera = new CameraPosition(update.target, zoom);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Same as moveCamera: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Turns the my-location layer on or off. On, it listens to the GPS provider on the main
     * looper and hands the phone's last known fix, if any, on as the first one (posted).
     * Needs the fine location permission, as on a phone.
     */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    locationListener, Looper.getMainLooper());
            final Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        locationListener.onLocationChanged(last);
                    }
                });
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }
    }

    /** The last fix of the my-location layer, or null before the first one. */
    public Location getMyLocation() {
        return myLocation;
    }
}
