package eu.selbenex.ideapresenze.webservice;

/**
 * Dati estratti dalla risposta al WS Manager
 */
public class ServerResponse {
    // Costanti
    public static final int kServerResponse_ResultCode_Error    = 0;
    public static final int kServerResponse_ResultCode_Success  = 1;

    // Codice di risultato
    public int    resultCode;

    // Messaggio di errore eventuale
    public String resultMessage;

    /**
     * @return true se la risposta al server risulta corretta e valida, altrimenti false.
     */
    public boolean isSuccess() {
        boolean result = false;

        // Only code 1 counts as success. Any other value, including the default 0 of an unset
        // field, is a failure.
        if ((resultCode == kServerResponse_ResultCode_Success))
            result = true;

        return result;
    }

    /**
     * Messaggio con la descrizione dell'errore dal server con un prefisso
     *
     * @param   defaultMessage   prefisso
     *
     * @return La risposta con il prepend del messaggio, altrimenti in caso di assenza, solo il default
     */
    public String getFullErrorMessageWithDefault(String defaultMessage) {

        // A null or empty message returns the prefix alone. Otherwise "Errore" with message
        // "timeout" gives "Errore : timeout".
        if ((this.resultMessage == null) || (resultMessage.length() <= 0)) {
            return defaultMessage;
        }

        return defaultMessage + " : " + resultMessage;
    }
}
