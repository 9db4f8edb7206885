/*
 * Implements the media DataSource on top of one CubeWareApi. loadMediaSets turns the reason for
 * loading into a server command, runs it, and on success hands the report to setReport. setReport
 * stores it in mInitialReport, registers a media set and adds one placeholder item per report
 * image. loadItemsForSet then fills items: index 0 from the stored report's own image, every later
 * index through its own image request. Each item also gets its buttons, filter buttons, check
 * boxes and tables. Because item 0 and the filter and check box binding read mInitialReport,
 * setReport must have run before items are loaded.
 */
package de.obvitix.cubeware;

import android.graphics.Rect;
import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.GetImageCmd;
import de.obvitix.cubeware.api.cmd.GetImageResult;
import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.cmd.GetReportResult;
import de.obvitix.cubeware.api.cmd.SetFilterValuesCmd;
import de.obvitix.cubeware.api.model.ActionBar;
import de.obvitix.cubeware.api.model.Component;
import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.FilterBarAction;
import de.obvitix.cubeware.api.model.Filterbar;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.api.model.ReportAction;
import de.obvitix.cubeware.api.model.SelectionBar;
import de.obvitix.cubeware.api.model.Table;
import de.obvitix.cubeware.table.ReportTable;
import de.obvitix.media.DataSource;
import de.obvitix.media.MediaFeed;
import de.obvitix.media.MediaItem;
import de.obvitix.media.MediaSet;

import java.util.List;
import java.util.Map;

/**
 * This class implements a DataSource class for Cubeware
 * 
 */
public class CubewareDataSource implements DataSource
{
    private static final String DEBUG_TAG = CubewareDataSource.class.getSimpleName();

    /**
     * Every request of this source goes through this API; its last error message becomes the text
     * of a failed Result.
     */
    private final CubeWareApi mApi;

    /**
     * Last report passed to setReport; read by loadItemsForSet for item 0 and for binding filters
     * and check boxes on every item.
     */
    private Report mInitialReport;
    /**
     * Constructor
     * 
     * @param api
     *            The CubeWareApi object that is used for interaction with the server
     */
    public CubewareDataSource(CubeWareApi api)
    {
        mApi = api;
    }

    @Override
    public Result loadMediaSets(MediaFeed feed, KRNLGuid reportId, Map<String, Filter> filters, ReasonForLoading reason)
    {
        // Orientation, quality and contrast come from the feed and go into each GetReportCmd
        // variant; the filter command ignores them.
        int orientation = feed.getOrientation();
        GetReportCmd.Quality q = feed.getPictureQuality();
        GetReportCmd.Contrast c = feed.getContrast();
        CubeWareApi.ApiCmd cmd = null;

        Log.i(DEBUG_TAG, "Loading report because of : " + reason);

        // Each reason maps to one command: FILTER sends only the filter values, and the other
        // cases request the report by id with a different method. A reason matched by no case
        // leaves cmd null.
        switch (reason)
        {
        case FILTER:
            cmd = new SetFilterValuesCmd(filters);
            break;
        case OPEN:
            cmd = new GetReportCmd(GetReportCmd.Method.LOAD_REPORT, reportId, orientation, q, c);
            break;
        case REOPEN:
            cmd = new GetReportCmd(GetReportCmd.Method.REFRESH_REOPEN, reportId, orientation, q, c);
            break;
        case REPORT_ACTION:
            cmd = new GetReportCmd(GetReportCmd.Method.EXECUTE_ACTION, reportId, orientation, q, c);
            break;
        case CONFIG_CHANGE:
            cmd = new GetReportCmd(GetReportCmd.Method.REFRESH_LAYOUT, reportId, orientation, q, c);
        default:
            break;
        }

        // The result is cast to GetReportResult whatever command ran; a null result counts as
        // failure and carries the API's last error message.
        GetReportResult rResult = (GetReportResult) mApi.execute(cmd);
        Result result;
        
        if (rResult == null)
        {
            result = new Result(mApi.getLastErrorMsg());
        }
        else
        {
            // On success the report replaces mInitialReport and the media set is updated before
            // the success Result is returned.
            setReport(feed, reportId, rResult.getReport());
            result = new Result();
        }
        
        return result;
    }

