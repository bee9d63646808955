/*
 * Serializable work report header holding the document key (type, number, parte), copied customer
 * and address fields, up to two time intervals, codes picked from AuxData lookups, ten free fields
 * and the list of RigaRapportino lines. Its helpers format the number and address, total the
 * worked time rounded up to quarter hours, and pick the line that belongs to a user.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Rapportino implements Serializable {
    public int tipoDocumento;
    public Number numDocumento;
    public String parte;
    public Date dataDocumento;
    public Number codiceCliente;
    public String ragioneSociale1;
    public String ragioneSociale2;
    public String indirizzo1;
    public String indirizzo2;
    public String indirizzo3;
    public String paese1;
    public String paese2;
    public String cap;
    public String provincia;
    public String nazione;
    public String piva;
    public String codiceFiscale;
    public int tipoCF;
    public Number codiceIndirizzo;
    public Date daOra1;
    public Date aOra1;
    public Date daOra2;
    public Date aOra2;
    public String tipoIntervento;
    public String orarioTecnico;
    public String dirittoChiamata;
    public String libero1;
    public String libero2;
    public String libero3;
    public String libero4;
    public String libero5;
    public String libero6;
    public String libero7;
    public String libero8;
    public String libero9;
    public String libero10;
    public String annotazioni;
    public String nomeUtente;
    public String tecnico;
    public Contatto contatto;
    public ArrayList<RigaRapportino> righe;

    /**
     * Concatenates with no separator, so 125 and "A" give "125A". A null parte gives "125null".
     */
    public String getNumDocumento() { return "" + numDocumento + parte; }
    public String getIndirizzoCompleto() { return indirizzo1 + ", " + cap + " - " + paese1; }
    public String getPaeseCompleto() { return cap + " - " + paese1 + "(" + provincia + ")"; }

    /**
     * An interval counts only when both of its ends are set, and a reversed interval subtracts.
     * The millisecond total is divided by 900000 (15 minutes), rounded up and times 0.25. Example:
     * 08:00 to 12:10 plus 13:00 to 17:00 is 490 minutes, 490/15 = 32.67, ceil gives 33, and 33 ×
     * 0.25 = 8.25 hours.
     */
    public double getOreLavorate() {
        long orePrima = 0, orePost = 0;

        if (daOra1 != null && aOra1 != null) {
            orePrima = aOra1.getTime() - daOra1.getTime();
        }
        if (daOra2 != null && aOra2 != null) {
            orePost = aOra2.getTime() - daOra2.getTime();
        }

        // rounds up to the next quarter of an hour
        return (int) Math.ceil((orePrima + orePost) / (15000.0*60.0)) * 0.25;
    }

    /**
     * Does two passes over righe. The first returns the first line whose tecnico equals the user's
     * codice, ignoring case. Only if none matches does the second look for an articolo equal to
     * the user's attivitaTecnico. Returns null when righe is null or both passes fail. A line with
     * a null tecnico or articolo throws NullPointerException during its pass.
     */
    public RigaRapportino getDefault(User userInfo) {
        if (righe == null) {
            return null;
        }
        for( RigaRapportino riga: righe ) {
            if (riga.tecnico.equalsIgnoreCase(userInfo.codice)) {
                return riga;
            }
        }
        for( RigaRapportino riga: righe ) {
            if (riga.articolo.equalsIgnoreCase(userInfo.attivitaTecnico)) {
                return riga;
            }
        }
        return null;
    }
}
