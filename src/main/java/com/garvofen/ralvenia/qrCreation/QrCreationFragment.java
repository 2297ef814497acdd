/*
 * Lists the top-level creation choices and starts the matching activity on a tap: the first row
 * opens the code type menu and the second the saved-codes page, while taps on any further rows do
 * nothing.
 */
package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.adapter.CreateMenuFragmentListItemAdapter;

public class QrCreationFragment extends SherlockFragment {
	private static final String TAG = "MT_MENU_FRAGMENT_CREATE";

	private View view;
	private ListView qrTypeList;
	private CreateMenuFragmentListItemAdapter listItemAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_qr_creation, container, false);

		qrTypeList = (ListView) view.findViewById(R.id.qr_type_list);

		// The adapter decides the rows, so the click positions below must keep matching its order.
		listItemAdapter = new CreateMenuFragmentListItemAdapter(getSherlockActivity());
		qrTypeList.setAdapter(listItemAdapter);
		qrTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, int position, long id) {
				switch(position) {
	        	case 0: {
	        		startActivity(new Intent(getSherlockActivity(), QrCreationMenuActivity.class));
	                break;
	        	}
	        	case 1: {
	        		startActivity(new Intent(getSherlockActivity(), MyCodesActivity.class));
	                break;
	        	}
	        }
			}
		});

		return view;
	}

	/**
	 * Lets the host restore a scroll position; before onCreateView has run the list is null and
	 * the call is ignored.
	 */
	public void setPosition(int firstVisiblePosition, int top) {
		if (qrTypeList != null) {
			qrTypeList.setSelectionFromTop(firstVisiblePosition, top);
		}
	}

}
