/*
 * Application subclass that starts ACRA crash reporting when the process starts, showing a toast
 * on a crash and using a 10000 ms socket timeout for the upload.
 */
package de.obvitix.cubeware;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "",
		formUri = "",
		formUriBasicAuthLogin = "crash",
		formUriBasicAuthPassword = "<report-password>",
		mode = ReportingInteractionMode.TOAST, 
		resToastText = de.obvitix.media.R.string.toast_crash,
		socketTimeout = 10000
		)
public class CubewareApplication extends Application
{

	@Override
	public void onCreate()
	{
		super.onCreate();
		ACRA.init(this);
	}
}
