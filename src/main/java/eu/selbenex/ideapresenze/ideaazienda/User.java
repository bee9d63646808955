/*
 * User or technician record holding credentials, token, AuxData lookups and a default activity.
 * Through Genericable it is listed with codice as the value and the full name as the label.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import eu.selbenex.ideapresenze.adapters.GenericListAdapter;

public class User implements GenericListAdapter.Genericable {
    public String codice;
    public String matricola;
    public String nome;
    public String cognome;
    public String codiceBadge;
    public String password;
    public String idUtente;
    public String token;
    public AuxData auxData;
    public String attivitaTecnico;
    public String attivitaTecnicoDescrizione;

    /**
     * A null name part prints as "null". getItemDescription builds the same string.
     */
    public String fullName() {
        return nome + " " + cognome;
    }

    public User() {
    }

    @Override
    public String getItemValue() {
        return codice;
    }

    @Override
    public String getItemDescription() {
        return nome + " " + cognome;
    }
}
