/*
 * Fills a row_rapportino row for each Rapportino with its number, date, first company name line
 * and composed address, and RowListAdapter shows no_rapportini when there are none.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Lists the reports: number, date, customer and address.
 */
public class RapportiniListAdapter extends RowListAdapter<Rapportino> {

	/**
	 * Zero-padded day and month and a four-digit year, separated by slashes.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	public RapportiniListAdapter(Context context, ArrayList<Rapportino> rapportini)
	{
		super(context, rapportini, R.layout.row_rapportino, context.getString(R.string.no_rapportini));
	}

	@Override
	protected void bindRow(Rapportino rapportino, View row)
	{
		TextView lblCodice = (TextView) row.findViewById(R.id.lblCodice);
		TextView lblDate = (TextView) row.findViewById(R.id.lblDate);
		TextView lblRagioneSociale = (TextView) row.findViewById(R.id.lblRagioneSociale);
		TextView lblIndirizzo = (TextView) row.findViewById(R.id.lblIndirizzo);

		lblCodice.setText(rapportino.getNumDocumento());
		// A report without a date gets an empty string, since format cannot take null and a reused
		// row must not keep the previous date.
		lblDate.setText(rapportino.dataDocumento != null ? dateFormat.format(rapportino.dataDocumento) : "");
		lblRagioneSociale.setText(rapportino.ragioneSociale1);
		lblIndirizzo.setText(rapportino.getIndirizzoCompleto());
	}
}
