/*
 * Shows the changelog: onCreate inflates the layout, then init configures its WebView for UTF-8
 * text and zoom and loads a page bundled in the app's assets.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

import de.briberix.android.worktime.R;

/**
 * Zeigt den Changelog an
 */
public class ChangelogActivity extends SherlockActivity {

    /**
     * URL prefix for the assets folder; the file name comes from a string resource.
     */
    private static final String _Assets_Path = "file:///android_asset/";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);
        // Must follow setContentView, otherwise findViewById finds no WebView.
        init();
    }

    /**
     * Initialisiere die View um den Changelog anzuzeigen
     */
    private void init() {
        final WebView wvChangelog = (WebView) findViewById(R.id.changelog_content);
        final WebSettings wvCLSettings = wvChangelog.getSettings();
        // Used only when the page declares no encoding itself.
        wvCLSettings.setDefaultTextEncodingName("utf-8");
        wvCLSettings.setSupportZoom(true);
        wvChangelog.loadUrl(_Assets_Path + getString(R.string.path_assets_changelog));
    }

}
