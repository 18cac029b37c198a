// Stand-in for Google Maps (play-services-maps): the map fragment. Called members only. Its view
// is the stand-in MapView; getMapAsync hands the GoogleMap over on the main thread once that view
// exists, as the real fragment does once the map is loaded.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext().getApplicationContext());
        }
        MapView view = new MapView(inflater.getContext(), map);
        view.setId(View.generateViewId());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.view = null;
        }
    }

    /**
     * There is no main-thread check here, but the library's getMapAsync must be called on the main
     * thread and throws IllegalStateException otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && map.view != null) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
