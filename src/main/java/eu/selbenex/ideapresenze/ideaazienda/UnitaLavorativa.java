/*
 * Serializable work unit location with address, coordinates and a distance field. paeseCompleto
 * joins cap, city and province in the same layout as Cliente.getPaeseCompleto.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;

public class UnitaLavorativa implements Serializable {
    public String codice;
    public String descrizione;
    public String indirizzo;
    public String citta;
    public String cap;
    public String provincia;
    public String nazione;
    public Number latitudine;
    public Number longitudine;
    public Number distanzaKm;
    public String paeseCompleto() { return cap + " - " + citta + "(" + provincia + ")"; }
}
