/*
 * Fills the app info screen with four values read through PreferenceHolder: the version name, the
 * build number, the database version and the reporting version.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.briberix.android.worktime.R;

public class AppInfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_info);

		TextView version = (TextView) findViewById(R.id.ai_version);
		TextView build = (TextView) findViewById(R.id.ai_build);
		TextView dbVersion = (TextView) findViewById(R.id.ai_db_version);
		TextView reportingVersion = (TextView) findViewById(R.id.ai_reporting_version);

		// Only the version name is set as it comes; the three numbers go through String.valueOf
		// because setText with an int would treat it as a resource id rather than as text.
		version.setText(PreferenceHolder.getInstance(this).getCurrentVersionName());
		build.setText(String.valueOf(PreferenceHolder.getInstance(this).getCurrentBuildVersion()));
		dbVersion.setText(String.valueOf(PreferenceHolder.getInstance(this).getCurrentDBVersion()));
		reportingVersion.setText(String.valueOf(PreferenceHolder.getInstance(this).getCurrentReportingVersion()));
	}
}
