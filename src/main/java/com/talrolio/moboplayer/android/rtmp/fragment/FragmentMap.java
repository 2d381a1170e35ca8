package com.talrolio.moboplayer.android.rtmp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapView;
import com.talrolio.moboplayer.android.rtmp.R;

public class FragmentMap extends Fragment {
	MapView mMapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_map_layout, null);
		// The map view is created in code and added to the inflated layout, and is not declared in
		// the layout file.
		mMapView = new MapView(getActivity(), new BaiduMapOptions());
		layout.addView(mMapView);
		return layout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only visibility is toggled on pause and resume; the map view itself is destroyed just in
		// onDestroyView.
		mMapView.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mMapView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each view has its own map view, destroyed with it.
		mMapView.onDestroy();
	}
}
