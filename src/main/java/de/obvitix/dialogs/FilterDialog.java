/*
 * Builds an alert dialog for editing a report's filters, with a flipper showing a drill-down list
 * of filters and values, a delete list of one filter's selected values, or a progress bar while
 * the list adapter loads. The constructor wires the views and loads the first level from the
 * report's filter map. FilterListBinder binds each row and writes check changes into the
 * selected-value sets of the report's filters, the state every view reads back.
 * ListEventListenerImpl sets the title, current filter and user-value row after each load. Static
 * helpers open a text popup that replaces a filter's selection with one typed value.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.R;
import de.obvitix.util.BaseCubewareAdapter;
import de.obvitix.util.FilterAdapter;
import de.obvitix.util.FilterWrapper;

import java.util.List;
import java.util.Set;

/**
 * Opens a dialog that allows filtering.
 * 
 */
public class FilterDialog {

	/**
	 * Defines the position of the drill down view in the inner view switcher.
	 */
	private static final int DRILL_DOWN_LIST_INDEX = 0;

	/**
	 * Defines the position of the deletion view in the inner view switcher.
	 */
	private static final int FILTER_DELETE_LIST_INDEX = 1;

	/**
	 * Defines the position of the progress bar in the inner view switcher.
	 */
	private static final int PROGRESS_BAR_INDEX = 2;

	/**
	 * Protects the radio button checked listener from status changes made in code (prevents endless loops).
	 */
	private static boolean mProtectFromCheckedChange = false;

	private static boolean mNoUserValueCheckboxTrigger = false;

	private final Context mContext;

	private final AlertDialog mDialog;

	private final OnErrorListener mOnErrorListener;

	private final OnApplyFilterListener mApplyListener;

	private final ViewFlipper mFlipper;

	private final ListView mList;

	private final RelativeLayout mUserValueLayout;

	private final TextView mUserValueInput;

	private Filter mCurrentFilter;

	private final CheckBox mUserValueCheckbox;

	private final ImageButton mUserValueImage;

	private final CubeWareApi mApi;

	private final Report mReport;

	/**
	 * One-shot flag set just before code unchecks mUserValueCheckbox, so its listener accepts that
	 * uncheck and resets the flag; without it the listener checks the box again.
	 */
	private boolean mUserValueCheckboxForceUncheck;

	private final ListView mDeleteList;

	private final Button mCancelDeletionMode;
	private final Button mDeleteAll;

