/*
 * Serializable customer record with registry, payment, classification and bank fields, plus one
 * embedded Contatto.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;

public class Cliente implements Serializable {
    public Number codiceCliente;
    public boolean isProvvisorio;
    public boolean isBloccato;
    public String ragioneSociale;
    public String indirizzo;
    public String cap;
    public String paese;
    public String provincia;
    public String nazione;
    public String codiceFiscale;
    public String piva;
    public String listino;
    public String pagamento;
    public Number pagamentoGiorni;
    public String annotazioni;
    public String settore;
    public String zona;
    public String categoria;
    public String agente;
    public Contatto contatto;
    public String banca;
    public String swift;
    public String iban;
    public String cin;

    /**
     * Joins the parts by plain concatenation with no space before the parenthesis, so cap "20100",
     * paese "Milano" and provincia "MI" give "20100 - Milano(MI)". A null part appears as the text
     * "null".
     */
    public String getPaeseCompleto() {
        return cap + " - " + paese + "(" + provincia + ")";
    }
}
