/*
 * Drives the HUD filter dialog against the example reports, finding each list row by its caption
 * text through captions and row once layout has built the row views. The main test removes a
 * Region value on its delete page, drills from Time's years into quarters, picks a quarter, steps
 * back with Cancel and applies with OK, then reads the reloaded report's selected values.
 * applyMinimum types into the user input filter's text dialog and applies it, covering a value the
 * server refuses and a filter that has no value yet. A second test builds a Filter directly.
 */
package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.ObjectType;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.DataSource.ReasonForLoading;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Filters from the HUD's filter button.
 */
public class FilterDialogTest extends HudDialogTest {

    @Test
    public void filtersAreChosenAndTheReportReloadsFiltered() {
        Gallery gallery = startExampleReports();
        Report report = gallery.getReport();
        AlertDialog dialog = openFilters(gallery);
        ListView list = dialog.findViewById(R.id.list);
        // The summary lists the selected values in order, four before any change.
        assertEquals("East, North, South, West", summary(row(list, "Region")));

        // The row opens the delete page of the filter's selected values.
        row(list, "Region").performClick();
        ListView deleteList = dialog.findViewById(R.id.list_filter_values);
        layout(deleteList);
        // There is one row per selected value; deleting the second row (North, in the summary's
        // order) leaves 3, and the summary becomes "East, South, West".
        assertEquals(4, deleteList.getChildCount());
        deleteList.getChildAt(1).findViewById(R.id.imageView_delete).performClick();
        layout(deleteList);
        assertEquals(3, deleteList.getChildCount());
        dialog.findViewById(R.id.buttonCancelDeletionMode).performClick();
        layout(list);
        assertEquals("East, South, West", summary(row(list, "Region")));

        // Time's arrow shows its years; the arrow of 2024 asks the server for its quarters.
        row(list, "Time").findViewById(R.id.imageView_detail_arrow).performClick();
        layout(list);
        assertEquals(List.of("2023", "2024"), captions(list));
        row(list, "2024").findViewById(R.id.imageView_detail_arrow).performClick();
        // The quarters come from the server later, so each poll lays the list out again; layout
        // returns true so it can lead the condition. Four captions starting with "Q1 2024" mean
        // the quarters have replaced the years.
        waitFor(() -> layout(list) && captions(list).size() == 4 && captions(list).get(0).equals("Q1 2024"),
                "the quarters of 2024");
        row(list, "Q1 2024").performClick();
        row(list, "Q3 2024").performClick();
        // rows bound anew, as when scrolled back, show the new choice alone
        list.invalidateViews();
        layout(list);
        // Picking Q3 replaced Q1 rather than adding to it.
        assertFalse(button(row(list, "Q1 2024")).isChecked());
        // The only value of a single select filter cannot be deselected.
        row(list, "Q3 2024").performClick();
        assertTrue(button(row(list, "Q3 2024")).isChecked());
        // Cancel steps back a level.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        layout(list);
        assertTrue(dialog.isShowing());
        assertEquals(List.of("2023", "2024"), captions(list));

        // OK applies the choices, and the report is reloaded with them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        report = waitForReportLoaded(gallery, report);
        // Selections are read as values, so the quarter captioned "Q3 2024" shows as "2024.Q3".
        assertEquals(List.of("2024.Q3"), selection(report, "Time"));
        assertEquals(List.of("East", "South", "West"), selection(report, "Region"));

        // A user input filter takes a typed value; the server refuses one that is no number.
        applyMinimum(gallery, "many");
        // The server's refusal is shown as a dialog, so the test waits until the latest dialog is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), "the error");
        AlertDialog error = latestDialog();
        assertEquals("Minimum: \"many\" is not a number.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The error must be closed first, because applyMinimum's latestDialog expects a newly
        // shown dialog.
        press(error, DialogInterface.BUTTON_POSITIVE);
        applyMinimum(gallery, "500");
        report = waitForReportLoaded(gallery, report);
        assertEquals(List.of("500"), selection(report, "MinRevenue"));

        // One with no value yet takes the first one typed.
        grid(gallery).loadReport(new KRNLGuid("r-regions"), ReasonForLoading.OPEN);
        report = waitForReportLoaded(gallery, report);
        applyMinimum(gallery, "300");
        assertEquals(List.of("300"), selection(waitForReportLoaded(gallery, report), "MinRevenue"));
    }

    /**
     * Two selected quarters of different years that are both described "Q1" are both kept.
     */
    @Test
    public void selectedValuesWithTheSameDescriptionAreAllKept() {
        // Both pairs are selected and share the description "Q1", but they hold different values.
        Filter time = new Filter("Time", true, 2, "flt-time", List.of(),
                List.of(new Filter.FilterValuePair("2023.Q1", "Q1", true), new Filter.FilterValuePair("2024.Q1", "Q1", true)),
                ObjectType.USER_FILTER);
        // Expecting two pairs back shows that pairs with equal descriptions are not merged.
        assertEquals(2, time.getSelectedValuePairs().size());
    }

    /**
     * The Minimum row opens a text input dialog; its typed value is confirmed there, then the
     * filter dialog's OK applies it.
     */
    private static void applyMinimum(Gallery gallery, String value) {
        AlertDialog filters = openFilters(gallery);
        ListView root = filters.findViewById(R.id.list);
        row(root, "Minimum").performClick();
        // latestDialog asserts that the input dialog is showing.
        AlertDialog input = latestDialog();
        ((EditText) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0)).setText(value);
        press(input, DialogInterface.BUTTON_POSITIVE);
        // The summary shows the typed text before the server checks it, so even "many" passes this
        // check.
        assertEquals(value, summary(row(root, "Minimum")));
        press(filters, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Lays the list out so that row and captions find its rows at once.
     */
    private static AlertDialog openFilters(Gallery gallery) {
        AlertDialog dialog = openFromHud(gallery, "mFilterButton");
        layout(dialog.findViewById(R.id.list));
        return dialog;
    }

    /**
     * Reads only the children that are laid out, so callers lay the list out first.
     */
    private static List<String> captions(ListView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_caption)).getText().toString());
        }
        return result;
    }

    /**
     * A caption that is not found gives index -1, for which getChildAt returns null, so the
     * caller's next call fails. With duplicate captions, the first row wins.
     */
    private static View row(ListView list, String caption) {
        return list.getChildAt(captions(list).indexOf(caption));
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.textView_filterlist)).getText().toString();
    }

    private static CompoundButton button(View row) {
        return row.findViewById(R.id.radioButton);
    }

    /**
     * Collects the values, not the descriptions, of the named filter's selected pairs, in the
     * filter's own order.
     */
    private static List<String> selection(Report report, String filter) {
        List<String> values = new ArrayList<>();
        for (Filter.FilterValuePair pair : report.getFilters().get(filter).getSelectedValuePairs()) {
            values.add(pair.getValue());
        }
        return values;
    }
}
