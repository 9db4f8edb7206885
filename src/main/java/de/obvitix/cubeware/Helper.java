/*
 * Shows multi-line snackbar messages for a context: errors with a red background and white text,
 * info with the default colors.
 */
package de.obvitix.cubeware;

import android.content.Context;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

public class Helper
{

    public static void showError(Context context, String message)
    {
        SnackbarManager.show(Snackbar.with(context).type(SnackbarType.MULTI_LINE).color(context.getResources().getColor(de.obvitix.media.R.color.red))
                .textColor(context.getResources().getColor(android.R.color.white)).text(message));
    }
    
    public static void showInfo(Context context, String message)
    {
        SnackbarManager.show(Snackbar.with(context).type(SnackbarType.MULTI_LINE).text(message));
    }
}
