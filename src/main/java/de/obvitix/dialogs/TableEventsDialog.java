/*
 * Shows a table cell's available events in a dialog and sends the chosen one to the server.
 * getEventsAndOpen asks the server which events one cell offers. Only when there are some does it
 * have the Gallery activity show its table-events dialog with them in a Bundle, and createDialog
 * builds that dialog from the bundled data. The layout's view flipper has a list page (0), an
 * input page (1) and a loading page (2). Picking an event either asks for a value first or goes
 * straight to executeTableEvent, which shows the loading page, sends the command and, on success,
 * dismisses the dialog and updates the report.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.obvitix.cubeware.Helper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.GetTableEventsCmd;
import de.obvitix.cubeware.api.cmd.GetTableEventsResult;
import de.obvitix.cubeware.api.cmd.TableEventCmd;
import de.obvitix.cubeware.api.cmd.TableEventResult;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.ReportAction;
import de.obvitix.cubeware.api.model.Table;
import de.obvitix.cubeware.api.model.TableEvent;
import de.obvitix.cubeware.table.GetTableEventsResultData;
import de.obvitix.media.DataSource;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.util.ArrayList;
import java.util.List;

public class TableEventsDialog {

	/**
	 * Sends a GetTableEventsCmd for the cell at the given drill level; the dialog opens later,
	 * from the asynchronous callback, not from this call.
	 */
	public static void getEventsAndOpen(final Gallery activity, final CubeWareApi api,
			final Table.TableCell c, int level) {

		GetTableEventsCmd cmd = new GetTableEventsCmd(c.getTableOID(), c
				.getTarget(), c.row, c.col, level);
		
		// The parameter is not final, so this final copy lets the anonymous callback read the
		// level.
		final int levelForCell = level;

		api.execute(cmd, new CubeWareApi.CubeWareApiCallback() {
			@Override
			public void onSuccess(ApiResult result) {
				GetTableEventsResult r = (GetTableEventsResult) result;
				// only open dialog if there are possible events
				if (!r.getTableEvents().isEmpty()) {
					Bundle b = new Bundle(1);
					// Keeps the cell's table OID, target, column, row and level with the events,
					// so each command built by createDialog addresses the same cell.
					b.putSerializable("table_events", new GetTableEventsResultData(r.getTableEvents(), c.getTableOID(), c.getTarget(), c.col, c.row, levelForCell));
					activity.showDialog(Gallery.TABLE_EVENTS_DIALOG, b);
				}
			}

			@Override
			public void onError(String msg) {
				Log.i("TableEventsDialog", "api ERROR " + msg);
				// On failure no dialog is shown, only the error message.
				Helper.showError(activity, "API Error "+msg);
			}

		});
	}

	/**
	 * Builds the list of event labels and wires every click handler; the returned dialog stays
	 * open until a command's callback dismisses it.
	 */
	public static Dialog createDialog(Gallery context, final GetTableEventsResultData data, ActionDialog.OnActionClickedListener onActionClickedListener) {
		View layout = View.inflate(context, R.layout.table_events_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();
		
		final ListView list = (ListView) layout.findViewById(R.id.list);

		// The three loops fix the display order: first unnamed non-action events labelled by type,
		// then events with a setting name, then actions labelled by their report action name.
		final List<TableEvent> events = data.getTableEvents();
		final List<TableEvent> sortedEvents = new ArrayList<TableEvent>();
		final List<String> eventText = new ArrayList<String>();
		for (TableEvent ev : events) {
			if (ev.getSettingName() == null && !ev.getType().equals("action")) {
				String txt = getTextForType(context.getResources(), ev.getType());
				eventText.add(txt);
				sortedEvents.add(ev);
			}
		}
		for (TableEvent ev : events) {
			if (ev.getSettingName() != null) {
				String txt = ev.getSettingName();
				eventText.add(txt);
				sortedEvents.add(ev);
			}
		}
		for (TableEvent ev : events) {
			if (ev.getType().equals("action")) {
				String txt = getTextForAction(context, ev.getTarget());
				eventText.add(txt);
				sortedEvents.add(ev);
			}
		}
		// Labels are added in the same order as sortedEvents, so a list position indexes the
		// matching event.
		list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, eventText));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, int position,
					long id) {
				// For an ArrayAdapter the item id equals the position, so it can index
				// sortedEvents directly.
				final TableEvent event = sortedEvents.get((int) id);

				// A delete is sent as a "write" of an empty value to the event's setting index,
				// with no reload, so the report returned by the server replaces the current one.
				if (event.getType().equals("delete")) {
					executeTableEvent(dialog, context, "write", data.getTableOID(), data.getTarget(), data.getRow(),
							data.getCol(), data.getLevel(), new KRNLGuid(), event.getSettingIndex(), "", false, null);
				} else if (event.getType().equals("splashingdefinition")) {
					// Setting index "2" whose stored value is "1" is sent at once with the value
					// "(null)" and a report reload; every other splashing definition first asks
					// the user for a value.
					if (event.getSettingIndex().equals("2")
							&& (event.getStoredValue() != null && event
									.getStoredValue().equals("1"))) {
						executeTableEvent(dialog, context, "splashingdefinition",
								data.getTableOID(), data.getTarget(), data.getRow(), data
										.getCol(), data.getLevel(), new KRNLGuid(),
								event.getSettingIndex(), "(null)", true, null);
					} else {
						showUserInput(dialog, event.getDescription(), event
								.getCellValue(), event.getSettingIndex(), event
								.getType());
					}
				} else if (event.getType().equals("write")) {
					showUserInput(dialog, event.getDescription(), event.getCellValue(), event
							.getSettingIndex(), event.getType());
				} else if (event.getType().equals("action")) {
					// Only actions pass the event's target as the action OID and the listener, so
					// the success callback can report the chosen action.
					executeTableEvent(dialog, context, event.getType(), data.getTableOID(), data
							.getTarget(), data.getRow(), data.getCol(), data.getLevel(),
							event.getTarget(), null, null, false, onActionClickedListener);
				} else {
					// Any other type, such as navigation or transpose, is sent as-is without index
					// or value.
					executeTableEvent(dialog, context, event.getType(), data.getTableOID(), data
							.getTarget(), data.getRow(), data.getCol(), data.getLevel(),
							new KRNLGuid(), null, null, false, null);
				}
			}

		});
		
		// Reads the index and type that showUserInput stored in the EditText tag, so it relies on
		// an input page having been opened first; the entered value is sent with a reload.
		Button apply = (Button) layout.findViewById(R.id.button_apply);
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.switcher);
				flipper.showNext();
				dialog.setCancelable(false);
				
				EditText edit = (EditText)dialog.findViewById(R.id.editText);
				String tag[] = (String[])edit.getTag();
				final String value = edit.getText().toString();
				
				executeTableEvent(dialog, context, tag[1], data.getTableOID(), data.getTarget(),
						data.getRow(), data.getCol(), data.getLevel(), new KRNLGuid(),
						tag[0], value, true, null);
			}
		});
		

		// Returns to the event list; the typed text stays in the field.
		Button back = (Button) layout.findViewById(R.id.button_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.switcher);
				flipper.setDisplayedChild(0);
			}
		});
		
		return dialog;
	}
	
	/**
	 * Resolves the label from the report currently loaded in the Gallery.
	 */
	private static String getTextForAction(Gallery context, KRNLGuid target) {
		ReportAction a = context.getReport().getActionByID(target);
		return a.getName();
	}

	/**
	 * Maps known event types to localized labels and falls back to the raw type, e.g. "transpose"
	 * gives R.string.transpose while "custom" is shown as "custom".
	 */
	private static String getTextForType(Resources resources, String type) {
		String txt;
		if (type.equals("transpose")) {
			txt = resources.getString(R.string.transpose);
		} else if (type.equals("navigationexpandcollapse")) {
			txt = resources.getString(R.string.navigationexpandcollapse);
		} else if (type.equals("navigationrollup")) {
			txt = resources.getString(R.string.navigationrollup);
		} else if (type.equals("navigationrollupsiblings")) {
			txt = resources.getString(R.string.navigationrollupsiblings);
		} else if (type.equals("navigationdrilldown")) {
			txt = resources.getString(R.string.navigationdrilldown);
		} else if (type.equals("navigationdrilldownsiblings")) {
			txt = resources.getString(R.string.navigationdrilldownsiblings);
		} else if (type.equals("write")) {
			txt = resources.getString(R.string.write);
		} else {
			txt = type;
		}
		return txt;
	}

	/**
	 * Page 2 is the loading view; making the dialog non-cancelable stops the user from closing it
	 * while a request is pending.
	 */
	private static void showLoading(Dialog dialog) {
		ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.switcher);
		flipper.setDisplayedChild(2);
		dialog.setCancelable(false);
	}

	private static void showUserInput(AlertDialog dialog, String description, String cellValue,
			String index, String type) {
		TextView text = (TextView)dialog.findViewById(R.id.textView);
		text.setText(description);
		
		EditText edit = (EditText)dialog.findViewById(R.id.editText);
		edit.setText(cellValue);
		// The tag carries {index, type} to the apply button, which reads tag[0] as the index and
		// tag[1] as the event type.
		edit.setTag( new String[] {index, type} );
		
		ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.switcher);
		flipper.setDisplayedChild(1);
	}

	/**
	 * Shared by every event path: after the loading page is shown, the callback picks the result
	 * handling by actionOID, then reload, then by default.
	 */
	private static void executeTableEvent(final Dialog dialog, final Gallery context, String eventType,
			KRNLGuid tableOID, String target, int rowNo, int colNo, int level, final KRNLGuid actionOID,
			String index, String value, final boolean reload, final ActionDialog.OnActionClickedListener onActionClickedListener) {

		showLoading(dialog);
		TableEventCmd cmd = new TableEventCmd(eventType,
				tableOID, target, rowNo, colNo, level, actionOID,
				index, value);

		context.getApi().execute(cmd, new CubeWareApi.CubeWareApiCallback() {
			public void onSuccess(ApiResult result) {
				// The dialog is dismissed before the result is handled, so every success path
				// closes it.
				context.dismissDialog(Gallery.TABLE_EVENTS_DIALOG);
				// A non-empty action OID means an action was run; if the result does not contain
				// that action, nothing happens after the dismissal.
				if (!actionOID.isEmpty()) {
					ReportAction reportAction = ((TableEventResult) result).getActionByID(actionOID);
					if (reportAction != null) {
						// An action with a target URL is opened as a URL; otherwise the listener
						// gets the action's identifier.
						if(reportAction.getTargetUrl()!=null) {
							onActionClickedListener.onUrlClicked(reportAction
									.getTargetUrl());
						}else {
						    onActionClickedListener.onActionClicked(reportAction.getIdentifier());
						}
					}
				} else if (reload) {
					Log.d("TableEventsDialog", " ---- reload ---- ");
					context.reloadCurrentReport();
				} else {
					// Without action or reload, the report returned with the result is applied
					// directly.
					context.setReport(((TableEventResult) result).getReport(), DataSource.ReasonForLoading.TABLE_EVENT);
				}
			}

			public void onError(String msg) {
				Log.e("TableEventsDialog", "api ERROR " + msg);
				Helper.showError(context, "API Error "+msg);
				context.dismissDialog(Gallery.TABLE_EVENTS_DIALOG);
			}

		});
	}

}
