package eu.selbenex.ideapresenze.webservice;

import android.os.AsyncTask;

import com.privezo.alto.AltoReturnCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esecuzione della chiamata e del conseguente parsing della risposta
 */
public class WebServiceAction extends AsyncTask<Void, Float, Void> {
    // Costanti
    private final int READ_BUFFER_SIZE  = 4096;
    private final int WRITE_BUFFER_SIZE = 4096;

    /**
     * Selects the HTTP method and the body written in postRequestData.
     */
    public enum  WebServiceActionType {
        WEB_SERVICE_ACTION_REST_POST,
        WEB_SERVICE_ACTION_REST_DELETE,
        WEB_SERVICE_ACTION_REST_POST_STREAM,
        WEB_SERVICE_ACTION_REST_GET,
        WEB_SERVICE_ACTION_DOWNLOAD,
        WEB_SERVICE_ACTION_SOAP,
        WEB_SERVICE_ACTION_REST_POST_FORM_URL_ENCODED,
        WEB_SERVICE_ACTION_REST_POST_FORM_DATA
    }

    /**
     * Selects the parser run after a 200 response.
     */
    public enum  WebServiceActionResponseType {
        WEB_SERVICE_ACTION_RESPONSE_TEXT,
        WEB_SERVICE_ACTION_RESPONSE_JSON,
        WEB_SERVICE_ACTION_RESPONSE_XML,
        WEB_SERVICE_ACTION_RESPONSE_HTML
    }

    // Inizializzazione
    public URL url;
    public WebServiceActionType actionType;
    public WebServiceActionResponseType expectedResponseType;

    public String soapAction; // SOAP

    /**
     * Each body field is read by one action type. outputJSON is used by POST and DELETE, outputXML
     * by SOAP, outputBytes by POST_STREAM, and outputString by both form types.
     */
    public JSONObject outputJSON;
    public String     outputXML;
    public byte []    outputBytes;
    public String     outputString;

    /**
     * Both values are in milliseconds and are passed straight to HttpURLConnection, where 0 means
     * no timeout.
     */
    public int readTimeoutMS;
    public int connectionTimeoutMS;

    private WeakReference<WebServiceActionDelegate> delegate;

    private String cookie;

    /**
     * Runs on the background thread, only after the built-in parse returned OK.
     */
    public Runnable parseTask;

    /**
     * Runs on the UI thread from onPostExecute. It has no null check, so it must be set before
     * execute.
     */
    public Runnable postExecuteTask;
    public Object auxObject;

    // Connessione
    public HttpURLConnection urlConn;

    /**
     * Runs on the background thread after the base settings and before the method-specific ones.
     * It can reach the connection through urlConn.
     */
    public Runnable customizeConnectionTask;

    // Variabili
    public AltoReturnCode result;

    // Input
    public Object     inputJSON;
    public String     inputXML;

    /**
     * Filled only when the server answers with status 200.
     */
    private byte []   responseData;
    public String     responseString;

    /**
     * Costruttore
     */
    public WebServiceAction() {
        super();
    }

    /**
     * Imposta la classe delegato
     *
     * @param   delegate   delegato da impostare
     */
    public void setDelegate(final WebServiceActionDelegate delegate) {

        // The delegate is held weakly, so this task does not keep it alive. Passing null clears
        // it.
        if (delegate != null) {
            this.delegate = new WeakReference<WebServiceActionDelegate>(delegate);
        }
        else {
            this.delegate = null;
        }
    }

