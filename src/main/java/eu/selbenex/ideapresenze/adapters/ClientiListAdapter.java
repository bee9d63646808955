/*
 * Fills a row_cliente row for each Cliente found, and RowListAdapter shows the no_clienti text
 * when the search returned nothing.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.Cliente;

import java.util.ArrayList;

/**
 * Lists the customers found by a search: name, address and town.
 */
public class ClientiListAdapter extends RowListAdapter<Cliente> {

	public ClientiListAdapter(Context context, ArrayList<Cliente> clienti)
	{
		super(context, clienti, R.layout.row_cliente, context.getString(R.string.no_clienti));
	}

	@Override
	protected void bindRow(Cliente cliente, View row)
	{
		TextView lblRagioneSociale = (TextView) row.findViewById(R.id.lblRagioneSociale);
		TextView lblIndirizzo = (TextView) row.findViewById(R.id.lblIndirizzo);
		TextView lblPaese = (TextView) row.findViewById(R.id.lblPaese);

		lblRagioneSociale.setText(cliente.ragioneSociale);
		lblIndirizzo.setText(cliente.indirizzo);
		// The town line comes from getPaeseCompleto rather than a single field, so how it is put
		// together is decided in Cliente.
		lblPaese.setText(cliente.getPaeseCompleto());
	}
}
