/*
 * Builds a folder browser dialog over a navigation tree, docked to the left edge of the screen. A
 * NavAdapter holds the current level, starting from the given root list with a null parent, and
 * calls the ListEventListener when it loads a level, fails, or a leaf is tapped. That listener
 * toggles the loading view, updates the title, and passes leaf ids and errors on to the caller's
 * OnClickReportListener. The back button moves up one level per press and dismisses the dialog
 * once the adapter cannot go further.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.cubeware.api.model.ObjectType;
import de.obvitix.media.R;
import de.obvitix.util.BaseCubewareAdapter;
import de.obvitix.util.BaseCubewareAdapter.ListEventListener;
import de.obvitix.util.BaseCubewareAdapter.ObjectList;
import de.obvitix.util.BaseCubewareAdapter.ViewBinder;
import de.obvitix.util.NavAdapter;

import java.util.List;

public class NavigationDialog {

	/**
	 * Caller hook: receives the id of a tapped entry that is not a folder, and any load error
	 * message.
	 */
	public interface OnClickReportListener {
		void onReportClicked(KRNLGuid id);

		void onError(String msg);
	}

	public static AlertDialog createDialog(final Context context, final CubeWareApi api,
			List<NavigatorObject> rootList, final String envName, final OnClickReportListener reportClickListener) {
		View layout = View.inflate(context, R.layout.navigation_dialog, null);
		final Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(envName);
		final AlertDialog dialog = builder.create();

		final Button back = (Button) layout.findViewById(R.id.buttonBack);
		final ViewSwitcher switcher = (ViewSwitcher) layout.findViewById(R.id.switcher);

		final PullToRefreshListView list = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);

		// Adapter callbacks: switcher child 1 is shown while a level loads, and child 0 once the
		// list is ready or a load has failed.
		ListEventListener<NavigatorObject> listener = new ListEventListener<NavigatorObject>() {

			@Override
			public void beforeContentChange() {
				switcher.setDisplayedChild(1);
			}

			@Override
			public void afterContentChanged(List<NavigatorObject> navs, NavigatorObject parent) {
				// The root list has a null parent, and at the root the title is the environment
				// name again.
				if (parent != null) {
					dialog.setTitle(parent.getName());
				} else {
					dialog.setTitle(envName);
				}
				switcher.setDisplayedChild(0);
			}

			public void afterNotifyDataSetChanged() {

			}

			// The list view is made visible again before the message is passed on, so an error
			// never leaves the loading view showing.
			public void onError(String msg) {
				switcher.setDisplayedChild(0);
				reportClickListener.onError(msg);
			}

			@Override
			public void onLeafItemClicked(NavigatorObject viewObject) {
				// Only the id of the tapped object is passed on; the caller decides what to open.
				reportClickListener.onReportClicked(viewObject.getId());
			}
		};

		BitmapDrawable folderIndicator = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder);
		BitmapDrawable reportIndicator = (BitmapDrawable) context.getResources().getDrawable(R.drawable.report);
		// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to the
		// bitmap size; with its default empty bounds an icon would not appear.
		folderIndicator.setBounds(0, 0, folderIndicator.getBitmap().getWidth(), folderIndicator.getBitmap().getHeight());
		reportIndicator.setBounds(0, 0, reportIndicator.getBitmap().getWidth(), reportIndicator.getBitmap().getHeight());

		ViewBinder<NavigatorObject> binder = new ViewBinder<NavigatorObject>() {
			@Override
			public void bindView(View view, NavigatorObject navObject, int position,
					BaseCubewareAdapter<NavigatorObject> adapter) {
				// Every row uses the adapter as its click listener, so the adapter handles all row
				// clicks.
				view.setOnClickListener(adapter);
				TextView textView = (TextView) view;
				textView.setText(navObject.getName());
				// Any object type other than FOLDER gets the report icon.
				if (navObject.getObjectType() == ObjectType.FOLDER) {
					textView.setCompoundDrawables(folderIndicator, null, null, null);
				} else {
					textView.setCompoundDrawables(reportIndicator, null, null, null);
				}
			}
		};
		ObjectList<NavigatorObject> root = new ObjectList<NavigatorObject>(rootList, null);
		final NavAdapter adapter = new NavAdapter(context, api, root, R.layout.navigation_listitem, binder, listener);
		list.getRefreshableView().setAdapter(adapter);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press asks the adapter to go up a level; when it returns false the dialog
				// is dismissed instead.
				boolean canGoFurtherBack = adapter.goBack();
				if (!canGoFurtherBack) {
					dialog.dismiss();
				}
			}
		});

		list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// onRefreshComplete runs right after refresh() returns, so the pull header closes
				// at once.
				adapter.refresh();
				list.onRefreshComplete();
			}
		});

		// Animation and left gravity take effect by writing the changed attributes back through
		// setAttributes.
		LayoutParams attributes = dialog.getWindow().getAttributes();
		attributes.windowAnimations = R.style.NavigationDialogAnimation;
		attributes.gravity = Gravity.LEFT;
		dialog.getWindow().setAttributes(attributes);
		return dialog;
	}
}
