/*
 * Serializable attendance entry holding a start and end time with total time and an open flag,
 * origin and type codes, technician and activity, work unit, entry and exit coordinates, and
 * badge, terminal and message data.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;
import java.util.Date;

public class RigaPresenza implements Serializable {
    /**
     * Values for tipoTimbrata. The field is a plain int, so nothing here rejects other numbers.
     */
    public static final int kTipoTimbrata_Provvisoria = 0;
    public static final int kTipoTimbrata_Definitiva = 1;

    /**
     * Values for origineTimbrata, which is likewise a plain int with no range check.
     */
    public static final int kOrigineTimbrata_Manuale = 0;
    public static final int kOrigineTimbrata_Rilevatore = 1;
    public static final int kOrigineTimbrata_App = 2;
    public static final int kOrigineTimbrata_Cloud = 3;

    public Number presenzaId;
    public boolean isTimbrataIpsAttendantCloud;
    public String versoTimbrataIpsAttendantCloud;
    public Date dataInizio;
    public Date dataFine;
    public double tempoTotale;
    /**
     * Boxed Boolean, so unlike the primitive flags it can be null when never set.
     */
    public Boolean flagTimbrataAperta;
    public int origineTimbrata;
    public int tipoTimbrata;
    public String codiceTecnico;
    public String notaTecnico;
    public String tipoAttivita;
    public String descrizioneAttivita;
    public String unitaLavorativa;
    public String descrizioneUnitaLavorativa;
    public Number latitudineIn;
    public Number latitudineOut;
    public Number longitudineIn;
    public Number longitudineOut;
    public String badge;
    public String terminale;
    public String giustificativo;
    public String messaggio;
}
