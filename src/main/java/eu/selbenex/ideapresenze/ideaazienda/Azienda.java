/*
 * Holds one company's licence and connection settings: web service address, activation key and
 * dates, plus flags for which modules are enabled. It has no logic and, unlike most records here,
 * is not Serializable.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.util.Date;

public class Azienda {
    public String codiceCliente;
    public String codiceAzienda;
    public String partitaIva;
    public String ragioneSociale;
    public String webServiceURL;
    public String macAddress;
    public String chiaveAttivazione;
    public boolean isLicenzaValida;
    public boolean isModuloPresenzeEnabled;
    public boolean isModuloRapportiniEnabled;
    public boolean isModuloCrmEnabled;
    public boolean isModuloBarcodeEnabled;
    public boolean isIpsAttendantCloud;
    public Date dataAttivazione;
    public Date dataScadenza;
    public Number idAzienda;
}
