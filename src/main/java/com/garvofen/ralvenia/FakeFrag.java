/*
 * Fragment whose view is only the empty layout, inflated without attaching it to the container, so
 * it gives a blank page.
 */
package com.garvofen.ralvenia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class FakeFrag extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.empty, container, false);
		return view;
	}

}
