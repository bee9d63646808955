/*
 * Code and description pair for a technician timetable. Through Genericable, GenericListAdapter
 * lists it with codice as the value and descrizione as the label.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import eu.selbenex.ideapresenze.adapters.GenericListAdapter;

public class OrarioTecnico implements GenericListAdapter.Genericable {
    public String codice;
    public String descrizione;

    public OrarioTecnico() {
    }

    @Override
    public String getItemValue() {
        return codice;
    }

    @Override
    public String getItemDescription() {
        return descrizione;
    }
}
