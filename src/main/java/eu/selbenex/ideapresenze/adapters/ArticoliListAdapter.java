/*
 * Binds each Articolo of a search result into a row_articolo row through RowListAdapter, which
 * supplies the striping, the row reuse and the no_articoli row for an empty list. getItem hands
 * callers a ListItem wrapping the article rather than the article itself.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.Articolo;

import java.util.ArrayList;

/**
 * Lists the articles found by a search: code, description and unit of measure.
 */
public class ArticoliListAdapter extends RowListAdapter<Articolo> {

	public static class ListItem {
		public Articolo articolo;

		public ListItem(Articolo articolo) {
			this.articolo = articolo;
		}
	}

	public ArticoliListAdapter(Context context, ArrayList<Articolo> articoli)
	{
		super(context, articoli, R.layout.row_articolo, context.getString(R.string.no_articoli));
	}

	@Override
	public ListItem getItem(int position)
	{
		// super.getItem returns null when the list is empty, because the "no result" row then
		// fills position 0; that null is passed on unwrapped so callers can tell the placeholder
		// from a real article.
		Articolo articolo = (Articolo) super.getItem(position);
		return articolo != null ? new ListItem(articolo) : null;
	}

	@Override
	protected void bindRow(Articolo articolo, View row)
	{
		TextView lblCodice = (TextView) row.findViewById(R.id.lblCodice);
		TextView lblDescrizione = (TextView) row.findViewById(R.id.lblDescrizione);
		TextView lblUnitaMisura = (TextView) row.findViewById(R.id.lblUnitaMisura);

		lblCodice.setText(articolo.codice);
		lblDescrizione.setText(articolo.descrizione);
		lblUnitaMisura.setText(articolo.unitaMisura);
	}
}
