/*
 * Shows a loading screen whose single image pulses with the progress_anim animation, its duration
 * set in code to 1000 ms.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;

public class LoadingFragment extends BaseFragment {

	private ImageView fragment_loading_iv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_loading, null, false);
		initFields(view);
		return view;
	}

	private void initFields(View view) {
		fragment_loading_iv = view.findViewById(R.id.fragment_loading_iv);

		// Any failure while loading or starting the animation is logged through
		// Core.writeLogError. The view is still returned, just without the animation.
		try {
			initActions();
		} catch (Exception e) {
			Core.writeLogError(TAG, e);
		}
	}

	private void initActions() throws Exception {

		Animation pulse = AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.progress_anim);
		pulse.setDuration(1000);
		fragment_loading_iv.startAnimation(pulse);

	}

}
