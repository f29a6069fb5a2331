/*
 * Hands the layout, its text view and the choices straight to ArrayAdapter and adds no behaviour
 * of its own.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * List adapter of the power menu: one row of the given layout for each choice.
 */
public class SpecialAdapter extends ArrayAdapter<String> {
	public SpecialAdapter(Context context, int resource, int textViewResourceId, String[] choices) {
		super(context, resource, textViewResourceId, choices);
	}
}
