/*
 * Backs a list view with a stack of folder listings: tapping a folder row fetches its children
 * through the API and shows them as a new level, and goBack pops back to the previous level. Each
 * request's callback copies the requested id and path into mId and mName before the adapter's
 * onSuccess builds the new stack entry from them. Reloading the folder already on top replaces
 * that entry instead of stacking a copy. The listener hears beforeContentChange before each fetch,
 * and afterContentChanged after goBack's pop and onSuccess's push. Stack changes and list reads
 * lock the history stack.
 */
package de.obvitix.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsCmd;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsResult;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.cubeware.api.model.ObjectType;

import java.util.List;
import java.util.Stack;

public class NavigatorObjectAdapter extends BaseAdapter implements CubeWareApi.CubeWareApiCallback {

    private final LayoutInflater mInflater;
    private final ClickListener mClickListener = new ClickListener();
    private final CubeWareApi mApi;
    private final int mLayoutId;
    private final ViewBinder mBinder;
    private final ListEventListener mListEventListener;
    /**
     * The bottom entry is the constructor's root list; the top entry is what getCount, getItem and
     * getView read.
     */
    private final Stack<NavigationList> mNavigatorObjectHistory = new Stack<NavigationList>();
    /**
     * Id and path of the request whose answer arrives; onSuccess labels the result with these
     * values.
     */
    KRNLGuid mId;
    String mName;

    /**
     * One navigation level: a folder's children plus the id and path used to reload or match it.
     */
    private static final class NavigationList {
        private List<NavigatorObject> elements;
        private KRNLGuid identifier;
        private String folderName;

        public NavigationList(final List<NavigatorObject> list, KRNLGuid id, String folderName) {
            this.elements = list;
            this.folderName = folderName;
            this.identifier = id;
        }
    }

    public NavigatorObjectAdapter(Context context, CubeWareApi api, List<NavigatorObject> objects, int layoutId, ViewBinder binder, ListEventListener changeListener, String folderName) {
        mInflater = LayoutInflater.from(context);
        mApi = api;
        mLayoutId = layoutId;
        if (objects != null) {
            // The root gets a null identifier, so onSuccess's same-folder check never pops it, and
            // refresh treats a stack size of 1 as the root.
            mNavigatorObjectHistory.push(new NavigationList(objects, null, folderName));
        }
        mBinder = binder;
        mListEventListener = changeListener;
    }

    /**
     * @return true: back perfomed successfully; false, cannot go back anymore (already at root)
     */
    public boolean goBack() {
        synchronized (mNavigatorObjectHistory) {
            boolean b;
            // The root level is never popped; with one entry left, false is returned and the
            // listener is not called.
            if (mNavigatorObjectHistory.size() > 1) {
                mNavigatorObjectHistory.pop();
                NavigationList list = mNavigatorObjectHistory.peek();
                mListEventListener.afterContentChanged(list.elements, list.folderName);
                notifyDataSetChanged();
                b = true;
            } else {
                b = false;
            }
            return b;
        }
    }

    /**
     * refreshes the current folder.
     */
    public void refresh() {

        synchronized (mNavigatorObjectHistory) {

            mListEventListener.beforeContentChange();

            if (mNavigatorObjectHistory.size() == 1) {
                // at the top-level folder: nothing to reload
                mListEventListener.afterContentChanged(null, null);
            } else {
                // Reloads the top folder by its stored id and path; onSuccess then finds the same
                // identifier on top and replaces that entry.
                final NavigationList list = mNavigatorObjectHistory.peek();
                getNavigationList(list.identifier, list.folderName);
            }
        }
    }

    private void getNavigationList(final KRNLGuid id, final String path) {

        GetNavigatorObjectsCmd cmd = new GetNavigatorObjectsCmd(id);
        mApi.execute(cmd, new CubeWareApi.CubeWareApiCallback() {
            public void onSuccess(ApiResult result) {
                // These shared fields must be set before delegating, because the adapter's
                // onSuccess reads them to label the new entry.
                mId = id;
                mName = path;
                NavigatorObjectAdapter.this.onSuccess(result);
            }

            public void onError(String msg) {
                NavigatorObjectAdapter.this.onError(msg);
            }
        });
    }

    public static class TextViewBinder implements ViewBinder {

        public void bindView(View v, NavigatorObject no) {
            TextView view = (TextView) v;
            view.setText(no.getName());
        }

    }

    private final class ClickListener implements View.OnClickListener {

        public void onClick(View v) {
            NavigatorObject no = (NavigatorObject) v.getTag();

            // Folders open inside the list; any other object type goes to onReportClicked with its
            // id.
            if (no.getObjectType().equals(ObjectType.FOLDER)) {

                // inform the listener that we're about to change the content
                mListEventListener.beforeContentChange();

                // The new level appears only once the API answers with success; on error the stack
                // stays unchanged.
                getNavigationList(no.getId(), no.getPath());
            } else {
                mListEventListener.onReportClicked(no.getId());
            }
        }
    }

    @Override
    public int getCount() {
        synchronized (mNavigatorObjectHistory) {
            return mNavigatorObjectHistory.peek().elements.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (mNavigatorObjectHistory) {
            return mNavigatorObjectHistory.peek().elements.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change whenever the shown level changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        synchronized (mNavigatorObjectHistory) {
            NavigatorObject no = mNavigatorObjectHistory.peek().elements.get(position);
            // A new row is inflated on every call, and convertView is not reused. The tag carries
            // the object that ClickListener reads back.
            View view = mInflater.inflate(mLayoutId, null);
            mBinder.bindView(view, no);
            view.setTag(no);
            view.setOnClickListener(mClickListener);
            return view;
        }
    }

    public static interface ViewBinder {

        public void bindView(View v, NavigatorObject no);
    }

    public static interface ListEventListener {

        public void afterContentChanged(List<NavigatorObject> objects, String path);

        public void beforeContentChange();

        public void onReportClicked(KRNLGuid reportGuid);

        public void onError(final String msg);
    };

    @Override
    public void onSuccess(ApiResult result) {
        // The cast assumes every result here answers a GetNavigatorObjectsCmd.
        final GetNavigatorObjectsResult res = (GetNavigatorObjectsResult) result;
        NavigationList list = new NavigationList(res.getNavObjects(), mId, mName);

        synchronized (mNavigatorObjectHistory) {
            // same top element again, pop it first
            final NavigationList curList = mNavigatorObjectHistory.peek();
            // Example: refreshing folder X with X on top pops X and pushes the new X, so the depth
            // stays the same. Opening folder Y from X pushes Y, so the depth grows by one.
            if (curList.identifier != null && curList.identifier.equals(list.identifier)) {
                mNavigatorObjectHistory.pop();
            }
            mNavigatorObjectHistory.push(list);
            mListEventListener.afterContentChanged(list.elements, list.folderName);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onError(String msg) {
        mListEventListener.onError(msg);
    }
}
