/*
 * Handles the menu items shared by the activities from one static method, which the activities
 * call first in onOptionsItemSelected. Navigation items start the target activity with
 * FLAG_ACTIVITY_CLEAR_TOP. The help item shows an asset page chosen by the calling activity's type
 * in a WebView dialog. It returns false only for unknown ids, so the caller can handle those
 * itself.
 */
package de.briberix.android.worktime.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.prefs.AppPreferenceActivity;

/**
 * Handle all menu items within one method.
 * 
 */
public class MenuManager {

	public static final int REQUEST_CODE = 1;
	public static final int RETURN_FINISH = -100;

	/**
	 * Private, so the class is never instantiated and is only used through its static method.
	 */
	private MenuManager() {
	}

	public static boolean handleMenu(MenuItem item, FragmentActivity that) {
		// Every known id counts as handled; only the default branch sets false.
		boolean returnValue = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intentHome = new Intent(that, MainScreenActivity.class);
				// With CLEAR_TOP, if the target already runs in the task, the activities above it
				// are finished instead of stacking a new copy on top.
				intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				that.startActivity(intentHome);
				break;
			case R.id.mnu_new_entry:
				Intent intentEntryAdd = new Intent(that, RecordEditActivity.class);
				intentEntryAdd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				that.startActivity(intentEntryAdd);
				break;
			case R.id.mnu_entry_list:
				Intent intentEntryList = new Intent(that, EntryListActivity.class);
				intentEntryList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				that.startActivity(intentEntryList);
				break;
			case R.id.mnu_report_list:
				Intent intentReportList = new Intent(that, ReportResultListActivity.class);
				intentReportList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				that.startActivity(intentReportList);
				break;
			case R.id.mnu_statistics:
				Intent intentStatisticList = new Intent(that, StatisticsActivity.class);
				intentStatisticList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				that.startActivity(intentStatisticList);
				break;
			case R.id.mnu_prefs:
				Intent intentPrefs = new Intent(that, AppPreferenceActivity.class);
				intentPrefs.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				that.startActivity(intentPrefs);
				break;
			case R.id.mnu_help:
				// path stays null for any other activity, e.g. RecordEditActivity; then no dialog
				// is shown, but the item still counts as handled.
				String path = null;
				if (that instanceof MainScreenActivity) {
					path = "file:///android_asset/" + that.getResources().getString(R.string.path_main_help);
				} else if (that instanceof EntryListActivity) {
					path = "file:///android_asset/" + that.getResources().getString(R.string.path_entry_list_help);
				} else if (that instanceof ReportResultListActivity) {
					path = "file:///android_asset/" + that.getResources().getString(R.string.path_report_data_list_help);
				} else if (that instanceof StatisticsActivity) {
					path = "file:///android_asset/" + that.getResources().getString(R.string.path_statistics_help);
				}

				if (!TextHelper.isNullWhiteSpaceOrEmpty(path)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(that);
					alert.setIcon(R.drawable.ic_menu_help);
					alert.setTitle(R.string.dlg_local_help_title);

					// Inflated without a parent, because the dialog supplies the container through
					// setView.
					View wv = that.getLayoutInflater().inflate(R.layout.dialog_web_view, null, false);
					WebView wview = (WebView) wv.findViewById(R.id.help_content);
					if (wview != null) {
						WebSettings s = wview.getSettings();
						s.setDefaultTextEncodingName("utf-8");
						s.setSupportZoom(true);
						wview.loadUrl(path);
					}

					alert.setView(wv);

					alert.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.create().show();
				}
				break;
			default:
				// Unknown ids, such as the export item, go back to the caller.
				returnValue = false;
				break;
		}

		return returnValue;
	}

}
