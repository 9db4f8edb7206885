package de.obvitix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.api.model.ReportAction;
import de.obvitix.media.R;

import java.util.List;

/**
 * This static class contains a custom dialog for showing the actions
 */
public class ActionDialog {

    /**
     * public interface for callback when user clicked action
     */
    public static interface OnActionClickedListener {

        /**
         * Callback on App-Action click
         * @param krnlGuid The guid of the action
         */
        abstract public void onActionClicked(KRNLGuid krnlGuid);

        /**
         * Callback on Url Action click
         * @param url The Url of the action
         */
        abstract public void onUrlClicked(String url);
    }

    /**
     * Arrayadapter for the action list
     */
    public static class ActionAdapter extends ArrayAdapter<ReportAction> {

        /**
         * Kept so getView can inflate rows itself before the base class binds the label.
         */
        LayoutInflater mInflater;
        final int mResourceId;

        /**
         * Constructor
         * @param context The current context
         * @param resource The resource
         * @param textViewResourceId The TextView id for the action label
         * @param objects The list objects
         */
        public ActionAdapter(Activity context, int resource, int textViewResourceId, List<ReportAction> objects) {
            // The base adapter fills only the TextView given by textViewResourceId with each
            // action's text.
            super(context, resource, textViewResourceId, objects);
            mInflater = context.getLayoutInflater();
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows get recycled, so a new one is inflated only when there is none to reuse.
                convertView = mInflater.inflate(mResourceId, null);
            }

            // the item
            ReportAction action = getItem(position);

            // put the item in tag to reuse it
            convertView.setTag(action);

            // change type image: a jump or website
            ImageView imageViewType = (ImageView) convertView.findViewById(R.id.image_type);
            // A non-null target URL marks a website action, and anything else is a jump. This must
            // match the test in onItemClick.
            if (action.getTargetUrl() !=null) {
                imageViewType.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_url));
            } else {
                imageViewType.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_jump));
            }
            // The row is already non-null, so the base class reuses it and only sets the label,
            // keeping the tag and icon.
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Static Method to create the action dialog
     * @param context The current Activity context
     * @param report The current Report
     * @param onActionClickedListener The listener
     * @return The AlertDialog
     */
    public static AlertDialog createDialog(final Activity context,
                                           final CubeWareApi api,
                                           Report report,
                                           final OnActionClickedListener onActionClickedListener)
    {
        final View layout = View.inflate(context, R.layout.action_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle(R.string.report_actions);
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog d = builder.create();

        final ListView list = (ListView) layout.findViewById(R.id.action_list);
        // Shown in place of the list when the report has no actions.
        list.setEmptyView(layout.findViewById(R.id.list_empty));
        ActionAdapter adapter = new ActionAdapter(context, R.layout.action_listitem, R.id.textView_action_item, report.getActions());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without a tagged action are ignored. Item clicks never close the dialog.
                ReportAction action = (ReportAction) view.getTag();
                if (action == null) {
                    return;
                }
                // The URL takes precedence: an action with a URL never reports its identifier.
                if (action.getTargetUrl() != null) {
                    onActionClickedListener.onUrlClicked(action.getTargetUrl());
                } else {
                    onActionClickedListener.onActionClicked(action.getIdentifier());
                }
            }
        });
        // Set on the window attributes of the created dialog, so it applies when the dialog is
        // shown.
        d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return d;
    }

}
