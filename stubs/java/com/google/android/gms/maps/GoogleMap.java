/*
 * Stand-in for the Maps API's map: no tiles are drawn. Its view is a plain list with one text
 * per marker (the marker's title); clicking that text is a tap on the marker and goes to the
 * marker-click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final LinearLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        TextView label = new TextView(view.getContext());
        label.setText(marker.getTitle());
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null)
                    markerClickListener.onMarkerClick(marker);
            }
        });
        markers.add(marker);
        labels.add(label);
        view.addView(label);
        return marker;
    }

    /** Called by Marker.remove(). */
    public void removeMarker(Marker marker) {
        int i = markers.indexOf(marker);
        if (i >= 0) {
            markers.remove(i);
            view.removeView(labels.remove(i));
        }
    }

    public void moveCamera(CameraUpdate update) {
        // the plain view shows no map area, so there is no camera to move
    }

    public void clear() {
        markers.clear();
        labels.clear();
        view.removeAllViews();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
