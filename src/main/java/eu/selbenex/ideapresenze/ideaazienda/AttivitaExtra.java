package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;

/**
 * Plain code and description pair.
 */
public class AttivitaExtra implements Serializable {
    public String codice;
    public String descrizione;
}
