/*
 * Report template whose two parallel arrays, both sized MAX_NUM_CAMPI_LIBERA, record for each free
 * field whether it is used and what label it carries.
 */
package eu.selbenex.ideapresenze.ideaazienda;

public class ModelloRapportino {
    /**
     * Ten, the same count as the libero1 to libero10 fields of Rapportino.
     */
    static public final int MAX_NUM_CAMPI_LIBERA = 10;

    public Number codice;
    public String descrizione;
    public boolean[] isLibera = new boolean[MAX_NUM_CAMPI_LIBERA];
    public String[] descLibera = new String[MAX_NUM_CAMPI_LIBERA];
}