    @Override
    public void setReport(MediaFeed feed, KRNLGuid reportId, Report report)
    {
        mInitialReport = report;
        // The set the feed returns for this report id takes the report's name and the report
        // itself, and gets a new title.
        MediaSet mediaSet = feed.addMediaSet(reportId, this);
        
        mediaSet.mName = mInitialReport.getName();
        mediaSet.mReport = mInitialReport;
        mediaSet.generateTitle(true);

        // Placeholders are added only while the feed's current set is empty, so a reload of an
        // already filled set keeps its items. Each placeholder has id -1 until loadItemsForSet
        // fills it. Example: a first open of a report with 3 images adds 3 placeholders; a later
        // refresh adds none.
        if (feed.getMediaSet().getNumItems() == 0)
        {
            for (int i = 0; i < mInitialReport.getImageCount(); i++)
            {
                MediaItem image = new MediaItem();
                image.mId = -1;
                image.mTransactionActive = report.isTransactionActive();
                feed.addItemToMediaSet(image, mediaSet);
            }
        }

        // The expected item count follows the latest report's image count on every call, even when
        // no placeholders were added.
        mediaSet.setNumExpectedItems(mInitialReport.getImageCount());
    }

    @Override
    public void shutdown()
    {
    }

    /**
     * Appends the buttons, filter buttons, check boxes and tables described by the components to the item;
     * nothing already on the item is removed. The item's lock is held while its lists change.
     */
    private void addButtons(MediaItem item, List<Component> components, KRNLGuid lastReportId, Report report)
    {
        synchronized (item)
        {
            Log.i(DEBUG_TAG, "adding buttons to report");
            List<ReportButton> buttons = item.getButtons();
            List<ReportCheckBox> checkboxes = item.getReportCheckBoxes();
            List<ReportFilterButton> filterButtons = item.getFilterButtons();
            List<ReportTable> tables = item.getTables();

            for (Component component : components)
            {
                if (component instanceof ActionBar)
                {
                    ActionBar actionBar = (ActionBar) component;
                    List<ReportAction> actions = actionBar.getActions();

                    for (ReportAction action : actions)
                    {
                        KRNLGuid targetId = action.getIdentifier();

                        // An action without its own identifier targets the feed's last report id.
                        if (targetId == null)
                        {
                            targetId = lastReportId;
                        }

                        ReportButton button =
                                new ReportButton(action.getBounds(), action.getCaption(), actionBar.getFontSize(),
                                        actionBar.isBold(), actionBar.isItalic(), targetId, action.getTargetUrl(),
                                        action.getClose());
                        buttons.add(button);
                    }
                }
                else if (component instanceof Filterbar)
                {
                    Filterbar bar = (Filterbar) component;
                    List<FilterBarAction> filterActions = bar.getFilterActions();

                    for (FilterBarAction action : filterActions)
                    {
                        // Caption and filter are both null when the report has no filter of that
                        // name.
                        String caption = getCaptionForFilterByName(action.getName(), report);
                        Filter filter = report.getFilters().get(action.getName());

                        Rect combinedBounds = new Rect(action.getLabelBounds());
                        // Worked example: label bounds from top 10 to bottom 60 (height 50) with a
                        // filter height of 30 become top 28, bottom 60, since 60 - 30 - 2 = 28;
                        // the result is 2 px taller than the filter.
                        int maxHeight = action.getFilterBounds().height();
                        
                        /*
                         * label bounds higher than the filter are cut to the filter height, keeping the bottom edge
                         */
                        if (combinedBounds.height() > maxHeight)
                        {
                            combinedBounds
                                    .set(combinedBounds.left, combinedBounds.bottom - maxHeight - 2,
                                            combinedBounds.right, combinedBounds.bottom);
                        }
                        Log.i("CubewareDataSource", " ----- filter button ----");
                                    
                        ReportFilterButton button =
                                new ReportFilterButton(combinedBounds, action.getName(), caption, filter);
                        filterButtons.add(button);
                    }
                }
                else if (component instanceof SelectionBar)
                {
                    SelectionBar bar = (SelectionBar) component;
                    ReportSelectionBar selectionBar = new ReportSelectionBar(bar);
                    // Each check box of the selection bar is bound to the report passed in.
                    for (ReportCheckBox button : selectionBar.getButtons())
                    {
                        checkboxes.add(button);
                        button.bindToReport(report);
                    }
                }
                else if (component instanceof Table)
                {
                    tables.add(new ReportTable((Table) component));
                }
            }
        }
    }