	/**
	 * Private; callers go through createDialog. key, when not null, names a filter whose row is
	 * opened automatically once the dialog is shown.
	 */
	private FilterDialog(final Context context, final String key, final CubeWareApi api, final Report report,
			final OnErrorListener onErrorListener, final OnApplyFilterListener applyListener) {
		mContext = context;
		mApi = api;
		mReport = report;
		mOnErrorListener = onErrorListener;
		mApplyListener = applyListener;

		View layout = View.inflate(context, R.layout.filter_dialog, null);

		mFlipper = (ViewFlipper) layout.findViewById(R.id.switcher);
		mList = (ListView) layout.findViewById(R.id.list);
		mList.setEmptyView(layout.findViewById(R.id.list_empty));

		mUserValueLayout = (RelativeLayout) layout.findViewById(R.id.user_input_layout);
		mUserValueInput = (TextView) layout.findViewById(R.id.user_value_input);
		mUserValueCheckbox = (CheckBox) layout.findViewById(R.id.user_value_checkbox);
		mUserValueImage = (ImageButton) layout.findViewById(R.id.imageView1);
		// Stays hidden until afterContentChanged loads a level whose filter accepts typed input.
		mUserValueLayout.setVisibility(View.GONE);

		mDeleteList = (ListView) layout.findViewById(R.id.list_filter_values);
		mCancelDeletionMode = (Button) layout.findViewById(R.id.buttonCancelDeletionMode);
		mDeleteAll = (Button) layout.findViewById(R.id.buttonDeleteAll);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(report.getName());
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mDialog.dismiss();
				mApplyListener.applyFilters();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		mDialog = builder.create();
		// The button's own click listener is set, since a dialog listener is always followed by
		// a dismiss.
		mDialog.create();
		// getButton returns null before the dialog is created, so the create() call above must
		// come first. Each press asks the adapter to step back one level, and only when goBack
		// reports no further level does Cancel close the dialog.
		mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FilterAdapter adapter = (FilterAdapter) mList.getAdapter();
				boolean canGoFurtherBack = adapter.goBack();
				if (!canGoFurtherBack) {
					mDialog.dismiss();
				}
			}
		});
		mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		mCancelDeletionMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpBackToListIndex();

			}
		});

		// An uncheck is accepted only while mUserValueCheckboxForceUncheck is set, and accepting
		// it clears the flag, so each forced uncheck needs the flag set again.
		mUserValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					if (mUserValueCheckboxForceUncheck) {
						mUserValueCheckboxForceUncheck = false;
					} else {
						buttonView.toggle(); // users are not allowed to deactivate the user value without a new user value
												// selected
					}
				}
			}
		});
		// The listener ignores checks, so this only sets the starting state.
		mUserValueCheckbox.setChecked(true);

		// Shared by the edit image and the value text: opens the input popup for the filter of the
		// current level and, on OK, refreshes the adapter so rows reflect the typed value that
		// replaced the selection.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserInputField(mCurrentFilter, mContext, null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						FilterAdapter adapter = (FilterAdapter) mList.getAdapter();
						adapter.refresh();
					}

				});
			}
		};

		mUserValueImage.setOnClickListener(l);
		mUserValueInput.setOnClickListener(l);

		loadFilterListFirstLevel();

		// Deferred to onShow because showFilterOptions looks through the list's attached child
		// rows, not through the adapter.
		if (key != null) {
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					showFilterOptions(key);
				}
			});

		}
	}

	/**
	 * Finds the first filter key containing key, scrolls to that position and opens the matching
	 * row through the adapter's click handling; for keys Year, Region and key Region, pos ends at
	 * 1. If no key matches, or no attached row's filter name equals key exactly, nothing is
	 * opened.
	 */
	private void showFilterOptions(String key) {
		int pos = 0;
		boolean found = false;
		// The position counts keys in the map's iteration order, which must match the row order
		// built by fromFilterMap. A key matches by substring here, but the row below must match
		// the filter name exactly.
		for (String filterKey : mReport.getFilters().keySet()) {
			if (filterKey.contains(key)) {
				found = true;
				break;
			}
			pos++;
		}

		if (found) {
			// scroll to the filter and open it
			mList.setSelection(pos);
			// Only rows currently attached to the list are searched.
			int count = mList.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = mList.getChildAt(i);
				FilterWrapper wrapper = (FilterWrapper) child.getTag();
				if (wrapper.getFilter().getName().equals(key)) {
					FilterAdapter adapter = (FilterAdapter) mList.getAdapter();
					adapter.onClick(child);
					return;
				}
			}
		}
	}

	/**
	 * Shows the selected values of the filter with delete buttons and titles the dialog with its
	 * caption. Delete All works on the filter looked up by name in the report's map, then returns
	 * to the drill-down list; its listener is replaced on each call.
	 */
	private void showDeleteList(final Filter filter) {
		FilterValuePairAdapter pairAdapter = new FilterValuePairAdapter(mContext, filter);
		mDeleteList.setAdapter(pairAdapter);
		mDialog.setTitle(filter.getCaption());
		mFlipper.setDisplayedChild(FILTER_DELETE_LIST_INDEX);
		mDeleteAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Filter realFilter = mReport.getFilters().get(filter.getName());
				for (Filter.FilterValuePair pair : realFilter.getSelectedValuePairs()) {
					// Pairs are deselected before the set is cleared so rows bound later show them
					// unchecked.
					pair.setSelected(false);
				}
				realFilter.getSelectedValuePairs().clear();
				jumpBackToListIndex();
			}
		});
	}

	private void jumpBackToListIndex() {
		mDialog.setTitle(mReport.getName());
		// Rebinds the visible rows so deletions made in the delete view appear in the summaries
		// and check states.
		mList.invalidateViews();
		mFlipper.setDisplayedChild(DRILL_DOWN_LIST_INDEX);
	}

	private void loadFilterListFirstLevel() {
		// Every filter of the report becomes one first-level row.
		List<FilterWrapper> rootList = FilterWrapper.fromFilterMap(mReport.getFilters());
		BaseCubewareAdapter.ObjectList<FilterWrapper> root = new BaseCubewareAdapter.ObjectList<FilterWrapper>(rootList,
				null);
		setupListAdapter(root);
	}

	protected AlertDialog getAlertDialog() {
		return mDialog;
	}

	private void setupListAdapter(BaseCubewareAdapter.ObjectList<FilterWrapper> list) {
		// A new adapter is built on each call; the binder and event listener are inner instances
		// that read and write this dialog's fields.
		FilterAdapter adapter = new FilterAdapter(mContext, mApi, list, R.layout.filter_listitem, new FilterListBinder(),
				new ListEventListenerImpl());
		mList.setAdapter(adapter);
	}

	/**
	 * Binds one row for either a filter (caption, comma-joined selected values, edit or detail
	 * image) or a value pair (checkbox for multi-select filters, radio button otherwise). Check
	 * changes go into the selected-value set of the filter fetched by name from the report's map.
	 */
	private class FilterListBinder implements BaseCubewareAdapter.ViewBinder<FilterWrapper> {

		@Override
		public void bindView(final View view, final FilterWrapper item, final int position,
				final BaseCubewareAdapter<FilterWrapper> adapter) {
			TextView caption = (TextView) view.findViewById(R.id.textView_caption);
			final TextView filterList = (TextView) view.findViewById(R.id.textView_filterlist);
			final ImageView detailImage = (ImageView) view.findViewById(R.id.imageView_detail_arrow);
			final CompoundButton checkbox = (CompoundButton) view.findViewById(R.id.checkBox);
			final CompoundButton radioButton = (CompoundButton) view.findViewById(R.id.radioButton);
			final ViewSwitcher selectionSwitcher = (ViewSwitcher) view.findViewById(R.id.selectionSwitcher);
			final LinearLayout rowContainer = (LinearLayout) view.findViewById(R.id.linearLayout_row_container);

			detailImage.setOnClickListener(adapter); // default listener to get into function of list adapter

			String label;
			if (item.isFilter()) {
				label = item.getFilter().getCaption();
			} else {
				label = item.getPair().getDisplayName();
			}
			caption.setText(label);

			if (item.isFilter()) {
				selectionSwitcher.setVisibility(View.GONE);

				final Filter filter = item.getFilter();
				// Filters with a user-input popup open the text popup from both the image and the
				// row and show the typed value in filterList. Other filters open the delete list
				// from the row, while the image keeps the adapter as its listener for drilling
				// down.
				if (filter.showUserInputPopup()) {
					detailImage.setVisibility(View.VISIBLE);
					detailImage.setImageResource(R.drawable.ic_action_edit);
					detailImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showUserInputField(filter, mContext, filterList, null);
						}
					});
					rowContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showUserInputField(filter, mContext, filterList, null);
						}
					});
				} else {
					detailImage.setVisibility(View.VISIBLE);
					detailImage.setImageResource(R.drawable.ic_action_detail);
					rowContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDeleteList(item.getFilter());
						}
					});
				}

				// Selected pairs A and B give "A, B"; an empty set gives empty text.
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (Filter.FilterValuePair pair : filter.getSelectedValuePairs()) {
					if (!first) {
						sb.append(", ");
					}
					else {
						first = false;
					}
					sb.append(pair.getDisplayName());
				}
				filterList.setVisibility(View.VISIBLE);
				filterList.setText(sb.toString());
			} else {
				selectionSwitcher.setVisibility(View.VISIBLE);
				final CompoundButton button;
				final boolean isMultiSelect = item.getPair().getParent().isMultiSelect();
				if (isMultiSelect) {
					selectionSwitcher.setDisplayedChild(0); // use checkbox
					button = checkbox;
				} else {
					selectionSwitcher.setDisplayedChild(1); // use radio button
					button = radioButton;
				}

				// The checked listener reads the pair from the button's tag.
				button.setTag(item.getPair());

				// A tap anywhere on the row toggles the button, which fires the checked listener
				// below.
				View.OnClickListener clicker = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						button.toggle();
					}
				};
				rowContainer.setOnClickListener(clicker);

				// While mProtectFromCheckedChange is set, programmatic setChecked calls are
				// ignored so they don't recurse. Otherwise the listener finds the real filter by
				// the pair's parent name, drops an active typed value, refuses unchecking the
				// selected pair of a single-select filter, or mirrors the button into the pair and
				// the filter's set.
				CompoundButton.OnCheckedChangeListener checker = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (mProtectFromCheckedChange) {
							// work done already, prevents endless loop (setChecked will trigger the listener)
						} else {
							final Filter.FilterValuePair pair = (Filter.FilterValuePair) buttonView.getTag();
							Filter realFilter = mReport.getFilters().get(pair.getParent().getName());
							mProtectFromCheckedChange = false;
							boolean isCheckChangeAllowed = true;

							// A visible, checked user-value box means the selection is a typed
							// value. Picking a list value replaces it: the box is force-unchecked,
							// the set cleared and every visible row unchecked, then this button is
							// checked again.
							if (mUserValueLayout.getVisibility() == View.VISIBLE && mUserValueCheckbox.isChecked()) {
								mUserValueCheckboxForceUncheck = true;
								mUserValueCheckbox.setChecked(false);

								/*
								 * Remove ALL pairs from selectedValueList, user is setting his own value!
								 */
								realFilter.getSelectedValuePairs().clear();

								/*
								 * Uncheck all elements!
								 */
								int childCount = mList.getChildCount();
								for (int i = 0; i < childCount; i++) {
									View child = mList.getChildAt(i);
									// The widget id follows the clicked pair's filter type.
									CompoundButton childCheckbox = (CompoundButton) child.findViewById(item.getPair()
											.getParent().isMultiSelect() ? R.id.checkBox : R.id.radioButton);
									mProtectFromCheckedChange = true;
									childCheckbox.setChecked(false);
								}
								// Re-checks the clicked button, which the loop above may have
								// unchecked.
								mProtectFromCheckedChange = true;
								buttonView.setChecked(true);
								mProtectFromCheckedChange = false;
							}

							/*
							 * one more special case: user wants to uncheck one single marked (!) item in a non multiselect
							 * filter (not allowed)
							 */
							if (!pair.getParent().isMultiSelect() && !isChecked
									&& realFilter.getSelectedValuePairs().contains(pair)) {
								isCheckChangeAllowed = false;
							}

							if (!isCheckChangeAllowed) {
								/*
								 * User wants to uncheck an already checked item in combination with custom user value not
								 * allowed! --> Imitate the uncheck but directly check again.
								 */
								mProtectFromCheckedChange = true;
								// Restores the prior state; an uncheck (isChecked false) is turned
								// back into a check.
								buttonView.setChecked(!isChecked);
								mProtectFromCheckedChange = false;
							} else {
								pair.setSelected(button.isChecked());
								if (pair.isSelected()) {
									// Points the pair at the filter instance from the report's
									// map.
									pair.setParent(realFilter);
									if (isMultiSelect) {
										// no more actions required
									} else {
										// clear all selections, we got another one :)
										realFilter.getSelectedValuePairs().clear();

										// Rows bound later take their state from pair.isSelected(),
										// so every other pair of this level is deselected too.
										for (int i = 0; i < adapter.getCount(); i++) {
											Filter.FilterValuePair other = ((FilterWrapper) adapter.getItem(i)).getPair();
											if (other != pair) {
												other.setSelected(false);
											}
										}
										int childCount = mList.getChildCount();
										for (int i = 0; i < childCount; i++) { // we need to directly change the ui, not using
																				// the adapter
											View child = mList.getChildAt(i);
											// Every visible row except the one just selected has
											// its radio button cleared under the protect flag.
											RadioButton childRadioButton = (RadioButton) child
													.findViewById(R.id.radioButton);
											if (childRadioButton != button) {
												mProtectFromCheckedChange = true;
												childRadioButton.setChecked(false);
												mProtectFromCheckedChange = false;
											}
										}
									}
									// Added after the clear, so a single-select filter ends with
									// only this pair.
									realFilter.getSelectedValuePairs().add(pair);
								} else {
									realFilter.getSelectedValuePairs().remove(pair);
								}
							}
						}
					}
				};

				// The listener is attached before the initial state is set, and the protect flag
				// keeps that setChecked from writing back into the model.
				button.setOnCheckedChangeListener(checker);
				selectionSwitcher.setVisibility(View.VISIBLE);
				mProtectFromCheckedChange = true;
				button.setChecked(item.getPair().isSelected());
				mProtectFromCheckedChange = false;

				FilterAdapter fa = (FilterAdapter) adapter;
				// Leaf values hide the image; others show the detail image, whose adapter listener
				// drills into the next level.
				if (fa.isLeafItem(item)) {
					detailImage.setVisibility(View.INVISIBLE);
				} else {
					detailImage.setVisibility(View.VISIBLE);
					detailImage.setImageResource(R.drawable.ic_action_detail);
				}
				filterList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brackets each load of a level: shows the progress bar before it, and afterwards updates the
	 * title, current filter, each pair's selected flag and the user-value row, then shows the list
	 * again.
	 */
	private class ListEventListenerImpl implements BaseCubewareAdapter.ListEventListener<FilterWrapper> {

		@Override
		public void beforeContentChange() {
			mFlipper.setDisplayedChild(PROGRESS_BAR_INDEX);
		}

		@Override
		public void afterContentChanged(List<FilterWrapper> items, FilterWrapper parent) {
			int userValueVisibility;
			// A parent filter gives its caption as title; a parent pair gives e.g. "Region -
			// North" from its filter's caption and display name. Either way the filter name picks
			// mCurrentFilter.
			if (parent != null) {
				String newTitle;
				String filterName;
				if (parent.isFilter()) {
					newTitle = parent.getFilter().getCaption();
					filterName = parent.getFilter().getName();
				} else {
					String caption = parent.getPair().getParent().getCaption();
					newTitle = caption + " - " + parent.getPair().getDisplayName();
					filterName = parent.getPair().getParent().getName();
				}

				mDialog.setTitle(newTitle);

				mCurrentFilter = mReport.getFilters().get(filterName);
				Set<Filter.FilterValuePair> selectedValues = mCurrentFilter.getSelectedValuePairs();

				// Selection flags are recomputed from the filter's set, so each row bound
				// afterwards shows what the filter holds.
				for (FilterWrapper wrapper : items) {
					Filter.FilterValuePair pair = wrapper.getPair();
					if (selectedValues.contains(pair)) {
						pair.setSelected(true);
					} else {
						pair.setSelected(false);
					}
				}

				// The user-value row appears only for filters that accept typed input, prefilled
				// with the selected values joined by ", ".
				if (mCurrentFilter.isUserInput()) {
					userValueVisibility = View.VISIBLE;
				} else {
					userValueVisibility = View.GONE;
				}

				if (userValueVisibility == View.VISIBLE) {
					{
						StringBuilder sb = new StringBuilder();
						for (Filter.FilterValuePair pair : mCurrentFilter.getSelectedValuePairs()) {
							if (sb.length() > 0) {
								sb.append(", ");
							}
							sb.append(pair.getDisplayName());
						}
						mUserValueInput.setText(sb.toString());
					}
				}
			} else {
				mDialog.setTitle(mReport.getName());
				userValueVisibility = View.GONE;
			}

			mUserValueLayout.setVisibility(userValueVisibility);
			mFlipper.setDisplayedChild(DRILL_DOWN_LIST_INDEX);
		}

		/**
		 * Leaf clicks need no handling here; selection happens through the row's checked listener.
		 */
		@Override
		public void onLeafItemClicked(FilterWrapper viewObject) {
		}

		@Override
		public void onError(String msg) {
			// Leaves the progress bar so the list is usable again before the error is reported.
			mFlipper.setDisplayedChild(DRILL_DOWN_LIST_INDEX);
			mOnErrorListener.onError(msg);
		}

	}

	public interface OnErrorListener {

		/**
		 * Is called, when an error occurs, so the activity might present the error to the user.
		 */
		void onError(String msg);
	}

	public interface OnApplyFilterListener {

		void applyFilters();
	}

	/**
	 * Builds the dialog without showing it; the caller shows the returned AlertDialog. A null
	 * filterName skips the automatic opening.
	 */
	public static AlertDialog createDialog(Context context, String filterName, CubeWareApi api,
			final OnErrorListener onErrorListener, Report report, OnApplyFilterListener applyListener) {

		FilterDialog dialog = new FilterDialog(context, filterName, api, report, onErrorListener, applyListener);
		return dialog.getAlertDialog();

	}

	/**
	 * Opens a separate popup with one text field prefilled with the filter's selected values
	 * joined by ", ". OK or the keyboard's Done action applies the text; only OK calls
	 * positiveButtonClickListener, and only when it is not null. Cancel only hides the keyboard.
	 */
	public static void showUserInputField(final Filter filter, final Context context, final TextView filterList,
			final DialogInterface.OnClickListener positiveButtonClickListener) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.input_title);
		alert.setMessage(filter.getCaption());

		// Set an EditText view to get user input
		final EditText input = new EditText(context);

		{
			StringBuilder sb = new StringBuilder();
			for (Filter.FilterValuePair pair : filter.getSelectedValuePairs()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(pair.getDisplayName());
			}
			input.setText(sb.toString());
		}

		alert.setView(input);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				applyUserInputToFilter(input, filter, filterList, context);
				if (positiveButtonClickListener != null) {
					positiveButtonClickListener.onClick(dialog, whichButton);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		// Created before show so the Done handler can dismiss it.
		final Dialog inputDialog = alert.create();
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Other editor actions return false so their default handling continues.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					applyUserInputToFilter(input, filter, filterList, context);
					inputDialog.dismiss();
					handled = true;
				}
				return handled;
			}
		});

		inputDialog.show();
	}

	/**
	 * Replaces the filter's whole selection with one pair carrying the typed text as value and
	 * description. Typing X7 while pairs A and B are selected reuses the first pair of the set,
	 * sets it to X7 and leaves it as the only selection.
	 */
	private static void applyUserInputToFilter(final EditText input, final Filter filter, final TextView filterList,
			Context context) {
		String value = input.getText().toString();

		// uses the first entry in FilterValuePair list as template, a new pair when none is selected
		Filter.FilterValuePair pair = filter.getSelectedValuePairs().isEmpty()
				? new Filter.FilterValuePair(filter, value, value, true)
				: filter.getSelectedValuePairs().first();
		pair.setValue(value);
		pair.setDescription(value);
		pair.setSelected(true);

		filter.getSelectedValuePairs().clear();
		filter.getSelectedValuePairs().add(pair);

		// filterList is null when called from the current-level popup, which refreshes the adapter
		// instead.
		if (filterList != null) {
			filterList.setTag(pair);	// Set pair to textview so the different value can be obtained
			filterList.setText(value);
		}
		
		InputMethodManager imm = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

}
