/*
 * Bundles a report template with four lookup lists for intervention types, technician timetables,
 * call charges and technician users. The three getters search their list in order and return the
 * first entry whose codice equals the argument, or null.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.util.ArrayList;

public class AuxData {
    public ModelloRapportino modelloRapportino;
    public ArrayList<TipoIntervento> tipologieInterventi;
    public ArrayList<OrarioTecnico> orariTecnici;
    public ArrayList<DirittoChiamata> dirittiChiamata;
    public ArrayList<User> tecniciUsers;

    /**
     * A null argument finds nothing and returns null. A null list or an element with a null codice
     * throws NullPointerException, and the two getters below behave the same way.
     */
    public TipoIntervento getTipoInterventoByCodice(String codiceTipoIntervento) {
        for( TipoIntervento ti: tipologieInterventi ) {
            if (ti.codice.equals(codiceTipoIntervento)) {
                return ti;
            }
        }
        return null;
    }

    public OrarioTecnico getOrarioTecnicoByCodice(String codiceOrarioTecnico) {
        for( OrarioTecnico ot: orariTecnici ) {
            if (ot.codice.equals(codiceOrarioTecnico)) {
                return ot;
            }
        }
        return null;
    }

    public DirittoChiamata getDirittoChiamataByCodice(String codiceDirittoChiamata) {
        for( DirittoChiamata dc: dirittiChiamata ) {
            if (dc.codice.equals(codiceDirittoChiamata)) {
                return dc;
            }
        }
        return null;
    }
}
