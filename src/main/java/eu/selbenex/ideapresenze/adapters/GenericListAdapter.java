package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;

import java.util.ArrayList;

/**
 * Lists any Genericable items by description, for the pickers built on dialog_spinner. The
 * selected item is highlighted; an empty list shows the title in the "no result" row.
 */
public class GenericListAdapter extends RowListAdapter<GenericListAdapter.Genericable> {

	public interface Genericable {
		String getItemValue();
		String getItemDescription();
	}

	private Genericable selectedItem;

	@SuppressWarnings("unchecked")
	public GenericListAdapter(Context context, ArrayList<? extends Genericable> items, Genericable selected, String title)
	{
		super(context, (ArrayList<Genericable>) items, R.layout.row_generic, title);
		this.selectedItem = selected;
	}

	public void selectItemByDescription(String description)
	{
		this.selectedItem = null;
		if (this.items != null && description != null)
		{
			for (Genericable item : this.items)
			{
				if (description.equals(item.getItemDescription()))
					this.selectedItem = item;
			}
		}

		this.notifyDataSetChanged();
	}

	@Override
	protected void bindRow(Genericable item, View row)
	{
		TextView lblDescrizione = (TextView) row.findViewById(R.id.lblDescrizione);
		lblDescrizione.setText(item.getItemDescription());

		if (item == this.selectedItem)
			row.setBackgroundResource(R.color.ipsColorMidGray);
	}
}
