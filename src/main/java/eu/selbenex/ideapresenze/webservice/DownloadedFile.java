package eu.selbenex.ideapresenze.webservice;

/**
 * Risultato del download di un file da parte del WS Manager
 */
public class DownloadedFile {
    /**
     * Plain holder with public fields set directly; nothing is validated.
     */
    public String  fileUrl;
    public String  storagePath;
    public byte [] fileData;
}
