package de.briberix.android.worktime;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA before any screen asks for its error reporter. Crash and feedback reports go
 * through ACRA's mail sender to the feedback address.
 */
@ReportsCrashes(formKey = "", mailTo = "feedback@app.example")
public class WorkTimeApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
