package com.hp.essn.iss.ilo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.essn.iss.ilo.iec.spa.R;

/**
 * Fragment whose view is the selectilo_alltab layout, inflated for the container it is given,
 * which the fragment manager adds it to.
 */
public class AlliLOFragment extends Fragment {
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		return inflater.inflate(R.layout.selectilo_alltab, container, false);
	}
}
