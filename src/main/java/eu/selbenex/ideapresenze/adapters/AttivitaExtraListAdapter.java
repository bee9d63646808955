/*
 * Fills a row_generic row with the description of each AttivitaExtra, leaving striping, reuse and
 * the no_attivita row for an empty or null list to RowListAdapter.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.AttivitaExtra;

import java.util.ArrayList;

/**
 * Lists the types of activity that can close a punch, by description.
 */
public class AttivitaExtraListAdapter extends RowListAdapter<AttivitaExtra> {

	public AttivitaExtraListAdapter(Context context, ArrayList<AttivitaExtra> attivitaExtra)
	{
		super(context, attivitaExtra, R.layout.row_generic, context.getString(R.string.no_attivita));
	}

	@Override
	protected void bindRow(AttivitaExtra attivitaExtra, View row)
	{
		// row_generic is shared with GenericListAdapter, so only lblDescrizione is filled here.
		TextView lblDescrizione = (TextView) row.findViewById(R.id.lblDescrizione);
		lblDescrizione.setText(attivitaExtra.descrizione);
	}
}
