/*
 * Adapts a database Cursor for an Android list, holding an inflater, a context and a TextView
 * supplied at construction.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SPA_CursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	TextView theme_id;

	/**
	 * autoRequery goes straight to CursorAdapter; this constructor stores no inflater, context or
	 * TextView.
	 */
	public SPA_CursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
	
	/**
	 * The superclass gets context, while cntxt is kept separately, so the two may differ.
	 */
	public SPA_CursorAdapter(Context context, Cursor c, LayoutInflater inflater, Context cntxt, TextView theme) {
		super(context, c);
		mInflater = inflater;
		mContext = cntxt;
		theme_id = theme;
	}
	
	/**
	 * Derives the inflater from the same context given to the superclass.
	 */
	public SPA_CursorAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

}
