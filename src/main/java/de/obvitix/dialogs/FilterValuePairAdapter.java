/*
 * Lists a filter's selected value pairs, each labeled with its filter's caption and display name,
 * with a delete button that deselects the pair and removes it from both the adapter's own list and
 * the filter's set. The list is copied once at construction, so pairs added to the filter later
 * appear only in a new adapter.
 */
package de.obvitix.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.media.R;

import java.util.ArrayList;

public final class FilterValuePairAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<Filter.FilterValuePair> mPairs;
	private final Filter mFilter;

	public FilterValuePairAdapter(Context context, Filter filter) {
		mInflater = LayoutInflater.from(context);
		mFilter = filter;
		mPairs = new ArrayList<Filter.FilterValuePair>(filter.getSelectedValuePairs());
		
	}

	@Override
	public int getCount() {
		return mPairs.size();
	}

	@Override
	public Object getItem(int position) {
		return mPairs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and reused through the holder kept in the view's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.filter_value_listitem, null);
			holder = new ViewHolder();
			holder.caption = (TextView) convertView.findViewById(R.id.textView_caption);
			holder.filterValue = (TextView) convertView.findViewById(R.id.textView_filterlist);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.imageView_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Filter.FilterValuePair pair = mPairs.get(position);
		final String label = pair.getParent().getCaption() + " - " + pair.getDisplayName();
		holder.caption.setText(label);
		// Set on every bind so a reused row deletes the pair it now shows.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pair.setSelected(false);
				mPairs.remove(pair);
				mFilter.getSelectedValuePairs().remove(pair);
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	static class ViewHolder {

		TextView caption;
		TextView filterValue;
		ImageButton deleteButton;
	}

}
