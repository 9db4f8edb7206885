/*
 * Shows a non-cancelable dialog where the user picks a language and an environment, then runs two
 * API calls in sequence: a connect command and, only if that succeeds, a settings request. The
 * ViewFlipper tracks progress: child 1 is shown while the calls run, child 2 after either call
 * fails, and the button_ok button returns it to child 0 so the user can try again. A replacement
 * OK handler keeps the dialog open across these steps. The listener receives onConnectSuccess with
 * the connect response, the environment name and the startup global, or onConnectAbort when Cancel
 * is pressed.
 */
package de.obvitix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import de.obvitix.cubeware.Helper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.ConnectCmd;
import de.obvitix.cubeware.api.cmd.ConnectResponse;
import de.obvitix.cubeware.api.cmd.GetSettingsCmd;
import de.obvitix.cubeware.api.cmd.GetSettingsResponse;
import de.obvitix.cubeware.api.model.Environment;
import de.obvitix.cubeware.api.model.Language;
import de.obvitix.media.R;

import java.util.ArrayList;

/**
 * This static class contains the Create start dialog
 */
public class EnvironmentDialog {

    /**
     * Called once the connect and settings steps end. environmentName carries the environment name, and
     * startReport carries the startup global from the settings response.
     */
    public static interface OnConnectListener
    {
        public void onConnectSuccess(ConnectResponse connectResponse, String environmentName, String startReport);
        /**
         * Only the Cancel button triggers this; a failed connect or settings call shows an error
         * and flips to child 2 without calling it.
         */
        public void onConnectAbort();
    }

    /**
     * Create the environment dialog
     * @param context The context
     * @param envs The environments
     * @param listener The listener
     * @return The dialog
     */
    public static AlertDialog createDialog(final Activity context,
                                            final CubeWareApi api,
                                           ArrayList<Language> languages,
                                            final ArrayList<Environment> envs,
                                           final OnConnectListener listener)
    {
        final View layout = View.inflate(context, R.layout.environment_dialog, null);
        final Spinner languageSpinner = (Spinner) layout.findViewById(R.id.spinner_language);
        final Spinner environmentSpinner = (Spinner) layout.findViewById(R.id.spinner_environment);
        final ViewFlipper switcher = (ViewFlipper) layout.findViewById(R.id.switcher);
        final Button errorOkButton = (Button) layout.findViewById(R.id.button_ok);

        errorOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Going back to child 0 lets the user change the choices and press OK again, which
                // starts a fresh connect.
                switcher.setDisplayedChild(0);
            }
        });

        ArrayAdapter<Language> languageAdapter = new ArrayAdapter<Language>(context, android.R.layout.simple_spinner_item, languages);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // -1 means no language is flagged default, and the spinner then keeps its own initial
        // selection. The first flagged entry wins: flags [false, true, true] select index 1.
        int defaultIndex = -1;
        for(int i = 0; i < languages.size(); i++)
        {
            if(languages.get(i).isDefault())
            {
                defaultIndex = i;
                break;
            }
        }
        if(defaultIndex > -1)
        {
            languageSpinner.setSelection(defaultIndex);
        }

        // Environments appear in the order of envs, each labelled by its toString, as ArrayAdapter
        // does.
        ArrayAdapter<Environment> environmentAdapter = new ArrayAdapter<Environment>(context, android.R.layout.simple_spinner_item, envs);
        environmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentSpinner.setAdapter(environmentAdapter);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle(R.string.environment_title);
        builder.setCancelable(false);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Both selections are read at click time, so a retry after an error uses whatever
                // is chosen then.
                Environment env = (Environment)environmentSpinner.getSelectedItem();
                Language lang = (Language)languageSpinner.getSelectedItem();

                ((AlertDialog) dialog).setTitle(R.string.connecting);
                // The calls are asynchronous: doConnect flips to child 1, queues the request and
                // returns, and the result arrives later in the callbacks.
                doConnect(context, api, env, lang, listener, switcher);
            }
        };
        builder.setPositiveButton(R.string.ok, okListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The listener may be null here. After a negative-button click, AlertDialog closes
                // itself.
                if(listener != null)
                {
                    listener.onConnectAbort();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // An AlertDialog's own OK closes it; this OK keeps it open for the progress and error pages.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface d)
            {
                // getButton only returns the button once the dialog is shown, so the swap happens
                // in onShow. Setting a View.OnClickListener replaces the dialog's own handler, and
                // okListener is called directly with the dialog.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Window attributes are changed after create and before the dialog is shown, so the
        // animation style applies when it first opens.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    /**
     * Get the settings for the environment
     * @param c The context
     * @param connectResponse The response
     * @param environmentName The name of the environment
     * @param listener The listener
     * @param flipper The flipper to switch between progress and ok button
     */
    private static void getSettings(final Activity c,
                                    final CubeWareApi api,
                                    final ConnectResponse connectResponse,
                                    final String environmentName,
                                    final OnConnectListener listener,
                                    final ViewFlipper flipper)
    {
        // This runs only after a successful connect, on the same api instance.
        GetSettingsCmd cmd = new GetSettingsCmd();
        api.execute(cmd, new CubeWareApi.CubeWareApiCallback()
        {
            @Override
            public void onSuccess(ApiResult result) {
                GetSettingsResponse settings = (GetSettingsResponse) result;
                // Nothing here dismisses the dialog or resets the flipper; the result is just
                // handed to the listener.
                listener.onConnectSuccess(connectResponse, environmentName, settings.getStartupGlobal());
            }

            @Override
            public void onError(String msg) {
                Helper.showError(c, msg);
                // A settings failure uses the same error page as a connect failure, so the user
                // cannot tell which step failed except by the message.
                flipper.setDisplayedChild(2);
            }
        });
    }

    /**
     * Perform connect to environment
     * @param c The context
     * @param environment The environment
     * @param language The language
     * @param listener The listener
     * @param switcher The switcher to switch between progress and ok button
     */
    private static void doConnect(final Activity c,
                                  final CubeWareApi api,
                                  final Environment environment,
                                  final Language language,
                                  final OnConnectListener listener,
                                  final ViewFlipper switcher)
    {
        // The flip happens before execute, so child 1 is visible for the whole time the request is
        // pending.
        switcher.setDisplayedChild(1);
        ConnectCmd cmd = new ConnectCmd(environment.getEnvironmentName(), language.getName());
        api.execute(cmd, new CubeWareApi.CubeWareApiCallback() {
            @Override
            public void onSuccess(ApiResult result) {
                // The environment name is passed along the chain so that the listener receives it
                // together with the settings result.
                getSettings(c, api, (ConnectResponse) result, environment.getEnvironmentName(), listener, switcher);
            }

            @Override
            public void onError(String msg) {
                Helper.showError(c, msg);
                // The error page stays until button_ok is pressed, which flips back to child 0.
                switcher.setDisplayedChild(2);
            }
        });
    }


}
