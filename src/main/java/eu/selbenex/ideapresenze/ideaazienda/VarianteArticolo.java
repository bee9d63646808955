/*
 * Serializable article variant. As a Genericable it is listed with variante as the value, not
 * codice, and descrizione as the label. RigaRapportino copies those same two fields into a report
 * line.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import eu.selbenex.ideapresenze.adapters.GenericListAdapter;

import java.io.Serializable;

public class VarianteArticolo implements Serializable, GenericListAdapter.Genericable {
    public String variante;
    public String codice;
    public String descrizione;
    public String barcode;
    public String famiglia;
    public String imballo;
    public String etichetta;
    public boolean isAnnullato;

    @Override
    public String getItemValue() {
        return variante;
    }

    @Override
    public String getItemDescription() {
        return descrizione;
    }
}
