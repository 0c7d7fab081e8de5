/*
 * Shows a bundled HTML page from the app assets in a zoomable WebView.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

import de.briberix.android.worktime.R;

public class PlanedActivity extends SherlockActivity {

	/**
	 * Base URL for app assets; the file name comes from the path_assets_planed string resource.
	 */
	private static final String _Assets_Path = "file:///android_asset/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planed);
		init();
	}

	private void init() {
		WebView planed = (WebView) findViewById(R.id.planed_content);
		WebSettings settings = planed.getSettings();
		// UTF-8 is set as the default encoding for pages that do not declare one.
		settings.setDefaultTextEncodingName("utf-8");
		settings.setSupportZoom(true);
		planed.loadUrl(_Assets_Path + getString(R.string.path_assets_planed));
	}
}
