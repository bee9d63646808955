package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;

import java.util.ArrayList;

/**
 * Base of the lists that show one row layout per item, striped by position. An empty list shows a
 * single "no result" row, for which getItem returns null and which cannot be clicked.
 */
public abstract class RowListAdapter<T> extends BaseAdapter {

	Context context;
	protected ArrayList<T> items;
	private int rowLayout;
	private String noResultText;
	private LayoutInflater inflater;

	RowListAdapter(Context context, ArrayList<T> items, int rowLayout, String noResultText)
	{
		this.context = context;
		this.items = items;
		this.rowLayout = rowLayout;
		this.noResultText = noResultText;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void updateData(ArrayList<T> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}

	/**
	 * Fills a row of rowLayout with the item.
	 */
	protected abstract void bindRow(T item, View row);

	private boolean hasItems()
	{
		return this.items != null && this.items.size() > 0;
	}

	@Override
	public int getCount()
	{
		// The count never drops below 1, so the "no result" row has a slot.
		return hasItems() ? this.items.size() : 1;
	}

	@Override
	public Object getItem(int position)
	{
		return hasItems() ? this.items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return hasItems() ? position : -1;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return hasItems();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if (hasItems())
		{
			if (vi == null || !Integer.valueOf(this.rowLayout).equals(vi.getTag()))  {
				vi = inflater.inflate(this.rowLayout, null);
				vi.setTag(this.rowLayout);
			}

			// Stripes alternate by position; bindRow may still change the background.
			vi.setBackgroundResource(position % 2 == 0 ? R.color.ipsColorGrayRow : R.color.ipsColorWhite);
			bindRow(this.items.get(position), vi);
		}
		else
		{
			vi = inflater.inflate(R.layout.row_no_result, null);
			vi.setTag("row_no_result");

			TextView lblTitle = (TextView) vi.findViewById(R.id.lblTitle);
			lblTitle.setText(this.noResultText);
		}

		return vi;
	}
}
