package com.hp.essn.iss.ilo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.hp.essn.iss.ilo.iec.spa.R;

public class MainActivity extends Activity {
	 private TextView m_textViewTitle;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Show the custom title
			super.onCreate(savedInstanceState);
			// The custom title must be requested before setContentView, and its layout set after
			// it.
			requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
			setContentView(R.layout.main);
			getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titleselectilo);
			
			m_textViewTitle = (TextView)findViewById(R.id.textview_title_select);
	    	m_textViewTitle.setText(R.string.selectilo_title);
	    	
	    	// Show the version number of the app package on the launcher screen
			PackageInfo pinfo;
		    
		     try {
				// Flags of 0 are enough, since only versionName is read.
				pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
				((TextView)findViewById(R.id.text_version)).setText(pinfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				// The app's own package should always be found
				Log.wtf(getClass().getName(),e);				
			}					
		}

}
