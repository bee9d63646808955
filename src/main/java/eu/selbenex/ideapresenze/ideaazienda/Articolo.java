/*
 * Serializable catalogue item holding only public fields and no logic. The varianti list holds the
 * VarianteArticolo entries from which a RigaRapportino can take a variant code and description.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;
import java.util.ArrayList;

public class Articolo implements Serializable {
    public String codice;
    public String descrizione;
    public String unitaMisura;
    public String barcode;
    public String codiceIva;
    public String valuta;
    public boolean isMateriaPrima;
    public boolean isFuoriProduzione;
    public boolean isFuoriMagazzino;
    public String famiglia;
    public String tags;
    /**
     * Can be null. Nothing in this class creates the list.
     */
    public ArrayList<VarianteArticolo> varianti;
}
