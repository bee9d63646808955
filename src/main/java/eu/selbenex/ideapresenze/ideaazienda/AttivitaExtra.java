package eu.selbenex.ideapresenze.ideaazienda;

/**
 * Plain code and description pair; unlike the similar lookup classes, it is not Serializable.
 */
public class AttivitaExtra {
    public String codice;
    public String descrizione;
}
