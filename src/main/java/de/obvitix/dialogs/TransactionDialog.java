/*
 * Offers a two-entry dialog to commit or roll back the transaction of the report that is current
 * when the dialog is built. createDialog builds the dialog through the private constructor.
 * Choosing an entry shows the loading page and sends a TableEventCmd with the matching action
 * name. When the server answers, the dialog is dismissed and either the returned report is applied
 * or the error is shown.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import de.obvitix.cubeware.Helper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.TableEventCmd;
import de.obvitix.cubeware.api.cmd.TableEventResult;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.media.DataSource;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

public class TransactionDialog {
	private final Gallery mContext;
	private final AlertDialog mDialog;
	/**
	 * Captured once at construction, so commands target the report that was loaded when the dialog
	 * was built.
	 */
	private final KRNLGuid mReportId;
	
	private TransactionDialog(Gallery context) {
		mContext = context;
		mReportId = context.getReport().getIdentifier();
		
		View layout = View.inflate(context, R.layout.transaction_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);

		mDialog = builder.create();
		// Shows the list and makes the dialog cancelable when it is shown.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				hideLoading();
			}
		});
		ListView list = (ListView) layout.findViewById(R.id.listView);

		String[] items = {
				mContext.getString(R.string.commit_transaction),
				mContext.getString(R.string.rollback_transaction) 
		};

		// Parallel to items: position 0 commits and position 1 rolls back, so both arrays must
		// keep the same order.
		final String[] action = {
				"transaction_commit",
				"transaction_cancel" 
		};

		list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
				executeAction(action[position]);
			}
		});
		
		// Sizes the dialog window to its content instead of the default width.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private Dialog getDialog() {
		return mDialog;
	}
	
	/**
	 * Child 1 is the loading view; the dialog cannot be cancelled while the command runs.
	 */
	private void showLoading() {
		ViewFlipper flipper = (ViewFlipper) mDialog.findViewById(R.id.switcher);
		flipper.setDisplayedChild(1);
		mDialog.setCancelable(false);
	}
	
	/**
	 * Child 0 is the list; called from the show listener, so a reused dialog starts on the list
	 * again.
	 */
	private void hideLoading()
	{
		ViewFlipper flipper = (ViewFlipper) mDialog.findViewById(R.id.switcher);
		flipper.setDisplayedChild(0);
		mDialog.setCancelable(true);
	}
	

	public static Dialog createDialog(Gallery context) {
		TransactionDialog dlg = new TransactionDialog(context);
		return dlg.getDialog();
	}
	
	private void executeAction(String action) {
		
		showLoading();
		
			
		// The report identifier goes in the table OID slot; the cell position, level, index and
		// value carry no data for a transaction.
		TableEventCmd cmd = new TableEventCmd(action, mReportId,
				null, 0, 0, 0, new KRNLGuid(), null, null);

		mContext.getApi().execute(cmd, new CubeWareApi.CubeWareApiCallback() {
			public void onSuccess(ApiResult result) {
				mContext.dismissDialog(Gallery.TRANSACTION_DIALOG);
					// The report returned by the server replaces the current one, as for a table
					// event.
					mContext.setReport(((TableEventResult) result).getReport(), DataSource.ReasonForLoading.TABLE_EVENT);
			}

			public void onError(String msg) {
				Log.e("TableEventsDialog", "api ERROR " + msg);
				Helper.showError(mContext, "API Error "+msg);
				mContext.dismissDialog(Gallery.TRANSACTION_DIALOG);
			}
		});
	}

}
