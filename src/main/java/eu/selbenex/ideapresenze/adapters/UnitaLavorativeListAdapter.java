/*
 * Lists work units and can collapse the list down to the selected unit. The constructor and
 * updateData replace the list, the selection and the collapse flag together. With collapse set,
 * every unit except the selected one gets the row_null layout, and only the selected unit gets a
 * filled row. A null or empty list yields one placeholder row.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.UnitaLavorativa;

import java.util.ArrayList;

public class UnitaLavorativeListAdapter extends BaseAdapter {

	Context context;
	/**
	 * This is a raw list; getView casts each element to UnitaLavorativa.
	 */
	private ArrayList unitaLavorative;
	private UnitaLavorativa selectedUnitaLavorativa;
	private LayoutInflater inflater;
	private boolean collapse;
		
	public UnitaLavorativeListAdapter(Context context, ArrayList unita, UnitaLavorativa selected, boolean collapsed)
	{
		this.context = context;
				
		// notifyDataSetChanged runs here before the inflater is set; no view is built at this
		// point, so the inflater is not yet needed.
		this.updateData(unita, selected, collapsed);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void updateData(ArrayList unita, UnitaLavorativa selected, boolean collapsed)
	{
		this.unitaLavorative = unita;
		this.selectedUnitaLavorativa = selected;
		this.collapse = collapsed;
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{
		int count = 0;
		if (this.unitaLavorative != null)
		{
			count = this.unitaLavorative.size();
		}
		
		if (count > 0)
			return count;
		else
			return 1;
	}

	@Override
	public Object getItem(int position) 
	{
		if (this.unitaLavorative != null && this.unitaLavorative.size() > 0)
			return this.unitaLavorative.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) 
	{
		if (this.unitaLavorative != null && this.unitaLavorative.size() > 0)
			return position;
		else
			return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		if (this.unitaLavorative != null && this.unitaLavorative.size() > 0)
		{
			UnitaLavorativa unita = (UnitaLavorativa) this.unitaLavorative.get(position);
			
			// Selection is compared by reference, so only the very instance from the list counts
			// as selected; with collapse set and a null selection, every row becomes row_null.
			if (this.collapse && unita != this.selectedUnitaLavorativa)
			{
				// row_null gets its own tag so that a collapsed row is never reused as a filled
				// unit row, and a filled row is never reused as a collapsed one.
				if (vi == null || (vi.getTag() != null && !vi.getTag().equals("row_null")))  {
			        vi = inflater.inflate(R.layout.row_null, null);
			        vi.setTag("row_null");
			    }
				
			}
			else
			{
				if (vi == null || (vi.getTag() != null && !vi.getTag().equals("row_unita_lavorativa")))  {
			        vi = inflater.inflate(R.layout.row_unita_lavorativa, null);
			        vi.setTag("row_unita_lavorativa");
			    }
				
				TextView lblDescrizione = (TextView) vi.findViewById(R.id.lblDescrizione);
				TextView lblIndirizzo = (TextView) vi.findViewById(R.id.lblIndirizzo);
				TextView lblPaese = (TextView) vi.findViewById(R.id.lblPaese);
				
			    lblDescrizione.setText(unita.descrizione);
			    lblIndirizzo.setText(unita.indirizzo);
			    lblPaese.setText(unita.paeseCompleto());
				
			    // Stripes use the position in the whole list, including collapsed rows, so the
			    // selected unit's color depends on where it sits in the list.
			    vi.setBackgroundResource(position % 2 == 0 ? R.color.ipsColorGrayRow : R.color.ipsColorWhite);
			}
		}
		else
		{
			// The placeholder is always inflated anew, and it is the only row when the list is
			// null or empty.
			vi = inflater.inflate(R.layout.row_no_result, null);
			vi.setTag("row_no_result");
			
			TextView lblTitle = (TextView) vi.findViewById(R.id.lblTitle);
			lblTitle.setText(context.getString(R.string.no_unita_lavorativa));
		}
		
		return vi;
	}
}