    /**
     * Returns the caption of the report's filter with this name, or null when there is none.
     */
    private String getCaptionForFilterByName(String name, Report report)
    {
        Map<String, Filter> filters = report.getFilters();
        Filter filter = filters.get(name);
        
        return  filter != null ? filter.getCaption() : null;
    }

    @Override
    public Result loadItemsForSet(MediaFeed feed, MediaSet parentSet, int startIndex, int endIndex)
    {
        Log.i(DEBUG_TAG, "loadItemsForSet " + parentSet + " : " + startIndex + " : " + endIndex);
        // A null parent set loads nothing and still returns a success Result.
        if (parentSet != null)
        {
            int start = startIndex;

            // Item 0 is built from the image already in mInitialReport, not from a new request;
            // start then moves to 1. Example: startIndex 0, endIndex 3 fills item 0 from the
            // report and requests images 1 and 2.
            if (start == 0)
            {
                // This is the placeholder added by setReport; if it is missing, an error Result is
                // returned before anything is changed.
                MediaItem item = parentSet.getItems().get(0);
                if (item == null)
                {
                    return new Result("you found a bug. jordan forgot to add the dummy items");
                }

                // Id 0 replaces the placeholder id -1.
                item.mId = 0;
                item.mDateTakenInMs = System.currentTimeMillis();

                Log.d("CubewareDataSource", "load image ...");
                item.mBase64Data = mInitialReport.getImage().getBase64();
                item.mBitmapData = null;
                item.mCaption = mInitialReport.getImage().getName();
                item.mParentMediaSet = parentSet;

                Log.i(DEBUG_TAG, "adding buttons for main report");
                // Item 0's controls come from the stored report's own components.
                addButtons(item, mInitialReport.getComponents(), feed.getLastReportId(), mInitialReport);

                // The filled item is handed to the feed again so it sees the new data.
                feed.addItemToMediaSet(item, parentSet);

                start++;
            }

            // A failed image request does not stop the loop; later indexes are still requested,
            // and only the last failure's message is returned.
            Result failure = null;
            for (int i = start; i < endIndex; i++)
            {

                // The image is requested by its index, sent as a string.
                GetImageCmd cmd = new GetImageCmd(String.valueOf(i));
                GetImageResult result = (GetImageResult) mApi.execute(cmd);
                // Items come from the placeholders set up by setReport; a missing one ends the
                // loop with an error Result.
                MediaItem item = parentSet.getItems().get(i);

                if (item == null)
                {
                    return new Result("you found a bug. jordan forgot to add the dummy items");
                }

                item.mId = i;
                item.mDateTakenInMs = System.currentTimeMillis();
                
                // When the request fails, the item still gets its id and timestamp and is re-added
                // without image data or buttons; the method then reports the error.
                if (result != null)
                {
                    item.mBase64Data = result.getImage().getBase64();
                    item.mCaption = result.getImage().getName();
                    addButtons(item, result.getComponents(), feed.getLastReportId(), mInitialReport);
                }
                else
                {
                    failure = new Result(mApi.getLastErrorMsg());
                }

                feed.addItemToMediaSet(item, parentSet);
            }
            return failure != null ? failure : new Result();
        }
        return new Result();
    }
}
