/*
 * Loads the stored connection settings through PreferenceHelper into the dialog's server fields,
 * port fields, checkboxes and server-kind radio group, then writes them back only when OK is
 * pressed. The widgets are filled once, when the dialog is created, and the OK handler reads their
 * state at the moment of the click. Each port is saved only when its text parses as an integer,
 * while the other settings are saved either way. Cancel closes the dialog and stores nothing.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.cmd.LoginCmd;
import de.obvitix.media.R;

/**
 * This static class contains a custom dialog for showing the application preference.
 */
public class ApplicationPreferenceDialog {

    /**
     * Static Method to create the preference dialog
     * @param c The current context
     * @return The AlertDialog
     */
    public static AlertDialog createDialog(final Context c) {
        final View layout = View.inflate(c, R.layout.application_preference_dialog, null);
        final EditText mobileServer = (EditText) layout.findViewById(R.id.editText_mobile_server);
        final EditText teamServer = (EditText) layout.findViewById(R.id.editText_team_server);
        final EditText httpPort = (EditText) layout.findViewById(R.id.editText_http_port);
        final EditText sslPort = (EditText) layout.findViewById(R.id.editText_ssl_port);
        final CheckBox windowsAuth = (CheckBox) layout.findViewById(R.id.check_windows_authentication);
        final CheckBox secureCom = (CheckBox) layout.findViewById(R.id.check_ssl_port);
        final RadioGroup serverKinds = (RadioGroup) layout.findViewById(R.id.radio_group_server_kind);
        // The ASP button is checked when the stored kind is ASP; any other stored value checks
        // JSP, so exactly one option is selected at the start.
        if(PreferenceHelper.isASPServer(c))
        {
            serverKinds.check(R.id.radio_server_asp);
        }
        else
        {
            serverKinds.check(R.id.radio_server_jsp);
        }

        teamServer.setText(PreferenceHelper.getTeamServer(c));
        mobileServer.setText(PreferenceHelper.getMobileServer(c));
        // Ports are stored as numbers and shown as decimal text, e.g. 8080 becomes "8080".
        httpPort.setText(String.valueOf(PreferenceHelper.getHttpPort(c)));
        sslPort.setText(String.valueOf(PreferenceHelper.getSslPort(c)));
        // Both checkboxes are only ever switched on here; when the stored value is false or the
        // auth type is not WINDOWS, each keeps the state the inflated layout gives it.
        if(PreferenceHelper.isSslCommunication(c))
        {
            secureCom.setChecked(true);
        }
        if(PreferenceHelper.getAuthType(c) == LoginCmd.AuthType.WINDOWS)
        {
            windowsAuth.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setView(layout);
        builder.setTitle(R.string.preference_title);
        // With cancelable off, the back key and outside touches do not close the dialog, so the
        // user must pick OK or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // save the preferences
                try {
                    // Integer.valueOf throws NumberFormatException for empty text, non-digits or
                    // values beyond int range, e.g. "" or "80a"; the catch then skips setHttpPort,
                    // so the previously stored port stays and the save carries on.
                    Integer hp = Integer.valueOf(httpPort.getText().toString());
                    PreferenceHelper.setHttpPort(c, hp);
                } catch (NumberFormatException ignore) {
                    // ignore
                }

                // The SSL port has its own try block, so a bad HTTP port does not stop a valid SSL
                // port from being saved.
                try {
                    Integer sp = Integer.valueOf(sslPort.getText().toString());
                    PreferenceHelper.setSslPort(c, sp);
                } catch (NumberFormatException ignore) {
                    // ignore
                }
                // Any checked id other than the ASP button, including -1 when nothing is checked,
                // stores JSP.
                if (serverKinds.getCheckedRadioButtonId() == R.id.radio_server_asp)
                {
                    PreferenceHelper.setASPServer(c);
                }
                else
                {
                    PreferenceHelper.setJSPServer(c);
                }
                PreferenceHelper.setTeamServer(c, teamServer.getText().toString());
                PreferenceHelper.setMobileServer(c, mobileServer.getText().toString());
                PreferenceHelper.setSslCommunication(c, secureCom.isChecked());
                // An unchecked box stores NORMAL, so every save overwrites the previous auth type.
                if (windowsAuth.isChecked())
                {
                    PreferenceHelper.setAuthType(c, LoginCmd.AuthType.WINDOWS);
                }
                else
                {
                    PreferenceHelper.setAuthType(c, LoginCmd.AuthType.NORMAL);
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard closed when the dialog opens, even though it holds text fields.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }
}