    /**
     * Esegue le azioni prima di eseguire onPostExecute
     * @param   args  argomenti
     * @return null
     */
    @Override
    protected Void doInBackground(Void... args) {

        // Post request
        result = postRequestData();

        // Parsing runs only after a successful request. Response type is checked before action
        // type, so download parsing is reached only when the response type is neither JSON, XML
        // nor TEXT.
        if (result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK) {

            // Parsing responso del server
            if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON) {
                result = parseJsonResponseData();
            }
            else if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_XML) {
                result = parseXmlResponseData();
            }
            else if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT) {
                result = parseTextResponseData();
            }
            else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) {
                result = parseDownloadResponseData();
            }

            // Eseguo parsing custom
            if ((parseTask != null) && (result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK))
                parseTask.run();
        }

        // Results reach callers through result and the input and response fields, not through the
        // return value.
        return null;
    }

    /**
     * Esegue un azione al termine di doInBackground
     * @param   nothing  non utilizzato
     */
    @Override
    protected void onPostExecute(Void nothing) {
        // Eseguo il task finale impostato
        postExecuteTask.run();
    }

    /**
     * Avvisa il delegato del progresso dell'operazione asincrona
     * @param   percentage  percentuale di avanzamento
     */
    @Override
    protected void onProgressUpdate(Float... percentage) {
        super.onProgressUpdate(percentage);

        if (delegate != null) {
            WebServiceActionDelegate listener = delegate.get();
            if (listener != null) {
                // Only the first value is forwarded. If the delegate has been collected, nobody is
                // notified.
                listener.didProgress(this, percentage[0]);
            }
        }
    }

    /**
     * Entry Point. Invio la richiesta HTTP
     *
     * @return AltoReturnCode che contiene l'eventuale errore
     */
    private AltoReturnCode postRequestData() {

        try {

            // Open connection
            urlConn = (HttpURLConnection)url.openConnection();
            // These are applied before customizeConnectionTask, so the task can override them.
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setConnectTimeout(connectionTimeoutMS);
            urlConn.setReadTimeout(readTimeoutMS);

            // Call every other customization you might need
            if (customizeConnectionTask != null) {
                customizeConnectionTask.run();
            }

            if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_GET) {
                urlConn.setDoOutput(false);
                urlConn.setRequestMethod("GET");

                // The cookie is sent only on GET requests.
                if (cookie != null) {
                    urlConn.setRequestProperty("Cookie", cookie);
                }
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST) {
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");

                if (outputJSON != null) {
                    urlConn.setRequestProperty("Content-Type", "application/json");
                    // Content-Length counts UTF-8 bytes, not characters. For example, "è" is one
                    // character but two bytes.
                    urlConn.setRequestProperty("Content-Length", Integer.toString(outputJSON.toString().getBytes("UTF-8").length));
                    DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(writer, outputJSON.toString());
                    writer.flush();
                    writer.close();
                }
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_DELETE) {
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("DELETE");
                if (outputJSON != null) {
                    urlConn.setRequestProperty("Content-Type", "application/json");
                    urlConn.setRequestProperty("Content-Length", Integer.toString(outputJSON.toString().getBytes("UTF-8").length));
                    DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(writer, outputJSON.toString());
                    writer.flush();
                    writer.close();
                }
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_STREAM) {
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");

                // outputBytes must be non-null for this type. An empty array sends no body, and no
                // Content-Length is set.
                if (outputBytes.length > 0) {
                    urlConn.setRequestProperty("Content-Type", "application/octet-stream");
                    DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(writer, outputBytes);
                    writer.flush();
                    writer.close();
                }
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) {
                urlConn.setUseCaches(true);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_SOAP) {
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                if (outputXML != null) {
                    urlConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    // soapAction is sent exactly as set.
                    urlConn.setRequestProperty("SOAPAction", soapAction);
                    DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(out, outputXML);
                    out.flush();
                    out.close();
                }
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_URL_ENCODED) {
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                if (outputString != null) {
                    urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
                    urlConn.setRequestProperty("Content-Length", Integer.toString(this.outputString.getBytes("UTF-8").length));
                    DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(out, this.outputString);
                    out.flush();
                    out.close();
                }
            }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA) {
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                if (this.outputString != null) {
                    // The text is sent as a single multipart part named "data". No Content-Length
                    // is set for this type.
                    String boundary   = "----BoUnDaRyPriveZo";
                    urlConn.setRequestProperty("Connection", "Keep-Alive");
                    urlConn.setRequestProperty("Charset", "UTF-8");
                    urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // Il corpo multipart sostituisce il contenuto di outputString
                    this.outputString = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"data\"" + "\r\n\r\n"
                            + this.outputString + "\r\n" + "--" + boundary + "--" + "\r\n";

                    DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(writer, this.outputString);
                    writer.flush();
                    writer.close();
                }
            }
            
            // Esegue la chiamata
            int respCode;
            try {
                // A failure to get any status is reported with code 0, which keeps it apart from a
                // real HTTP status.
                respCode = urlConn.getResponseCode();
            } catch(IOException e) {
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 0);
            }

            // Controlla la risposta del server
            if (respCode != HttpURLConnection.HTTP_OK) {
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, respCode);
            }

            // Legge la risposta dal server
            int total = urlConn.getContentLength();
            responseData = readInputStream(urlConn.getInputStream(), total);
        }
        catch (IOException ex) {
            // Any IOException while opening, writing or reading ends here with code 0.
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 0);
        }

        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);
    }

    /**
     * Effettua il parsing del risultato in formato JSON
     *
     * @return AltoReturnCode che contiene l'eventuale errore
     */
    private AltoReturnCode parseJsonResponseData() {

        // Controllo che sia stato scaricato del contenuto
        if (responseData.length == 0) {
            // responseData is non-null here, because parsing runs only after the response was
            // read.
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
        }
        // Effettua il parsing
        responseString = new String(responseData);

        // JSON è una semplice stringa (true o false?)
        if (responseString.equalsIgnoreCase("\"true\"")) {
            // A bare quoted "true" or "false", matched case-insensitively, is stored as a String.
            // inputJSON can therefore be a String, a JSONArray or a JSONObject, and callers must
            // check its type.
            inputJSON = "true";
        }
        else if (responseString.equalsIgnoreCase("\"false\"")) {
            inputJSON = "false";
        }
        else {
            // JSON è un jsonArray?
            Boolean isJsonArray = true;
            try {
                // The array is decoded as UTF-8, whereas responseString above uses the platform
                // default charset.
                inputJSON = new JSONArray(new String(responseData, Charset.forName("UTF-8")));
            }
            catch (JSONException e1) {
                isJsonArray = false;
            }

            // Object parsing is tried only if array parsing left inputJSON null.
            if (inputJSON == null) {
                // Altrimenti prova a interpretarlo come JSONObject
                try {
                    inputJSON = new JSONObject(new String(responseData, Charset.forName("UTF-8")));
                }
                catch (JSONException e) {
                    return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
                }
            }
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);
    }

    /**
     * Effettua il parsing del risultato in formato XML
     *
     * @return AltoReturnCode che contiene l'eventuale errore
     */
    private AltoReturnCode parseXmlResponseData() {

        // Controllo che sia stato scaricato del contenuto
        if (responseData.length == 0) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
        }

        // Effettuo il parsing
        responseString = new String(responseData);

        // The text must begin literally with "<?xml". Leading whitespace or a byte-order mark
        // makes parsing fail.
        if (responseString.startsWith("<?xml")) {
            inputXML = responseString;
        }
        else {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }

        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);
    }

    /**
     * Effettua il parsing del risultato in formato Text
     *
     * @return AltoReturnCode che contiene l'eventuale errore
     */
    private AltoReturnCode parseTextResponseData() {

        // Controllo che sia stato scaricato del contenuto
        if (responseData.length == 0) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
        }

        // Effettuo il parsing
        responseString = new String(responseData);
        // The text is also carried in the return code, besides responseString.
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, responseString);
    }

    /**
     * Effettua il parsing della risposa in formato di download file
     *
     * @return AltoReturnCode che contiene l'eventuale errore
     */
    private AltoReturnCode parseDownloadResponseData() {

        // Controllo che sia stato scaricato del contenuto
        if (responseData.length == 0) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
        }

        // The raw bytes are handed back inside the return code.
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, responseData);
    }

    /**
     * Legge in ingresso un InputStream
     *
     * @param   is      input stream da leggere
     * @param   length  lunghezza
     * @return byte [] array di byte contenente l'input stream
     * @throws IOException eccezione di lettura
     */
    private byte [] readInputStream(InputStream is, int length) throws IOException {
        // Accumulates the whole body in memory.
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

        float percent = 0f;
        int read;
        int readProgressive = 0;

        byte data [] = new byte[READ_BUFFER_SIZE];

        // Lettura buffer finchè non vi sono più dati
        while ((read = is.read(data)) != -1) {
            // Scrittura su buffer
            outputBuffer.write(data, 0, read);

            // Aggiornamento percentuale
            if (length > 0) {
                readProgressive += read;

                float progress = ((float)readProgressive / (float)length);

                // Progress is published when it advanced more than 0.1 since the last publish, or
                // reaches exactly 1.0. With length 10000 and 4096-byte reads, it publishes 0.4096,
                // then 0.8192, then 1.0.
                if (((progress - percent) > 0.1f) || (progress == 1.0f)) {

                    percent = progress;

                    // Aggiorno il progresso
                    publishProgress(percent);
                }
            }
        }

        outputBuffer.close();

        return outputBuffer.toByteArray();
    }

    /**
     * Scrive una stringa sul data output stream e lo chiude
     *
     * @param   dos     data output stream
     * @param   output  stringa da scrivere
     * @throws IOException eccezione di scrittura
     */
    private void writeOutputStream(DataOutputStream dos, String output) throws IOException {
        // Recupero l'input stream da allegare al writer
        InputStream is = new ByteArrayInputStream(output.getBytes("UTF-8"));
        // Dimensione?
        int length = output.getBytes("UTF-8").length;
        float percent = 0f;
        int writeProgressive = 0;
        // Scrivo un buffer di dati per volta
        int read;
        byte data [] = new byte[WRITE_BUFFER_SIZE];

        // Scrivo dati finchè non vi sono più dati
        while ((read = is.read(data)) != -1) {
            // Scrittura su buffer
            dos.write(data, 0, read);

            // Aggiornamento percentuale
            if (length > 0) {
                // Progress is published with the same 0.1-step rule as readInputStream. With
                // length 10000 and 4096-byte chunks, it publishes 0.4096, 0.8192 and 1.0.
                writeProgressive += read;

                float progress = ((float)writeProgressive / (float)length);

                if (((progress - percent) > 0.1f) || (progress == 1.0f)) {

                    percent = progress;

                    // Aggiorno il progresso
                    publishProgress(percent);
                }
            }
        }
        dos.close();
    }

    /**
     * Scrive un array di byte sul data output stream e lo chiude
     *
     * @param   dos     data output stream
     * @param   bytes   byte da scrivere
     * @throws IOException eccezione di scrittura
     */
    private void writeOutputStream(DataOutputStream dos, byte[] bytes) throws IOException {
        // Recupero l'input stream da allegare al writer
        InputStream is = new ByteArrayInputStream(bytes);
        // Dimensione?
        int length = bytes.length;
        float percent = 0f;
        int writeProgressive = 0;
        // Scrivo un buffer di dati per volta
        int read;
        byte data [] = new byte[WRITE_BUFFER_SIZE];

        // Scrivo dati finchè non vi sono più dati
        while ((read = is.read(data)) != -1) {
            // Scrittura su buffer
            dos.write(data, 0, read);

            // Aggiornamento percentuale
            if (length > 0) {
                // Progress uses the same 0.1-step rule. An empty array writes nothing and
                // publishes nothing.
                writeProgressive += read;

                float progress = ((float)writeProgressive / (float)length);

                if (((progress - percent) > 0.1f) || (progress == 1.0f)) {

                    percent = progress;

                    // Aggiorno il progresso
                    publishProgress(percent);
                }
            }
        }
        dos.close();
    }

    /**
     * Imposta il cookie
     *
     * @param cookie Il cookie che vogliamo vada nell'header della req
     */
    public void setCookie(String cookie) {
        // Read only by the GET branch of postRequestData.
        this.cookie = cookie;
    }

    /**
     * Classe di delegato per notifiche asincrone
     */
    public interface WebServiceActionDelegate {

        /**
         * Avvisa il delegato dell'avanzare dell'operazione
         * @param   action   evocante operazione (potrebbe avere più operazioni)
         * @param   progress percentuale di avanzamento (valore da 0.0 a 1.0)
         */
        void didProgress(WebServiceAction action, float progress);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // With the delegate dropped, any later onProgressUpdate notifies nobody.
        this.delegate = null;
    }
}
