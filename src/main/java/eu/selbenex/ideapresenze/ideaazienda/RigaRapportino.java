/*
 * Serializable line of a work report. It copies the parent's document key and customer, and adds
 * an article or activity code with optional variant, quantity, unit and technician. The
 * constructor builds a line from a chosen Articolo and optional VarianteArticolo, while the static
 * getDefault builds a zero-quantity line from a user's default activity.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;

public class RigaRapportino implements Serializable {
    public int tipoDocumento;
    public Number numDocumento;
    public String parte;
    public Number codiceCliente;
    public Number numRighe;
    public String tipoRiga;
    public String articolo;
    public String variante;
    public String descrizione;
    public Number quantita;
    public String unitaMisura;
    public String tecnico;
    public boolean isFuoriMagazzino;
    public String note;

    public RigaRapportino() {}

    /**
     * Report and article must be non-null. A given variant supplies the variant code and its own
     * description in place of the article's. Unit and isFuoriMagazzino always come from the
     * article, and numRighe and note stay unset.
     */
    public RigaRapportino(Rapportino rapportinoCorrente, Articolo articoloSelezionato, VarianteArticolo varianteSelezionata,
                          Number quantita, String codiceTecnico) {
        tipoDocumento = rapportinoCorrente.tipoDocumento;
        numDocumento = rapportinoCorrente.numDocumento;
        parte = rapportinoCorrente.parte;
        codiceCliente = rapportinoCorrente.codiceCliente;
        // Every line built by this constructor is typed "L", while getDefault leaves tipoRiga
        // null.
        tipoRiga = "L";
        articolo = articoloSelezionato.codice;
        if (varianteSelezionata != null) {
            variante = varianteSelezionata.variante;
            descrizione = varianteSelezionata.descrizione;
        } else {
            descrizione = articoloSelezionato.descrizione;
        }
        this.quantita = quantita;
        unitaMisura = articoloSelezionato.unitaMisura;
        tecnico = codiceTecnico;
        isFuoriMagazzino = articoloSelezionato.isFuoriMagazzino;
    }

    /**
     * Unlike Rapportino.getDefault, which searches existing lines, this always creates a new line
     * and does not add it to rapportino.righe.
     */
    public static RigaRapportino getDefault(User userInfo, Rapportino rapportino) {
        RigaRapportino defaultRiga = new RigaRapportino();
        defaultRiga.tipoDocumento = rapportino.tipoDocumento;
        defaultRiga.numDocumento = rapportino.numDocumento;
        defaultRiga.parte = rapportino.parte;
        defaultRiga.codiceCliente = rapportino.codiceCliente;

        defaultRiga.articolo = userInfo.attivitaTecnico;
        defaultRiga.descrizione = userInfo.attivitaTecnicoDescrizione;
        // Fixed values: the line is out of stock, the unit is "[NR]" and the quantity is an
        // Integer 0.
        defaultRiga.isFuoriMagazzino = true;
        defaultRiga.unitaMisura = "[NR]";
        defaultRiga.quantita = 0;
        defaultRiga.tecnico = userInfo.codice;
        return defaultRiga;
    }
}
