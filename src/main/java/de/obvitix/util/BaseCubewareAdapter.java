/*
 * Backs an Android list with a stack of levels, each a list of elements plus the parent object
 * they were loaded for; the top of the stack is what is shown. Subclasses turn a parent into an
 * API command and the API result back into a level. A successful result is pushed through
 * drillDown, goBack pops it, and each change is reported to the listener before the list view is
 * refreshed.
 */
package de.obvitix.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;

import java.util.List;
import java.util.Stack;

public abstract class BaseCubewareAdapter<T> extends BaseAdapter implements
		CubeWareApi.CubeWareApiCallback, View.OnClickListener {

	/**
	 * One navigation level: the elements shown and the parent they belong to; drillDown compares
	 * parents by identity, not equals.
	 */
	public static class ObjectList<T> {
		List<T> elements;
		T parent;

		public ObjectList(List<T> elements, T parent) {
			this.elements = elements;
			this.parent = parent;
		}
	}

	public interface ListEventListener<T> {

		public void afterContentChanged(List<T> content, T parent);

		public void beforeContentChange();

		public void onError(String errorMessage);

		public void onLeafItemClicked(T viewObject);

	}

	public interface ViewBinder<T> {

		public void bindView(View view, T viewObject, int position,
				BaseCubewareAdapter<T> source);
	}

	/**
	 * Levels from root at the bottom to the current one on top; every access in this class locks
	 * on the stack itself. Methods that peek need it to be non-empty, since Stack.peek throws
	 * EmptyStackException otherwise, so a root list must be passed in before the list is shown.
	 */
	protected final Stack<ObjectList<T>> mObjectStack;

	private final LayoutInflater mInflater;

	private final CubeWareApi mApi;

	private final int mLayoutId;

	private final ViewBinder<T> mBinder;

	protected final ListEventListener<T> mListEventListener;

	/**
	 * Parent of the request last sent by makeApiCall, read back in onSuccess; a second call before
	 * the first answers overwrites it.
	 */
	private T mParent;

	public BaseCubewareAdapter(Context context, CubeWareApi api,
			ObjectList<T> rootObjects, int layoutId, ViewBinder<T> binder,
			ListEventListener<T> changeListener) {
		mObjectStack = new Stack<ObjectList<T>>();
		mInflater = LayoutInflater.from(context);
		mApi = api;
		mLayoutId = layoutId;
		if (rootObjects != null) {
			mObjectStack.push(rootObjects);

		}
		mBinder = binder;
		mListEventListener = changeListener;

	}

	/**
	 * The root level is never popped: with one level left it returns false and leaves the stack
	 * unchanged.
	 */
	public boolean goBack() {
		synchronized (mObjectStack) {
			if (mObjectStack.size() > 1) {
				mObjectStack.pop();
				ObjectList<T> list = mObjectStack.peek();
				mListEventListener.afterContentChanged(list.elements,
						list.parent);
				notifyDataSetChanged();
				return true;
			}
			return false;
		}
	}

	public void refresh() {
		synchronized (mObjectStack) {
			mListEventListener.beforeContentChange();
			// At root level nothing is reloaded and the listener gets null content; a deeper level
			// is fetched again for its parent, and drillDown then replaces the top level because
			// the parent is the same object.
			if (mObjectStack.size() == 1) {
				mListEventListener.afterContentChanged(null, null);
			} else {
				ObjectList<T> list = mObjectStack.peek();
				makeApiCall(list.parent);
			}
		}
	}

	/**
	 * mParent is stored before execute, so it is already set even if the callback runs inside
	 * execute.
	 */
	protected void makeApiCall(T parent) {
		CubeWareApi.ApiCmd cmd = makeApiCmd(parent);
		mParent = parent;
		mApi.execute(cmd, this);
	}

	public int getCount() {
		synchronized (mObjectStack) {
			return mObjectStack.peek().elements.size();
		}
	}

	public Object getItem(int position) {
		synchronized (mObjectStack) {
			return mObjectStack.peek().elements.get(position);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when given, otherwise inflates the layout without a parent; the element
	 * is stored as the view's tag, which the subclasses' onClick handlers read back.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (mObjectStack) {
			T viewObject = mObjectStack.peek().elements.get(position);
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(mLayoutId, null);
			}

			mBinder.bindView(view, viewObject, position, this);
			view.setTag(viewObject);
			return view;
		}
	}

	protected void drillDown(ObjectList<T> list) {
		synchronized (mObjectStack) {
			T topListParent = mObjectStack.peek().parent;
			T newListParent = list.parent;

			// A result for the parent already on top replaces that level instead of stacking a
			// second copy, as happens on refresh.
			if (topListParent == newListParent) {
				// same parent - pop last level
				mObjectStack.pop();
			}

			mObjectStack.push(list);
			mListEventListener.afterContentChanged(list.elements, list.parent);
			notifyDataSetChanged();
		}
	}

	/**
	 * Builds the level with the parent remembered by makeApiCall and shows it.
	 */
	public void onSuccess(ApiResult r) {
		ObjectList<T> list = makeObjectList(r, mParent);
		drillDown(list);
	}

	public void onError(String s) {
		mListEventListener.onError(s);
	}

	protected abstract CubeWareApi.ApiCmd makeApiCmd(T parent);

	protected abstract ObjectList<T> makeObjectList(ApiResult r, T parent);

}
