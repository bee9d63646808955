/*
 * Builds the fixed five-item drawer menu from the modules enabled on the current company and keeps
 * one item highlighted as the user moves between sections. The constructor hands RowListAdapter an
 * empty list and a null no-result text, then adds the items itself, so the no-result row is not
 * shown while these five items are in the list.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.selbenex.ideapresenze.AppDelegate;
import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.Azienda;
import eu.selbenex.ideapresenze.ideaazienda.MenuItem;

import java.util.ArrayList;

/**
 * The drawer menu: dashboard (0), presenze (1), rapportini (2) and the two CRM items (3, 4). Items
 * of modules the company has not enabled are greyed; the selected item is highlighted.
 */
public class MainMenuListAdapter extends RowListAdapter<MenuItem> {

	public MainMenuListAdapter(Context context)
	{
		super(context, new ArrayList<MenuItem>(), R.layout.row_main_menu, null);

		// The company is read once, here, so it must be set before the menu is created; a later
		// change to its modules does not alter isEnabled of these items.
		Azienda azienda = AppDelegate.getInstance().webServiceManager.currentAzienda;
		items.add(new MenuItem(0, R.string.menu_dashboard, true));
		items.add(new MenuItem(1, R.string.menu_presenze, azienda.isModuloPresenzeEnabled));
		items.add(new MenuItem(2, R.string.menu_rapportini, azienda.isModuloRapportiniEnabled));
		items.add(new MenuItem(3, R.string.menu_crm_clienti, azienda.isModuloCrmEnabled));
		items.add(new MenuItem(4, R.string.menu_crm_attivita, azienda.isModuloCrmEnabled));
		items.get(0).isSelected = true;
	}

	public void selectMenuItem(int itemCode)
	{
		// Comparing every item with the code clears all the others, so a code that matches no item
		// leaves nothing highlighted.
		for (MenuItem item : this.items)
			item.isSelected = item.itemCode == itemCode;

		this.notifyDataSetChanged();
	}

	@Override
	protected void bindRow(MenuItem item, View row)
	{
		TextView lblTitle = (TextView) row.findViewById(R.id.lblTitle);
		lblTitle.setText(context.getString(item.itemStringRes));
		// Disabled items are only greyed; isEnabled of RowListAdapter still returns true for them,
		// so the list lets them be clicked.
		lblTitle.setTextColor(context.getResources().getColor(item.isEnabled ? android.R.color.black : R.color.ipsColorMidGray));

		// Setting the background on every bind overrides the stripe just applied, so a reused row
		// never keeps an old highlight.
		row.setBackgroundResource(item.isSelected ? R.color.ipsColorLightGray : R.color.ipsColorWhite);
	}
}
