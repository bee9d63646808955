/*
 * Serializable pointer to a document's PDF, keyed by type, number and parte, and reachable by URL
 * or by local file.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.File;
import java.io.Serializable;

public class DocumentoPdf implements Serializable {
    public int tipoDocumento;
    public Number numDocumento;
    public String parte;
    public String pdfUrl;
    public File pdfFile;
    /**
     * Marked transient, so the Base64 content is dropped on serialization and reads back as null.
     */
    transient public String pdfBase64;
}
