/*
 * Wraps each remote call the app makes (licenses, login, clock-ins, history, work reports,
 * customers, articles, PDFs) in a WebServiceAction that it configures, starts and reports on. A
 * private builder sets the method, response type, timeouts and URL; the public method then adds a
 * connection task for headers or a JSON body, a parse task yielding an AltoReturnCode, and a
 * post-execute task that notifies listeners by method name through reflection, and finally calls
 * execute(). JSON endpoints extend WEB_SERVICE_URL and read currentUser's token, so callers must
 * set both first. IpsAttendant calls put digest-prefixed, pipe-separated commands in the URL and
 * parse pipe-separated text replies.
 */
package eu.selbenex.ideapresenze.webservice;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.privezo.alto.AltoJSONObject;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.Articolo;
import eu.selbenex.ideapresenze.ideaazienda.AttivitaExtra;
import eu.selbenex.ideapresenze.ideaazienda.AuxData;
import eu.selbenex.ideapresenze.ideaazienda.Azienda;
import eu.selbenex.ideapresenze.ideaazienda.Cliente;
import eu.selbenex.ideapresenze.ideaazienda.Contatto;
import eu.selbenex.ideapresenze.ideaazienda.DirittoChiamata;
import eu.selbenex.ideapresenze.ideaazienda.DocumentoPdf;
import eu.selbenex.ideapresenze.ideaazienda.ModelloRapportino;
import eu.selbenex.ideapresenze.ideaazienda.OrarioTecnico;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import eu.selbenex.ideapresenze.ideaazienda.TipoIntervento;
import eu.selbenex.ideapresenze.ideaazienda.UnitaLavorativa;
import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.ideaazienda.VarianteArticolo;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements WebServiceActionDelegate so that its didProgress can take an action's progress and
 * pass it on to every listener. Results, by contrast, reach listeners only through the named
 * callbacks that each post-execute task fires via delegatesCallMethod.
 */
public class WebServiceManager implements WebServiceAction.WebServiceActionDelegate {
    /**
     * Base address and Authorization header value for the company license lookup;
     * getAziendaLicenza appends /ValidaLicenza to the address and sends the key as a header, not
     * in the URL.
     */
    private final String  WEB_SERVICE_LICENSE_URL = "http://licenze.vendor.example";
    private final String  WEB_SERVICE_LICENSE_AUTH = "YOUR_LICENSE_AUTH_KEY";

    /**
     * Base of the IpsAttendant cloud commands. Login, cloud clock-in and cloud history append
     * their digest-prefixed command string directly to it, so the trailing slash is the only
     * separator. The field is public and non-final, so callers can redirect it before starting
     * those calls.
     */
    public String WEB_SERVICE_IPSATTENDANT_CLOUD = "https://cloud.vendor.example/api/ak/";

    /**
     * Base for the activation, deactivation and check commands of the IpsAttendant license
     * service; like the cloud base, it receives the command string appended with no separator of
     * its own.
     */
    private final String WEB_SERVICE_IPS_LICENSE_URL = "http://services.vendor.example/ipsActivationServices/api/ak/";

    /**
     * Timeouts in milliseconds, one per call; each builder copies the same value into both
     * connectionTimeoutMS and readTimeoutMS. Login, the PDF list, the report save and the PDF
     * upload allow 60 seconds. Logout, clock-in registration and the company license lookup allow
     * 10, and the remaining calls allow 15.
     */
    private final int LOGIN_TIMEOUT_MS                          = 60 * 1000;
    private final int LOGOUT_TIMEOUT_MS                         = 10 * 1000;
    private final int ATTIVA_TIMBRATE_TIMEOUT_MS                = 15 * 1000;
    private final int GET_UNITA_LAVORATIVE_TIMEOUT_MS           = 15 * 1000;
    private final int REGISTRA_TIMBRATA_TIMEOUT_MS              = 10 * 1000;
    private final int GET_ATTIVITA_EXTRA_TIMEOUT_MS             = 15 * 1000;
    private final int GET_STORICO_ATTIVITA_TIMEOUT_MS           = 15 * 1000;
    private final int GET_AZIENDA_LICENZA_TIMEOUT_MS            = 10 * 1000;
    private final int GET_RAPPORTINI_TIMEOUT_MS                 = 15 * 1000;
    private final int GET_CLIENTI_TIMEOUT_MS                    = 15 * 1000;
    private final int GET_DOCUMENTI_PDF_TIMEOUT_MS              = 60 * 1000;
    private final int SAVE_RAPPORTINO_TIMEOUT_MS                = 60 * 1000;
    private final int GET_ARTICOLI_TIMEOUT_MS                   = 15 * 1000;
    private final int UPLOAD_DOCUMENTO_PDF_TIMEOUT_MS           = 60 * 1000;


    /**
     * Timeouts for the IpsAttendant text-protocol calls: 10 seconds for a cloud clock-in, and 15
     * for cloud login, cloud history and the activation, deactivation and check requests, which
     * share one constant.
     */
    private final int GET_IPSATTENDANT_CLOUD_LOGIN_TIMEOUT_MS = 15 * 1000;
    private final int REGISTRA_TIMBRATA_IPSATTENDANT_TIMEOUT_MS = 10 * 1000;
    private final int GET_STORICO_ATTIVITA_IPSATTENDANT_TIMEOUT_MS = 15 * 1000;
    private final int GET_IPS_LICENSE_URL_TIMEOUT_MS = 15 * 1000;


    /**
     * Base address of the company's own service; every JSON endpoint except the license lookup
     * appends a path such as /Login to it. Nothing here assigns it. If it is left null, the URL
     * text becomes "null/Login", the URL constructor rejects the missing protocol, and the public
     * method returns null without starting anything.
     */
    public String WEB_SERVICE_URL;
    public Azienda currentAzienda;
    /**
     * Read by every authenticated call for the Authorization token and, depending on the call, the
     * badge or personnel code. Nothing in this class assigns it. The User objects handed to
     * didLogin and didGetLoginIpsAttendantCloud are the ones that carry a token.
     */
    public User currentUser;

    /**
     * Registered listeners, held as plain Objects and notified in insertion order. Result
     * callbacks are found by reflection, so a listener without a given method is skipped for that
     * event. Progress goes through a cast to WebServiceManagerDelegateBase, which every entry must
     * therefore implement.
     */
    private ArrayList delegateList = new ArrayList();

    // *********************************************************************************************
    // MARK: - Metodi
    // *********************************************************************************************
    public void cancelAction(WebServiceAction webServiceAction) {
        // Cancellation is left entirely to the action; the manager keeps no record of running
        // actions and sends no callback of its own here.
        webServiceAction.cancel(true);
    }

    public void addDelegate(Object delegate) {
        // contains compares with equals, so registering the same listener twice still yields one
        // callback per event. Adding or removing listeners from inside a callback changes the list
        // while delegatesCallMethod or didProgress is iterating it, which can make the iterator
        // throw ConcurrentModificationException.
        if (!delegateList.contains(delegate))
            delegateList.add(delegate);
    }

    public void removeDelegate(Object delegate) {
        // A null argument is ignored. Removing an object that was never added leaves the list
        // unchanged.
        if (delegate != null)
            delegateList.remove(delegate);
    }

    /**
     * Calls the method named methodName on each listener. With a null result it looks up a
     * one-argument method taking the action's runtime class; otherwise it looks up a two-argument
     * method taking both runtime classes. Matching is by exact class: an ArrayList result finds
     * didGetClienti(WebServiceAction, ArrayList<Cliente>), since generics erase to ArrayList, but
     * would miss a parameter declared as List. A missing method, and any exception thrown by the
     * callback (wrapped in InvocationTargetException), are swallowed, so the remaining listeners
     * still run.
     */
    private void delegatesCallMethod(String methodName, Object action, Object result) {
        for (Object delegate : delegateList) {
            try {
                Class c = delegate.getClass();

                // This branch lets attivaTimbrate report an empty PresenzeRighe. A null row result
                // reaches the one-argument didAttivaTimbrate rather than the two-argument
                // overload, and the one-argument logout and clock-in callbacks are reached the
                // same way.
                if (result == null)
                    c.getMethod(methodName, action.getClass()).invoke(delegate, action);
                else
                    c.getMethod(methodName, action.getClass(), result.getClass()).invoke(delegate, action, result);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException exc) {
            }
        }
    }

    /**
     * Forwards each progress value unchanged to every listener. Unlike the reflective path, this
     * loop casts each entry, so a registered object that does not implement
     * WebServiceManagerDelegateBase throws ClassCastException here.
     */
    @Override
    public void didProgress(WebServiceAction webServiceAction, float progress) {
        for (WebServiceManagerDelegateBase delegate : (ArrayList<WebServiceManagerDelegateBase>)delegateList) {
            delegate.didProgress(webServiceAction, progress);
        }
    }

    // *********************************************************************************************
    // MARK: - Azienda Licenza
    // *********************************************************************************************
    public WebServiceAction getAziendaLicenza(final String codiceAzienda) {
        // Looks up the licensed companies for codiceAzienda with a GET to the license server's
        // /ValidaLicenza, sending the code and the license key as headers. Success delivers an
        // ArrayList of Azienda to didGetAziendaLicenza. The list may be empty if every entry fails
        // validation. Other outcomes deliver the AltoReturnCode to didFailGetAziendaLicenza. A
        // null return means the URL could not be built and nothing was started.
        final WebServiceAction action = postGetAziendaLicenzaRequestData();
        if (action == null)
            return null;

        // The parse task reads only action.inputJSON and stores its AltoReturnCode in
        // action.result. Every parser here returns a non-null code, which the post-execute task
        // relies on when it reads result.returnCode.
        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetLicenzaRequestDataResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                // The action's delegate link is cleared before any listener runs. The branch then
                // checks only the return code: OK passes result.object, and every other code
                // passes the whole AltoReturnCode, so listeners can inspect the error kind and any
                // attached server response.
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetAziendaLicenza", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetAziendaLicenza", action, action.result);
            }
        };

        // Runs against action.urlConn, so the action must have opened the connection first. The
        // company code travels in a header rather than in the URL. If a header cannot be set, the
        // task returns early and outputJSON stays unset; otherwise outputJSON is an empty JSON
        // object.
        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();

                try {
                    action.urlConn.setRequestProperty("Authorization", WEB_SERVICE_LICENSE_AUTH);
                    action.urlConn.setRequestProperty("CodiceAzienda", codiceAzienda);
                } catch (Exception exc) {
                    return;
                }

                action.outputJSON = params;
            }
        };

        action.execute();
        return action;
    }

    /**
     * Builds the license lookup as a GET expecting JSON, with the 10-second limit on both connect
     * and read. It returns null only when the URL is malformed, and getAziendaLicenza passes that
     * null back to its caller.
     */
    private WebServiceAction postGetAziendaLicenzaRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_AZIENDA_LICENZA_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_AZIENDA_LICENZA_TIMEOUT_MS;

        try {
            // The base address is a constant, so the MalformedURLException path can only trigger
            // if that constant is edited into an invalid URL.
            webAction.url = new URL(WEB_SERVICE_LICENSE_URL + "/ValidaLicenza");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Needs a successful Result block and an Aziende array. Each element goes through
     * parseAzienda, and elements failing its required-key check are skipped, so two elements with
     * one lacking CodiceAzienda yield a one-item list. A server-side failure returns
     * ERROR_SERVER_RESPONSE with the ServerResponse attached. A missing Aziende key or any
     * exception returns ERROR_PARSING.
     */
    private AltoReturnCode parseGetLicenzaRequestDataResponseData(Object jsonObject) {
        ArrayList aziendaArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            // When ResultCode fails validation, parseServerResponse returns null. Calling
            // isSuccess on that null throws into the catch below, so that case also ends as
            // ERROR_PARSING.
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("Aziende"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);

            JSONArray    jsonArray = responseJSON.getJSONArray("Aziende");

            for (int i = 0; i < jsonArray.length(); i++) {
                Azienda azienda = parseAzienda(jsonArray.getJSONObject(i));
                if (azienda != null)
                    aziendaArray.add(azienda);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, aziendaArray);
    }

    // *********************************************************************************************
    // MARK: - IpsAttendant License
    // *********************************************************************************************
    public WebServiceAction getAttivaIpsAziendaLicenza(final String ipsAttendantType, final String macAddress, final String ipsVersion, final String stazione, final String codiceAzienda, final String partitaIva) {
        // Activates this device on the IpsAttendant license service. Everything is carried in the
        // URL and the reply is plain text, so the connection task does nothing. The stazione
        // argument fills the key slot of the request and the macAddress slot of the parser.
        // Success delivers one Azienda, set up for cloud use, to didGetAttivaIpsAziendaLicenza.
        final WebServiceAction action = postGetAttivaIpsAziendaLicenzaRequestData(ipsAttendantType, macAddress, ipsVersion, stazione, codiceAzienda, partitaIva);
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                // Reads action.responseString rather than inputJSON because the builder asks for a
                // text response; the station value is passed along so the parser can store it.
                action.result = parseGetAttivaIpsAziendaLicenzaResponseData(action.responseString, stazione);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetAttivaIpsAziendaLicenza", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetAttivaIpsAziendaLicenza", action, action.result);
            }
        };

        // Assigned as a no-op: the GET needs no headers and no body, since every field is already
        // in the URL.
        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
            }
        };

        action.execute();
        return action;
    }

    /**
     * Builds the command as a tilde, the command code and the six arguments in order, joined by
     * pipes: with placeholder values T, M, V, K, C and P this gives ~AIP|T|M|V|K|C|P. The
     * uppercase AltoUtil.md5 result of that string plus a pipe is put in front, and the whole text
     * is appended unencoded to the license base URL. Deactivation and check use the same field
     * order with their own command codes.
     */
    private WebServiceAction postGetAttivaIpsAziendaLicenzaRequestData(final String ipsAttendantType, final String macAddress, final String ipsVersion, final String chiaveAttivazione, final String codiceAzienda, final String partitaIva) {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;

        webAction.connectionTimeoutMS       = GET_IPS_LICENSE_URL_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_IPS_LICENSE_URL_TIMEOUT_MS;

        final String IPS_ATTIVA_AZIENDA = "AIP";
        final String jsonString = "~" + IPS_ATTIVA_AZIENDA + "|" + ipsAttendantType + "|" + macAddress + "|" + ipsVersion + "|" + chiaveAttivazione + "|" + codiceAzienda + "|" + partitaIva;

        // The digest covers the whole string including the leading tilde, so changing any field or
        // separator also changes the prefix; the digest and the fields must always be built from
        // the same string.
        final String jsonHashString = AltoUtil.md5(jsonString).toUpperCase() + "|" + jsonString;

        try {
            webAction.url = new URL(WEB_SERVICE_IPS_LICENSE_URL + jsonHashString);
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    private AltoReturnCode parseGetAttivaIpsAziendaLicenzaResponseData(final String ipsResponseString, final String macAddress) {
        Azienda azienda = new Azienda();

        try {
            // The pipe is escaped because a bare | in a regular expression is an alternation of
            // two empty patterns, which would split between every character. Field 0 is not
            // checked; field 1 decides the outcome.
            final String[] ipsResponseArray = ipsResponseString.split("\\|");

            final String command = ipsResponseArray[0];
            final String result = ipsResponseArray[1];

            // An OK reply must have at least six fields, since indexes 2 to 5 are read; a shorter
            // reply throws ArrayIndexOutOfBoundsException and ends as ERROR_PARSING. The Azienda
            // is then built locally rather than from reply flags.
            if (result.equals("OK")) {
                final String codiceCliente = ipsResponseArray[2];
                final String ragioneSociale = ipsResponseArray[3];
                final String chiaveAttivazione = ipsResponseArray[4];
                final String ipsAttendantVersioneCorrente = ipsResponseArray[5];

                azienda.ragioneSociale = ragioneSociale;
                // The company code is filled from the business name taken from field 3, not from a
                // separate reply field.
                azienda.codiceAzienda = azienda.ragioneSociale;
                azienda.chiaveAttivazione = chiaveAttivazione;
                azienda.dataAttivazione = new Date();
                // Activation and expiry are both set to the same local now. No expiry comes from
                // this reply, and the web service URL is left empty.
                azienda.dataScadenza = azienda.dataAttivazione;
                azienda.webServiceURL = "";
                azienda.isLicenzaValida = true;

                // The presence module is switched on and reports, CRM and barcode are switched
                // off, whatever the server's licence contents; only the check call reads real
                // module flags from the server.
                azienda.isModuloPresenzeEnabled = true;
                azienda.isModuloRapportiniEnabled = false;
                azienda.isModuloCrmEnabled = false;
                azienda.isModuloBarcodeEnabled = false;
                azienda.partitaIva = "";

                azienda.isIpsAttendantCloud = true;
                azienda.codiceCliente = codiceCliente;
                // The station string passed in by getAttivaIpsAziendaLicenza is what ends up in
                // macAddress.
                azienda.macAddress = macAddress;

                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, azienda);
            } else if (result.equals("KO")) {
                final String erroreString = AltoUtil.ipsAttendantPulisciApici(ipsResponseArray[2]);

                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, erroreString);
            } else
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
    }

    public WebServiceAction getDisattivaIpsAziendaLicenza(final String ipsAttendantType, final String macAddress, final String ipsVersion, final String chiaveAttivazione, final String codiceAzienda, final String partitaIva) {
        // Deactivates the device with the same request shape as activation but the DIP command.
        // Success delivers to didGetDisattivaIpsAziendaLicenza an Azienda holding only the code,
        // name and key from the reply; its other fields keep whatever new Azienda() gives them.
        final WebServiceAction action = postGetDisattivaIpsAziendaLicenzaRequestData(ipsAttendantType, macAddress, ipsVersion, chiaveAttivazione, codiceAzienda, partitaIva);
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetDisattivaIpsAziendaLicenzaResponseData(action.responseString);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetDisattivaIpsAziendaLicenza", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetDisattivaIpsAziendaLicenza", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
            }
        };

        action.execute();
        return action;
    }

    /**
     * Same builder as activation apart from the DIP command code; the fifth argument here really
     * is the activation key passed by the caller.
     */
    private WebServiceAction postGetDisattivaIpsAziendaLicenzaRequestData(final String ipsAttendantType, final String macAddress, final String ipsVersion, final String chiaveAttivazione, final String codiceAzienda, final String partitaIva) {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;

        webAction.connectionTimeoutMS       = GET_IPS_LICENSE_URL_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_IPS_LICENSE_URL_TIMEOUT_MS;

        final String IPS_DISATTIVA_AZIENDA = "DIP";
        final String jsonString = "~" + IPS_DISATTIVA_AZIENDA + "|" + ipsAttendantType + "|" + macAddress + "|" + ipsVersion + "|" + chiaveAttivazione + "|" + codiceAzienda + "|" + partitaIva;

        final String jsonHashString = AltoUtil.md5(jsonString).toUpperCase() + "|" + jsonString;

        try {
            webAction.url = new URL(WEB_SERVICE_IPS_LICENSE_URL + jsonHashString);
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Uses the same reply layout as activation, but fields 2, 3 and 4 map to code, business name
     * and key. Field 5 is read as well, so an OK reply with only five fields throws and becomes
     * ERROR_PARSING.
     */
    private AltoReturnCode parseGetDisattivaIpsAziendaLicenzaResponseData(final String ipsResponseString) {
        Azienda azienda = new Azienda();

        try {
            final String[] ipsResponseArray = ipsResponseString.split("\\|");

            final String command = ipsResponseArray[0];
            final String result = ipsResponseArray[1];

            if (result.equals("OK")) {
                final String codiceAzienda = ipsResponseArray[2];
                final String ragioneSociale = ipsResponseArray[3];
                final String chiaveAttivazione = ipsResponseArray[4];
                final String ipsAttendantVersioneCorrente = ipsResponseArray[5];

                azienda.codiceAzienda = codiceAzienda;
                azienda.ragioneSociale = ragioneSociale;
                azienda.chiaveAttivazione = chiaveAttivazione;

                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, azienda);
            } else if (result.equals("KO")) {
                final String erroreString = AltoUtil.ipsAttendantPulisciApici(ipsResponseArray[2]);

                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, erroreString);
            } else
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
    }

    public WebServiceAction getCheckIpsAziendaLicenza(final String ipsAttendantType, final String macAddress, final String ipsVersion, final String chiaveAttivazione, final String codiceAzienda, final String partitaIva) {
        // Checks the device license with the CIP command. Success delivers a fully configured
        // Azienda: unlike activation, the module switches, web service URL, company code and VAT
        // number all come from the reply.
        final WebServiceAction action = postGetCheckIpsAziendaLicenzaRequestData(ipsAttendantType, macAddress, ipsVersion, chiaveAttivazione, codiceAzienda, partitaIva);
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetCheckIpsAziendaLicenzaResponseData(action.responseString);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetCheckIpsAziendaLicenza", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetCheckIpsAziendaLicenza", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
            }
        };

        action.execute();
        return action;
    }

    /**
     * Same builder as activation and deactivation, with the CIP command code.
     */
    private WebServiceAction postGetCheckIpsAziendaLicenzaRequestData(final String ipsAttendantType, final String macAddress, final String ipsVersion, final String chiaveAttivazione, final String codiceAzienda, final String partitaIva) {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;

        webAction.connectionTimeoutMS       = GET_IPS_LICENSE_URL_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_IPS_LICENSE_URL_TIMEOUT_MS;

        final String IPS_CHECK_AZIENDA = "CIP";
        final String jsonString = "~" + IPS_CHECK_AZIENDA + "|" + ipsAttendantType + "|" + macAddress + "|" + ipsVersion + "|" + chiaveAttivazione + "|" + codiceAzienda + "|" + partitaIva;

        final String jsonHashString = AltoUtil.md5(jsonString).toUpperCase() + "|" + jsonString;

        try {
            webAction.url = new URL(WEB_SERVICE_IPS_LICENSE_URL + jsonHashString);
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * An OK reply needs nine fields, indexes 0 to 8. Field 6 is the web service URL, while fields
     * 7 and 8, the company code and VAT number, are cleaned with AltoUtil.ipsAttendantPulisciApici
     * before use. A missing field, or a module string shorter than four characters, throws and
     * ends as ERROR_PARSING.
     */
    private AltoReturnCode parseGetCheckIpsAziendaLicenzaResponseData(final String ipsResponseString) {
        Azienda azienda = new Azienda();

        try {
            final String[] ipsResponseArray = ipsResponseString.split("\\|");

            final String command = ipsResponseArray[0];
            final String result = ipsResponseArray[1];

            if (result.equals("OK")) {
                final String codiceCliente = ipsResponseArray[2];
                final String ragioneSociale = ipsResponseArray[3];
                final String chiaveAttivazione = ipsResponseArray[4];
                final String modulo = ipsResponseArray[5];
                final String webServiceURL = ipsResponseArray[6];
                // Java's split drops trailing empty strings. A reply whose final field, the VAT
                // number, is empty therefore comes back one element short and fails on index 8
                // with a parsing error.
                final String codiceAzienda                      = AltoUtil.ipsAttendantPulisciApici(ipsResponseArray[7]);
                final String partitaIva                         = AltoUtil.ipsAttendantPulisciApici(ipsResponseArray[8]);

                azienda.codiceAzienda = codiceAzienda;
                azienda.ragioneSociale = ragioneSociale;
                azienda.chiaveAttivazione = chiaveAttivazione;
                azienda.dataAttivazione = new Date();
                azienda.dataScadenza = azienda.dataAttivazione;
                azienda.webServiceURL = webServiceURL;
                azienda.isLicenzaValida = true;

                // The module string holds one character per module, in the order presence,
                // reports, CRM and barcode, and only the character 1 enables a module. For
                // example, 1100 turns on presence and reports and leaves CRM and barcode off.
                azienda.isModuloPresenzeEnabled = String.valueOf(modulo.charAt(0)).equals("1");
                azienda.isModuloRapportiniEnabled = String.valueOf(modulo.charAt(1)).equals("1");
                azienda.isModuloCrmEnabled = String.valueOf(modulo.charAt(2)).equals("1");
                azienda.isModuloBarcodeEnabled = String.valueOf(modulo.charAt(3)).equals("1");
                azienda.partitaIva = partitaIva;

                // An empty web service URL in the reply marks the company as cloud-based. A
                // non-empty one is kept in webServiceURL and clears the cloud flag.
                azienda.isIpsAttendantCloud = webServiceURL.isEmpty();
                azienda.codiceCliente = codiceCliente;

                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, azienda);
            } else if (result.equals("KO")) {
                final String erroreString = AltoUtil.ipsAttendantPulisciApici(ipsResponseArray[2]);

                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, erroreString);
            } else
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
    }

    // *********************************************************************************************
    // MARK: - Login
    // *********************************************************************************************
    public WebServiceAction login(final String username, final String password) {
        // Logs in with a JSON POST to /Login carrying the username and password. Success gives
        // didLogin the User parsed from the first Dipendenti entry, with its AuxData attached.
        // That User holds the token the authenticated calls need, but this method does not store
        // it in currentUser.
        final WebServiceAction action = postLoginRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                // Unlike the IpsAttendant calls, this parse works on the JSON the action decoded
                // into inputJSON.
                action.result = parseLoginResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didLogin", action, action.result.object);
                else
                    delegatesCallMethod("didFailLogin", action, action.result);
            }
        };

        // No headers are set. The credentials travel only in the body under IDUtente and Password,
        // and if either put fails, outputJSON stays unset.
        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();

                try {
                    params.put("IDUtente", username);
                    params.put("Password", password);
                } catch (Exception exc) {
                    return;
                }

                action.outputJSON = params;
            }
        };

        action.execute();
        return action;
    }

    /**
     * POST expecting JSON, with the 60-second login timeout applied to both connect and read.
     */
    private WebServiceAction postLoginRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = LOGIN_TIMEOUT_MS;
        webAction.readTimeoutMS             = LOGIN_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/Login");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * The user and the auxiliary data must both parse. A missing Dipendenti or AuxData key, or
     * either one failing its required-key check, yields ERROR_PARSING rather than a User without
     * AuxData. Only element 0 of Dipendenti is read, so an empty array throws and also ends as a
     * parsing error.
     */
    private AltoReturnCode parseLoginResponseData(Object jsonObject) {
        User currUser = null;
        AuxData currAuxData = null;
        ServerResponse response = null;

        try {
            JSONObject data = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(data);
            // This parser tests the null from parseServerResponse explicitly, giving ERROR_PARSING
            // before isSuccess is called.
            if (response == null)
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            // Parse Data
            if (data.has("Dipendenti"))
                currUser = parseUser((JSONObject)data.getJSONArray("Dipendenti").get(0));
            if (data.has("AuxData"))
                currAuxData = parseAuxData(data.getJSONObject("AuxData"));

            if ((currUser == null) || (currAuxData == null))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);

            // The AuxData (report model, intervention types, technician hours, call fees and
            // technicians) is delivered attached to the user rather than as a separate result.
            currUser.auxData = currAuxData;
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, currUser);
    }

    // *********************************************************************************************
    // MARK: - IpsAttendant Login
    // *********************************************************************************************
    public WebServiceAction loginIpsAttendantCloud(final String ipsActivationKey, final String ipsActivationCustomerKey, final String ipsActivationModuleKey, final String deviceKey) {
        // Logs in to the IpsAttendant cloud with the SCB command, built from the three activation
        // keys and the device key. Success delivers to didGetLoginIpsAttendantCloud a User built
        // from reply fields. The method does not assign currentUser either.
        final WebServiceAction action = postLoginIpsAttendantCloudRequestData(ipsActivationKey, ipsActivationCustomerKey, ipsActivationModuleKey, deviceKey);
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                // The reply is plain text in action.responseString; no JSON is involved in this
                // call.
                action.result = parseGetLoginIpsAttendantCloudResponseData(action.responseString);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetLoginIpsAttendantCloud", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetLoginIpsAttendantCloud", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
            }
        };

        action.execute();
        return action;
    }

    /**
     * Builds ~SCB followed by the activation, customer and module keys and the device key, in
     * argument order, joined by pipes. The digest prefix is added as for the license commands, and
     * the result goes onto WEB_SERVICE_IPSATTENDANT_CLOUD.
     */
    private WebServiceAction postLoginIpsAttendantCloudRequestData(final String ipsActivationKey, final String ipsActivationCustomerKey, final String ipsActivationModuleKey, final String deviceKey) {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;

        webAction.connectionTimeoutMS       = GET_IPSATTENDANT_CLOUD_LOGIN_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_IPSATTENDANT_CLOUD_LOGIN_TIMEOUT_MS;

        final String IPS_CLOUD_SCB = "SCB";
        final String jsonString = "~" + IPS_CLOUD_SCB + "|" + ipsActivationKey + "|" + ipsActivationCustomerKey + "|" + ipsActivationModuleKey + "|" + deviceKey;
        final String jsonHashString = AltoUtil.md5(jsonString).toUpperCase() + "|" + jsonString;

        try {
            webAction.url = new URL(WEB_SERVICE_IPSATTENDANT_CLOUD + jsonHashString);
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Only fields 24 to 29 of an OK reply are used, so the reply must have at least thirty fields;
     * fewer fields throw and become ERROR_PARSING. Every status other than OK, including KO, is
     * ERROR_PARSING with no message attached.
     */
    private AltoReturnCode parseGetLoginIpsAttendantCloudResponseData(final String ipsResponseString) {
        User user = new User();

        try {
            final String[] ipsResponseArray = ipsResponseString.split("\\|");
            final String command = ipsResponseArray[0];
            final String result = ipsResponseArray[1];

            if (result.equals("OK")) {
                final String codicePersonale = ipsResponseArray[24];
                final String messaggioScB1 = ipsResponseArray[25];
                final String messaggioScB2 = ipsResponseArray[26];
                final String codiceBadge = ipsResponseArray[27];
                final String matricola = ipsResponseArray[28];
                final String password = ipsResponseArray[29].replaceAll("\"", ""); // Tolgo gli apici

                // The fields map as follows: 24 to codice, 25 and 26 to nome and cognome, 27 to
                // the badge, 28 to matricola and the unquoted field 29 to idUtente. The password
                // field of the User is not set.
                user.codice = codicePersonale;
                user.nome = messaggioScB1;
                user.cognome = messaggioScB2;
                user.codiceBadge = codiceBadge;
                user.matricola = matricola;
                user.idUtente = password;
                user.token = " 00000000-0000-0000 -0000-000000000000";
            } else
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, user);
    }

    // *********************************************************************************************
    // MARK: - IpsAttendant Registra Timbrata
    // *********************************************************************************************
    public WebServiceAction registraTimbrataIpsAttendantCloud(final String ipsActivationKey, final String ipsActivationCustomerKey, final String ipsActivationModuleKey, final String deviceKey, final String badge) {
        // Records a clock-in for badge on the IpsAttendant cloud with the PRM command. The parser
        // attaches no object, so success calls the one-argument
        // didRegistraTimbrataIpsAttendantCloud, found because the result passed to
        // delegatesCallMethod is null.
        final WebServiceAction action = postRegistraTimbrataIpsAttendantCloudRequestData(ipsActivationKey, ipsActivationCustomerKey, ipsActivationModuleKey, deviceKey, badge);
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                // Only the status field matters to this parse, so nothing from the reply reaches
                // the listener on success.
                action.result = parseRegistraTimbrataIpsAttendantCloudResponseData(action.responseString);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didRegistraTimbrataIpsAttendantCloud", action, null);
                else
                    delegatesCallMethod("didFailRegistraTimbrataIpsAttendantCloud", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
            }
        };

        action.execute();
        return action;
    }

    /**
     * Builds the fields in this order: PRM, activation key, customer key, the fixed 255, module
     * key, device key, badge and the fixed 000036. The fixed fields are part of the digested
     * string like every other field, so moving one changes both the command and its prefix.
     */
    private WebServiceAction postRegistraTimbrataIpsAttendantCloudRequestData(final String ipsActivationKey, final String ipsActivationCustomerKey, final String ipsActivationModuleKey, final String deviceKey, final String badge) {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;

        webAction.connectionTimeoutMS       = REGISTRA_TIMBRATA_IPSATTENDANT_TIMEOUT_MS;
        webAction.readTimeoutMS             = REGISTRA_TIMBRATA_IPSATTENDANT_TIMEOUT_MS;

        final String IPS_CLOUD_TIMBRA = "PRM";
        final String jsonString = "~" + IPS_CLOUD_TIMBRA + "|" + ipsActivationKey + "|" + ipsActivationCustomerKey + "|" + "255" + "|" + ipsActivationModuleKey + "|" + deviceKey + "|" + badge + "|" + "000036";
        final String jsonHashString = AltoUtil.md5(jsonString).toUpperCase() + "|" + jsonString;

        try {
            webAction.url = new URL(WEB_SERVICE_IPSATTENDANT_CLOUD + jsonHashString);
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Succeeds only when field 1 is OK. Any other status, or a reply with fewer than two fields,
     * is ERROR_PARSING, and nothing else from the reply is kept.
     */
    private AltoReturnCode parseRegistraTimbrataIpsAttendantCloudResponseData(final String ipsResponseString) {
        try {
            final String[] ipsResponseArray = ipsResponseString.split("\\|");
            final String command = ipsResponseArray[0];
            final String result = ipsResponseArray[1];

            if (!result.equals("OK"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);
    }

    // *********************************************************************************************
    // MARK: - ipsAttendantCloud get storico attivita da data
    // *********************************************************************************************
    public WebServiceAction getStoricoAttivitaIpsAttendantCloudDaData(final String ipsActivationKey, final String ipsActivationCustomerKey, final String ipsActivationModuleKey, final String dataDaChiedere) {
        // Fetches one day's clock-ins from the IpsAttendant cloud with the PLG command.
        // dataDaChiedere must be a dd/MM/yyyy day string, because the parser joins it with each
        // entry's HH:mm to build dates. Success delivers an ArrayList of RigaPresenza, which may
        // be empty.
        final WebServiceAction action = postGetStoricoAttivitaIpsAttendantCloudRequestData(ipsActivationKey, ipsActivationCustomerKey, ipsActivationModuleKey, dataDaChiedere);
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                // The requested day goes to the parser as well as to the request, since the reply
                // entries carry only times.
                action.result = parseGetStoricoAttivitaIpsAttendantCloudResponseData(action.responseString, dataDaChiedere);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetStoricoAttivitaIpsAttendantCloud", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetStoricoAttivitaIpsAttendantCloud", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
            }
        };

        action.execute();
        return action;
    }

    /**
     * Builds ~PLG followed by the three keys and the day, joined by pipes.
     */
    private WebServiceAction postGetStoricoAttivitaIpsAttendantCloudRequestData(final String ipsActivationKey, final String ipsActivationCustomerKey, final String ipsActivationModuleKey, final String dataDaChiedere) {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;

        webAction.connectionTimeoutMS       = GET_STORICO_ATTIVITA_IPSATTENDANT_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_STORICO_ATTIVITA_IPSATTENDANT_TIMEOUT_MS;

        final String IPS_CLOUD_PLG = "PLG";

        String jsonString = "~" + IPS_CLOUD_PLG + "|" + ipsActivationKey + "|" + ipsActivationCustomerKey + "|" + ipsActivationModuleKey + "|" + dataDaChiedere;
        // Only this cloud command passes its string through AltoUtil.ipsAttendantPulisci, and it
        // does so before the digest, so the prefix matches the cleaned text that is actually sent.
        jsonString = AltoUtil.ipsAttendantPulisci(jsonString);

        final String jsonHashString = AltoUtil.md5(jsonString).toUpperCase() + "|" + jsonString;

        try {
            webAction.url = new URL(WEB_SERVICE_IPSATTENDANT_CLOUD + jsonHashString);
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * The reply is first passed through AltoUtil.ipsAttendantRicostruisci and then split on pipes.
     * An OK reply yields one row per usable entry; any status other than OK or KO, or any
     * exception while parsing entries, is ERROR_PARSING.
     */
    private AltoReturnCode parseGetStoricoAttivitaIpsAttendantCloudResponseData(final String ipsResponseString, final String dataDaChiedere) {
        ArrayList presenzaArray = new ArrayList();

        try {
            final String ipsResponseStringRicostruita = AltoUtil.ipsAttendantRicostruisci(ipsResponseString);

            final String[] ipsResponseArray = ipsResponseStringRicostruita.split("\\|");
            final String command = ipsResponseArray[0];
            final String result = ipsResponseArray[1];

            if (result.equals("OK")) {
                // Only indexes 4 through length minus 2 are read, so the first four fields and the
                // last field are never treated as entries. For a reply of eight fields, entries 4,
                // 5 and 6 are parsed.
                for (int i = 0; i < (ipsResponseArray.length - 1); ++i) {
                    if (i > 3) {
                        RigaPresenza presenza = new RigaPresenza();
                        // Each entry must have at least five characters, or substring throws and
                        // the whole reply becomes ERROR_PARSING. Entries whose first five
                        // characters are not a valid time are skipped silently. Because exactly
                        // five characters are tested, only two-digit hours pass: 08:30 matches,
                        // while 24:00, or 8:30 followed by any character, does not.
                        final String orario = ipsResponseArray[i].substring(0, 5);

                        if (orario.matches("^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$")) {
                            final String dataOrario = dataDaChiedere + " " +  orario;
                            // Day and time are joined with a space and parsed as dd/MM/yyyy HH:mm
                            // in the device's default time zone. A day string in another format
                            // throws and fails the whole reply.
                            Date data = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dataOrario);
                            // The entry's last character gives the direction: 0 becomes the E:
                            // label, and any other character becomes U:. Start and end are set to
                            // the same instant.
                            final String tipoTimbrata = ipsResponseArray[i].substring(ipsResponseArray[i].length() - 1);

                            presenza.dataInizio = data;
                            presenza.dataFine = presenza.dataInizio;
                            presenza.isTimbrataIpsAttendantCloud = true;
                            presenza.versoTimbrataIpsAttendantCloud = tipoTimbrata.equals("0") ? "E:" : "U:";

                            presenzaArray.add(presenza);
                        }
                    }
                }
            } else if (result.equals("KO")) {
                // KO restituisce una lista vuota senza errore
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, presenzaArray);
            }
            else
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, presenzaArray);
    }

    // *********************************************************************************************
    // MARK: - Logout
    // *********************************************************************************************
    public WebServiceAction logout() {
        // Ends the session with a JSON POST to /Logout, sending currentUser.token both as the
        // Authorization header and in the body under Token. Success calls the one-argument
        // didLogout; currentUser is not cleared here.
        final WebServiceAction action = postLogoutRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseLogoutResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didLogout", action, null);
                else
                    delegatesCallMethod("didFailLogout", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                // The token is read when the connection is prepared, not when logout() is called,
                // so currentUser must still be set at that later point; every authenticated call
                // below reads it the same way.
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                JSONObject params = new JSONObject();

                try {
                    params.put("Token", currentUser.token);
                } catch (Exception exc) {
                    return;
                }

                action.outputJSON = params;
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postLogoutRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = LOGOUT_TIMEOUT_MS;
        webAction.readTimeoutMS             = LOGOUT_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/Logout");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Only the Result block matters: a successful ResultCode is enough, and no other keys are
     * read.
     */
    private AltoReturnCode parseLogoutResponseData(Object jsonObject) {
        ServerResponse response = null;

        try {
            JSONObject data = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(data);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);
    }

    // *********************************************************************************************
    // MARK: - Attiva Timbrate
    // *********************************************************************************************
    public WebServiceAction attivaTimbrate() {
        // Asks /AttivaGestioneTimbrate for the current user's clock-in state, sending the token
        // and badge as headers. Success passes the first PresenzeRighe entry, or null when the
        // array is empty, and in the null case the listener's one-argument didAttivaTimbrate is
        // the one called.
        final WebServiceAction action = postAttivaTimbrateRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseAttivaTimbrateResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didAttivaTimbrate", action, action.result.object);
                else
                    delegatesCallMethod("didFailAttivaTimbrate", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                // The badge comes from currentUser, so the state returned is the logged-in user's
                // and cannot be asked for another badge through this call.
                action.urlConn.setRequestProperty("CodiceBadge", currentUser.codiceBadge);
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postAttivaTimbrateRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = ATTIVA_TIMBRATE_TIMEOUT_MS;
        webAction.readTimeoutMS             = ATTIVA_TIMBRATE_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/AttivaGestioneTimbrate");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * An empty PresenzeRighe array is a success with no row, while a missing key is ERROR_PARSING.
     * Only element 0 is parsed, even if more are present. If that element fails
     * parseRigaPresenza's ID check, the result is likewise a success carrying null.
     */
    private AltoReturnCode parseAttivaTimbrateResponseData(Object jsonObject) {
        RigaPresenza rigaPresenza = null;
        ServerResponse response = null;

        try {
            JSONObject data = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(data);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!data.has("PresenzeRighe"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = data.getJSONArray("PresenzeRighe");
            rigaPresenza = jsonArray.length() > 0 ? parseRigaPresenza(jsonArray.getJSONObject(0)) : null;
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, rigaPresenza);
    }

    // *********************************************************************************************
    // MARK: - Get Unità Lavorative
    // *********************************************************************************************
    public WebServiceAction getUnitaLavorative() {
        // Fetches the work units available to the current user, identified by the CodicePersonale
        // header. Success delivers an ArrayList of UnitaLavorativa to didGetUnitaLavorative.
        final WebServiceAction action = postGetUnitaLavorativeRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetUnitaLavorativeResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetUnitaLavorative", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetUnitaLavorative", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                action.urlConn.setRequestProperty("CodicePersonale", currentUser.codice);
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetUnitaLavorativeRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_UNITA_LAVORATIVE_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_UNITA_LAVORATIVE_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetUnitaLavorative");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Requires an UnitaLavorative array. Entries without Codice or Descrizione are dropped, and
     * the rest keep the server's order.
     */
    private AltoReturnCode parseGetUnitaLavorativeResponseData(Object jsonObject) {
        ArrayList unitaLavorativaArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("UnitaLavorative"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("UnitaLavorative");

            for (int i = 0; i < jsonArray.length(); i++) {
                UnitaLavorativa unitaLavorativa = parseUnitaLavorativa(jsonArray.getJSONObject(i));
                if (unitaLavorativa != null)
                    unitaLavorativaArray.add(unitaLavorativa);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, unitaLavorativaArray);
    }

    // *********************************************************************************************
    // MARK: - Registra Timbrata
    // *********************************************************************************************
    public WebServiceAction registraTimbrata(final RigaPresenza rigaPresenza) {
        // Sends one attendance row to /RegistraTimbrata as a JSON body. The parser attaches no
        // object, so success calls the one-argument didRegistraTimbrata.
        final WebServiceAction action = postRegistraTimbrataRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseRegistraTimbrataResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didRegistraTimbrata", action, null);
                else
                    delegatesCallMethod("didFailRegistraTimbrata", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                JSONObject params = new JSONObject();

                try {
                    // Every numeric and boolean field is sent as its String.valueOf text rather
                    // than as a JSON number, so a true flagTimbrataAperta is sent as "true" and a
                    // coordinate as its decimal text. A null presenzaId becomes the text null.
                    params.put("ID", String.valueOf(rigaPresenza.presenzaId));
                    params.put("Tecnico", rigaPresenza.codiceTecnico);
                    params.put("Timbrata_Badge", rigaPresenza.badge);
                    params.put("Descrizione", rigaPresenza.notaTecnico);
                    params.put("Timbrata_Origine", String.valueOf(rigaPresenza.origineTimbrata));
                    params.put("UnitaLavorativa", rigaPresenza.unitaLavorativa);
                    params.put("Timbrata_Latitudine_In", String.valueOf(rigaPresenza.latitudineIn));
                    params.put("Timbrata_Longitudine_In", String.valueOf(rigaPresenza.longitudineIn));
                    params.put("Timbrata_Latitudine_Out", String.valueOf(rigaPresenza.latitudineOut));
                    params.put("Timbrata_Longitudine_Out", String.valueOf(rigaPresenza.longitudineOut));
                    // The flag arrives in parseRigaPresenza as an integer compared with zero, but
                    // leaves here as the text of the boolean.
                    params.put("Flag_TimbrataInizio", String.valueOf(rigaPresenza.flagTimbrataAperta));
                    params.put("TipoAttivita", String.valueOf(rigaPresenza.tipoAttivita));
                } catch (Exception exc) {
                    return;
                }

                action.outputJSON = params;
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postRegistraTimbrataRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = REGISTRA_TIMBRATA_TIMEOUT_MS;
        webAction.readTimeoutMS             = REGISTRA_TIMBRATA_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/RegistraTimbrata");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Only the Result block is checked. A successful code is enough, since this endpoint returns
     * no data for the listener.
     */
    private AltoReturnCode parseRegistraTimbrataResponseData(Object jsonObject) {
        ServerResponse response = null;

        try {
            JSONObject data = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(data);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);
    }

    // *********************************************************************************************
    // MARK: - Get Attività Extra
    // *********************************************************************************************
    public WebServiceAction getAttivitaExtra() {
        // Fetches the activity types from /GetTipiAttivita with only the token header. Success
        // delivers an ArrayList of AttivitaExtra to didGetAttivitaExtra.
        final WebServiceAction action = postGetAttivitaExtraRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetAttivitaExtraResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetAttivitaExtra", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetAttivitaExtra", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetAttivitaExtraRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_ATTIVITA_EXTRA_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_ATTIVITA_EXTRA_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetTipiAttivita");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Requires an Attivita array. Entries lacking Codice or Descrizione are dropped, and an empty
     * array is a success with an empty list.
     */
    private AltoReturnCode parseGetAttivitaExtraResponseData(Object jsonObject) {
        ArrayList attivitaExtraArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("Attivita"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("Attivita");

            for (int i = 0; i < jsonArray.length(); i++) {
                AttivitaExtra attivitaExtra = parseAttivitaExtra(jsonArray.getJSONObject(i));
                if (attivitaExtra != null)
                    attivitaExtraArray.add(attivitaExtra);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, attivitaExtraArray);
    }

    // *********************************************************************************************
    // MARK: - Get Storico attività da data
    // *********************************************************************************************
    public WebServiceAction getStoricoAttivitaDaData(final Date dataDaChiedere) {
        // Fetches attendance rows from dataDaChiedere onward for the current user's badge. Success
        // delivers an ArrayList of RigaPresenza to didGetStoricoAttivita.
        final WebServiceAction action = postGetStoricoAttivitaRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetStoricoAttivitaResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetStoricoAttivita", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetStoricoAttivita", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                action.urlConn.setRequestProperty("CodiceBadge", currentUser.codiceBadge);
                // The day is formatted as dd/MM/yyyy in the device's default time zone when the
                // connection is prepared; only the day part of the Date reaches the DaData header.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                action.urlConn.setRequestProperty("DaData", dateFormatter.format(dataDaChiedere));
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetStoricoAttivitaRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_STORICO_ATTIVITA_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_STORICO_ATTIVITA_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetStoricoAttivita");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Rows that lack an ID are dropped, and the rest keep the order of PresenzeRighe. Rows built
     * here are flagged as not coming from the cloud.
     */
    private AltoReturnCode parseGetStoricoAttivitaResponseData(Object jsonObject) {
        ArrayList rigaPresenzaArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("PresenzeRighe"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("PresenzeRighe");

            for (int i = 0; i < jsonArray.length(); i++) {
                RigaPresenza rigaPresenza = parseRigaPresenza(jsonArray.getJSONObject(i));
                if (rigaPresenza != null)
                    rigaPresenzaArray.add(rigaPresenza);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, rigaPresenzaArray);
    }

    // *********************************************************************************************
    // MARK: - Get Rapportini
    // *********************************************************************************************
    public WebServiceAction getRapportini(final String codiceTecnico, final Date daData, final int queryListIndex) {
        // Fetches the reports of /GetRapportiniDaEvadere for codiceTecnico from daData onward.
        // queryListIndex is passed as a header for the server to interpret, and the Documento
        // header is always 0. Success delivers an ArrayList of Rapportino to didGetRapportini.
        final WebServiceAction action = postGetRapportiniRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetRapportiniResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetRapportini", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetRapportini", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                // The formatter is created inside the task, so the date is formatted only when the
                // connection is prepared, in the device's default time zone.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                action.urlConn.setRequestProperty("Tecnico", codiceTecnico);
                action.urlConn.setRequestProperty("DaData", dateFormatter.format(daData));
                action.urlConn.setRequestProperty("QueryListIndex", String.valueOf(queryListIndex));
                action.urlConn.setRequestProperty("Documento", String.valueOf(0));
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetRapportiniRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_RAPPORTINI_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_RAPPORTINI_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetRapportiniDaEvadere");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Requires a Rapportini array. Each element goes through parseRapportino, which also parses
     * its nested contact and rows, and reports failing the five-key check are dropped.
     */
    private AltoReturnCode parseGetRapportiniResponseData(Object jsonObject) {
        ArrayList rapportinoArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("Rapportini"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("Rapportini");

            for (int i = 0; i < jsonArray.length(); i++) {
                Rapportino rapportino = parseRapportino(jsonArray.getJSONObject(i));
                if (rapportino != null)
                    rapportinoArray.add(rapportino);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, rapportinoArray);
    }

    // *********************************************************************************************
    // MARK: - Get Clienti
    // *********************************************************************************************
    public WebServiceAction getClienti(final String ragioneSociale, final String tags, final int queryListIndex) {
        // Fetches customers, sending the token, the tags and queryListIndex as headers. Success
        // delivers an ArrayList of Cliente to didGetClienti.
        final WebServiceAction action = postGetClientiRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetClientiResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetClienti", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetClienti", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                action.urlConn.setRequestProperty("Tags", tags);
                action.urlConn.setRequestProperty("QueryListIndex", String.valueOf(queryListIndex));
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetClientiRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_CLIENTI_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_CLIENTI_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetClienti");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Requires a Clienti array. Entries lacking CodiceCliente or RagSoc are dropped, and an empty
     * array is a success.
     */
    private AltoReturnCode parseGetClientiResponseData(Object jsonObject) {
        ArrayList clienteArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("Clienti"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("Clienti");

            for (int i = 0; i < jsonArray.length(); i++) {
                Cliente cliente = parseCliente(jsonArray.getJSONObject(i));
                if (cliente != null)
                    clienteArray.add(cliente);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, clienteArray);
    }

    // *********************************************************************************************
    // MARK: - Get Documenti Pdf
    // *********************************************************************************************
    public WebServiceAction getDocumentiPdf(final Number numeroDocumento, final String parte, final Number codiceCliente, final Number tipoDocumento) {
        // Fetches PDF documents by type, number, part and customer, all sent as headers, with the
        // 60-second timeout. Success delivers an ArrayList of DocumentoPdf to didGetDocumentiPdf.
        final WebServiceAction action = postGetDocumentiPdfRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetDocumentiPdfResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetDocumentiPdf", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetDocumentiPdf", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                // The Number arguments are sent as their String.valueOf text, so an Integer 12
                // becomes "12" and a null Number becomes "null".
                action.urlConn.setRequestProperty("TipoDocumento", String.valueOf(tipoDocumento));
                action.urlConn.setRequestProperty("Parte", parte);
                action.urlConn.setRequestProperty("NumeroDocumento", String.valueOf(numeroDocumento));
                action.urlConn.setRequestProperty("CodiceCliente", String.valueOf(codiceCliente));
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetDocumentiPdfRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_DOCUMENTI_PDF_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_DOCUMENTI_PDF_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetDocumentiPdf");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Each entry must carry all five keys, including both PDFBase64 and PDFUrl, or it is dropped
     * from the list.
     */
    private AltoReturnCode parseGetDocumentiPdfResponseData(Object jsonObject) {
        ArrayList documentoPdfArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("DocumentiPdf"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("DocumentiPdf");

            for (int i = 0; i < jsonArray.length(); i++) {
                DocumentoPdf documentoPdf = parseDocumentoPdf(jsonArray.getJSONObject(i));
                if (documentoPdf != null)
                    documentoPdfArray.add(documentoPdf);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, documentoPdfArray);
    }

    // *********************************************************************************************
    // MARK: - Save Rapportino
    // *********************************************************************************************
    public WebServiceAction saveRapportino(final Rapportino rapportino) {
        // Saves a work report and its rows as one JSON POST to /SaveRapportino. The server sends
        // the saved report back, and that copy, not the argument, is what didSaveRapportino
        // receives.
        final WebServiceAction action = postSaveRapportinoRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseSaveRapportinoResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didSaveRapportino", action, action.result.object);
                else
                    delegatesCallMethod("didFailSaveRapportino", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                JSONObject params = new JSONObject();

                try {
                    params.put("TipoDocumento", String.valueOf(rapportino.tipoDocumento));
                    params.put("NumDocumento", rapportino.numDocumento);
                    params.put("Parte", rapportino.parte);
                    // The document date is formatted as yyyy-MM-dd'T'HH:mm:ss and each time as
                    // HH:mm. A null date or time gives a null value, and org.json's put removes
                    // the key for a null value, so that entry is simply absent from the body.
                    params.put("DataDocumento", dateToServerString(rapportino.dataDocumento));
                    params.put("TipoCF", String.valueOf(rapportino.tipoCF));
                    params.put("CodiceIndirizzo", String.valueOf(rapportino.codiceIndirizzo));
                    params.put("CodiceCliente", rapportino.codiceCliente);
                    params.put("Tecnico", rapportino.tecnico);
                    params.put("TipoIntervento", rapportino.tipoIntervento);
                    params.put("NomeUtente", rapportino.nomeUtente);
                    params.put("DirittoChiamata", rapportino.dirittoChiamata);
                    params.put("Libero1", rapportino.libero1);
                    params.put("Libero2", rapportino.libero2);
                    params.put("Libero3", rapportino.libero3);
                    params.put("Libero4", rapportino.libero4);
                    params.put("Libero5", rapportino.libero5);
                    params.put("Libero6", rapportino.libero6);
                    params.put("Libero7", rapportino.libero7);
                    params.put("Libero8", rapportino.libero8);
                    params.put("Libero9", rapportino.libero9);
                    params.put("Libero10", rapportino.libero10);
                    params.put("Annotazioni", rapportino.annotazioni);
                    params.put("OraInizio1", hourToServerString(rapportino.daOra1));
                    params.put("OraFine1", hourToServerString(rapportino.aOra1));
                    params.put("OraInizio2", hourToServerString(rapportino.daOra2));
                    params.put("OraFine2", hourToServerString(rapportino.aOra2));
                    params.put("Tecnico_OreViaggio", rapportino.orarioTecnico);

                    // Each RigaRapportino becomes one object under RapportinoRighe, in list order,
                    // with quantita sent as text and the type as the text of its number.
                    JSONArray jsonArray = new JSONArray();
                    for (RigaRapportino riga : rapportino.righe) {
                        JSONObject righeRapportini = new JSONObject();

                        righeRapportini.put("TipoDocumento", String.valueOf(riga.tipoDocumento));
                        righeRapportini.put("NumDocumento", riga.numDocumento);
                        righeRapportini.put("Parte", riga.parte);
                        righeRapportini.put("CodiceCliente", riga.codiceCliente);
                        righeRapportini.put("TipoRiga", riga.tipoRiga);
                        righeRapportini.put("Articolo", riga.articolo);
                        righeRapportini.put("Variante", riga.variante);
                        righeRapportini.put("Descrizione", riga.descrizione);
                        righeRapportini.put("Note", riga.note);
                        righeRapportini.put("Tecnico", riga.tecnico);
                        righeRapportini.put("Quantita", String.valueOf(riga.quantita));

                        jsonArray.put(righeRapportini);
                    }
                    params.put("RapportinoRighe", jsonArray);
                } catch (Exception exc) {
                    return;
                }

                action.outputJSON = params;
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postSaveRapportinoRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = SAVE_RAPPORTINO_TIMEOUT_MS;
        webAction.readTimeoutMS             = SAVE_RAPPORTINO_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/SaveRapportino");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Expects the saved report as the first element of Rapportini. An empty array, or a first
     * element that fails parseRapportino's required-key check, is ERROR_PARSING; unlike the list
     * endpoints, an empty result is not accepted.
     */
    private AltoReturnCode parseSaveRapportinoResponseData(Object jsonObject) {
        Rapportino rapportino = null;
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("Rapportini"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("Rapportini");

            if (jsonArray.length() > 0) {
                rapportino = parseRapportino(jsonArray.getJSONObject(0));
                if (rapportino == null)
                    return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            } else
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, rapportino);
    }

    // *********************************************************************************************
    // MARK: - Get Articoli
    // *********************************************************************************************
    public WebServiceAction getArticoli(final String codice, final String barcode, final String tags) {
        // Searches articles by code, barcode and tags, each sent as a header. Success delivers an
        // ArrayList of Articolo, each with its variant list, to didGetArticoli.
        final WebServiceAction action = postGetArticoliRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseGetArticoliResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didGetArticoli", action, action.result.object);
                else
                    delegatesCallMethod("didFailGetArticoli", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                action.urlConn.setRequestProperty("Codice", codice);
                action.urlConn.setRequestProperty("Barcode", barcode);
                action.urlConn.setRequestProperty("Tags", tags);
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postGetArticoliRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_GET;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = GET_ARTICOLI_TIMEOUT_MS;
        webAction.readTimeoutMS             = GET_ARTICOLI_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/GetArticoli");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Requires an Articoli array. Articles failing their four-key check are dropped, and each
     * accepted article carries only the variants that passed their own check.
     */
    private AltoReturnCode parseGetArticoliResponseData(Object jsonObject) {
        ArrayList articoloArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("Articoli"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("Articoli");

            for (int i = 0; i < jsonArray.length(); i++) {
                Articolo articolo = parseArticolo(jsonArray.getJSONObject(i));
                if (articolo != null)
                    articoloArray.add(articolo);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, articoloArray);
    }

    // *********************************************************************************************
    // MARK: - Upload Documento Pdf
    // *********************************************************************************************
    public WebServiceAction uploadDocumentoPdf(final DocumentoPdf documentoPdf) {
        // Uploads a PDF, given as base64 text in documentoPdf.pdfBase64, to
        // /UploadDocumentoFirmato with the 60-second timeout. The DocumentiPdf list in the reply
        // is delivered to didUploadDocumentoPdf.
        final WebServiceAction action = postUploadDocumentoPdfRequestData();
        if (action == null)
            return null;

        action.parseTask = new Runnable() {
            @Override
            public void run() {
                action.result = parseUploadDocumentoPdfResponseData(action.inputJSON);
            }
        };

        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                action.setDelegate(null);

                if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                    delegatesCallMethod("didUploadDocumentoPdf", action, action.result.object);
                else
                    delegatesCallMethod("didFailUploadDocumentoPdf", action, action.result);
            }
        };

        action.customizeConnectionTask = new Runnable() {
            @Override
            public void run() {
                action.urlConn.setRequestProperty("Authorization", currentUser.token);
                JSONObject params = new JSONObject();

                try {
                    params.put("TipoDocumento", String.valueOf(documentoPdf.tipoDocumento));
                    params.put("NumDocumento", documentoPdf.numDocumento);
                    params.put("Parte", documentoPdf.parte);
                    // The whole document travels inside the JSON body as base64 text, together
                    // with the three keys that identify it.
                    params.put("PDFBase64", documentoPdf.pdfBase64);
                } catch (Exception exc) {
                    return;
                }

                action.outputJSON = params;
            }
        };

        action.execute();
        return action;
    }

    private WebServiceAction postUploadDocumentoPdfRequestData() {
        WebServiceAction webAction = new WebServiceAction();

        webAction.actionType                = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST;
        webAction.expectedResponseType      = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;

        webAction.connectionTimeoutMS       = UPLOAD_DOCUMENTO_PDF_TIMEOUT_MS;
        webAction.readTimeoutMS             = UPLOAD_DOCUMENTO_PDF_TIMEOUT_MS;

        try {
            webAction.url = new URL(WEB_SERVICE_URL + "/UploadDocumentoFirmato");
        } catch (MalformedURLException exc) {
            return null;
        }
        return webAction;
    }

    /**
     * Parses exactly like the PDF list, so the upload listener receives an ArrayList of
     * DocumentoPdf rather than a single document.
     */
    private AltoReturnCode parseUploadDocumentoPdfResponseData(Object jsonObject) {
        ArrayList documentoPdfArray = new ArrayList();
        ServerResponse response = null;

        try {
            JSONObject responseJSON = (JSONObject)jsonObject;

            // Server Response
            response = parseServerResponse(responseJSON);
            if (!response.isSuccess())
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response);

            if (!responseJSON.has("DocumentiPdf"))
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
            JSONArray jsonArray = responseJSON.getJSONArray("DocumentiPdf");

            for (int i = 0; i < jsonArray.length(); i++) {
                DocumentoPdf documentoPdf = parseDocumentoPdf(jsonArray.getJSONObject(i));
                if (documentoPdf != null)
                    documentoPdfArray.add(documentoPdf);
            }
        } catch (Exception exc) {
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
        }
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, documentoPdfArray);
    }

    // *********************************************************************************************
    // MARK: - Parse Data
    // *********************************************************************************************
    private ServerResponse parseServerResponse(JSONObject jsonObject) throws Exception {
        // Reads the Result object that every JSON reply carries. It returns null when ResultCode
        // fails validation; otherwise it returns a ServerResponse with the integer code and the
        // optional message. Whether that code means success is decided by
        // ServerResponse.isSuccess, which each caller checks next.
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);
        AltoJSONObject jResponse = new AltoJSONObject(jObject.getJSONObjectWithCheck("Result"));

        if (!jResponse.areValid(new String[] { "ResultCode" }))
            return null;

        final ServerResponse response = new ServerResponse();

        // ResultCode is read as an int, while ResultMessage uses optString, so a missing message
        // does not stop the response from being built.
        response.resultCode = jResponse.getInt("ResultCode");
        response.resultMessage = jResponse.optString("ResultMessage");

        return response;
    }

    /**
     * Returns null unless all seven listed keys pass validation. CodiceBadge, Password and
     * AttivitaTecnicoDescrizione are read with the WithCheck accessors and are not required. The
     * same method parses the logged-in user and each technician listed in AuxData.
     */
    private User parseUser(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Nome", "Cognome", "Matricola", "IDUtente", "Token", "AttivitaTecnico" }))
            return null;

        User currUser = new User();

        currUser.codice                      = jObject.getString("Codice");
        currUser.nome                        = jObject.getString("Nome");
        currUser.cognome                     = jObject.getString("Cognome");
        currUser.codiceBadge                 = jObject.getStringWithCheck("CodiceBadge");
        currUser.matricola                   = jObject.getString("Matricola");
        currUser.idUtente                    = jObject.getString("IDUtente");
        currUser.password                    = jObject.getStringWithCheck("Password");
        currUser.token                       = jObject.getString("Token");
        currUser.attivitaTecnico             = jObject.getString("AttivitaTecnico");
        currUser.attivitaTecnicoDescrizione  = jObject.getStringWithCheck("AttivitaTecnicoDescrizione");

        return currUser;
    }

    /**
     * All five sections must be present. A ModelloRapportino that fails validation makes the whole
     * AuxData null, which in turn makes the login a parsing error. Entries in the four lists that
     * fail validation are simply dropped, so any list may end up empty.
     */
    private AuxData parseAuxData(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "ModelloRapportino", "TipologieInterventi", "OrariTecnici", "DirittiChiamata", "Tecnici" }))
            return null;

        ModelloRapportino modelloRapportino = parseModelloRapportino(jsonObject.getJSONObject("ModelloRapportino"));
        if (modelloRapportino == null)
            return null;

        ArrayList<TipoIntervento> tipiInterventoArray = new ArrayList<>();
        // Each list element is cast to JSONObject; a non-object element throws, which propagates
        // to parseLoginResponseData and ends the login as ERROR_PARSING.
        JSONArray tipologiaInterventoArray = jObject.getJSONArray("TipologieInterventi");
        for (int i = 0; i < tipologiaInterventoArray.length(); i++) {
            TipoIntervento tipoIntervento = parseTipologiaIntervento((JSONObject)tipologiaInterventoArray.get(i));
            if (tipoIntervento != null)
                tipiInterventoArray.add(tipoIntervento);
        }

        ArrayList<OrarioTecnico> orariTecniciArray = new ArrayList<>();
        JSONArray jsonOrariTecniciArray = jObject.getJSONArray("OrariTecnici");
        for (int i = 0; i < jsonOrariTecniciArray.length(); i++) {
            OrarioTecnico orarioTecnico = parseOrarioTecnico((JSONObject)jsonOrariTecniciArray.get(i));
            if (orarioTecnico != null)
                orariTecniciArray.add(orarioTecnico);
        }

        ArrayList<DirittoChiamata> dirittiChiamataArray = new ArrayList<>();
        JSONArray jsonDirittiChiamataArray = jObject.getJSONArray("DirittiChiamata");
        for (int i = 0; i < jsonDirittiChiamataArray.length(); i++) {
            DirittoChiamata diritto = parseDirittoChiamata((JSONObject)jsonDirittiChiamataArray.get(i));
            if (diritto != null)
                dirittiChiamataArray.add(diritto);
        }

        ArrayList<User> tecniciUsersArray = new ArrayList<>();
        JSONArray jsonTecniciArray = jObject.getJSONArray("Tecnici");
        for (int i = 0; i < jsonTecniciArray.length(); i++) {
            User tecnico = parseUser((JSONObject)jsonTecniciArray.get(i));
            if (tecnico != null)
                tecniciUsersArray.add(tecnico);
        }

        AuxData auxData = new AuxData();

        auxData.modelloRapportino       = modelloRapportino;
        auxData.tipologieInterventi     = tipiInterventoArray;
        auxData.orariTecnici            = orariTecniciArray;
        auxData.dirittiChiamata         = dirittiChiamataArray;
        auxData.tecniciUsers            = tecniciUsersArray;

        return auxData;
    }

    /**
     * Codice and Descrizione are required. The ten free fields map to indexes 0 to 9 of isLibera
     * and descLibera, so Flag_Libera3 fills isLibera[2]; ModelloRapportino must therefore provide
     * arrays of at least ten entries. A flag counts as set when its integer is greater than zero.
     */
    private ModelloRapportino parseModelloRapportino(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione" }))
            return null;

        ModelloRapportino modelloRapportino = new ModelloRapportino();

        // Codice is cast straight from the raw value, so it must be a JSON number. A string there
        // throws ClassCastException, which propagates through parseAuxData to the login parser and
        // becomes ERROR_PARSING.
        modelloRapportino.codice = (Number)jObject.get("Codice");
        modelloRapportino.descrizione = jObject.getString("Descrizione");
        modelloRapportino.isLibera[0] = (jObject.getInt("Flag_Libera1") > 0);
        modelloRapportino.isLibera[1] = (jObject.getInt("Flag_Libera2") > 0);
        modelloRapportino.isLibera[2] = (jObject.getInt("Flag_Libera3") > 0);
        modelloRapportino.isLibera[3] = (jObject.getInt("Flag_Libera4") > 0);
        modelloRapportino.isLibera[4] = (jObject.getInt("Flag_Libera5") > 0);
        modelloRapportino.isLibera[5] = (jObject.getInt("Flag_Libera6") > 0);
        modelloRapportino.isLibera[6] = (jObject.getInt("Flag_Libera7") > 0);
        modelloRapportino.isLibera[7] = (jObject.getInt("Flag_Libera8") > 0);
        modelloRapportino.isLibera[8] = (jObject.getInt("Flag_Libera9") > 0);
        modelloRapportino.isLibera[9] = (jObject.getInt("Flag_Libera10") > 0);
        modelloRapportino.descLibera[0] = jObject.getStringWithCheck("Descr_Libera1");
        modelloRapportino.descLibera[1] = jObject.getStringWithCheck("Descr_Libera2");
        modelloRapportino.descLibera[2] = jObject.getStringWithCheck("Descr_Libera3");
        modelloRapportino.descLibera[3] = jObject.getStringWithCheck("Descr_Libera4");
        modelloRapportino.descLibera[4] = jObject.getStringWithCheck("Descr_Libera5");
        modelloRapportino.descLibera[5] = jObject.getStringWithCheck("Descr_Libera6");
        modelloRapportino.descLibera[6] = jObject.getStringWithCheck("Descr_Libera7");
        modelloRapportino.descLibera[7] = jObject.getStringWithCheck("Descr_Libera8");
        modelloRapportino.descLibera[8] = jObject.getStringWithCheck("Descr_Libera9");
        modelloRapportino.descLibera[9] = jObject.getStringWithCheck("Descr_Libera10");

        return modelloRapportino;
    }

    /**
     * A code and description pair; entries missing either are returned as null and left out of the
     * intervention type list.
     */
    private TipoIntervento parseTipologiaIntervento(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione" }))
            return null;

        TipoIntervento tipoIntervento = new TipoIntervento();

        tipoIntervento.codice = jObject.getString("Codice");
        tipoIntervento.descrizione = jObject.getString("Descrizione");

        return tipoIntervento;
    }

    /**
     * Same shape as the intervention types; a null return keeps the entry out of the technician
     * hours list.
     */
    private OrarioTecnico parseOrarioTecnico(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione" }))
            return null;

        OrarioTecnico oraTecnico = new OrarioTecnico();

        oraTecnico.codice = jObject.getString("Codice");
        oraTecnico.descrizione = jObject.getString("Descrizione");

        return oraTecnico;
    }

    /**
     * Same shape again; a null return keeps the entry out of the call fee list.
     */
    private DirittoChiamata parseDirittoChiamata(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione" }))
            return null;

        DirittoChiamata diritto = new DirittoChiamata();

        diritto.codice = jObject.getString("Codice");
        diritto.descrizione = jObject.getString("Descrizione");

        return diritto;
    }

    /**
     * Id and CodiceAzienda are required. Dates use the yyyy-MM-dd'T'HH:mm:ss form and become null
     * when absent or unparsable. Each module flag is on when its integer is greater than zero, and
     * FlagIpsAttendantCloud sets the cloud mode that the IPS check derives from an empty URL
     * instead.
     */
    private Azienda parseAzienda(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Id", "CodiceAzienda" }))
            return null;

        Azienda azienda = new Azienda();

        // Id is cast from the raw value and must be a JSON number; otherwise the exception ends
        // the license lookup as ERROR_PARSING.
        azienda.idAzienda = (Number)jObject.get("Id");
        azienda.codiceAzienda = jObject.getString("CodiceAzienda");
        azienda.ragioneSociale = jObject.getString("RagioneSociale");

        final String dataScadenzaString = jObject.getStringWithCheck("DataScadenza");
        final String dataAttivazioneString = jObject.getStringWithCheck("DataAttivazione");

        azienda.dataScadenza = serverStringDateToDate(dataScadenzaString);
        azienda.dataAttivazione = serverStringDateToDate(dataAttivazioneString);
        azienda.webServiceURL = jObject.getString("WebServiceURL");
        azienda.isLicenzaValida = jObject.getBooleanWithCheck("LicenzaValida");
        azienda.isModuloPresenzeEnabled = jObject.getIntWithCheck("AppModuloPresenze") > 0;
        azienda.isModuloRapportiniEnabled = jObject.getIntWithCheck("AppModuloRapportini") > 0;
        azienda.isModuloCrmEnabled = jObject.getIntWithCheck("AppModuloCrm") > 0;
        azienda.isModuloBarcodeEnabled = jObject.getIntWithCheck("AppModuloBarcode") > 0;
        azienda.partitaIva = jObject.getString("PartitaIva");
        azienda.isIpsAttendantCloud = jObject.getIntWithCheck("FlagIpsAttendantCloud") > 0;

        return azienda;
    }

    /**
     * Only ID is required, and every other field is read with the WithCheck accessors. Rows from
     * the JSON service are marked as non-cloud with an empty direction label, which sets them
     * apart from rows built by the cloud history parser.
     */
    private RigaPresenza parseRigaPresenza(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "ID" }))
            return null;

        RigaPresenza presenza = new RigaPresenza();

        presenza.presenzaId = (Number)jObject.get("ID");

        final String dataInizioString = jObject.getStringWithCheck("DataInizio");
        final String dataFineString = jObject.getStringWithCheck("DataFine");

        presenza.dataInizio = serverStringDateToDate(dataInizioString);
        presenza.dataFine = serverStringDateToDate(dataFineString);
        presenza.codiceTecnico = jObject.getStringWithCheck("Codice");
        presenza.notaTecnico = jObject.getStringWithCheck("Descrizione");
        presenza.tipoTimbrata = jObject.getIntWithCheck("Timbrata_Tipo");
        presenza.origineTimbrata = jObject.getIntWithCheck("Timbrata_Origine");
        presenza.terminale = jObject.getStringWithCheck("Timbrata_Terminale");
        presenza.giustificativo = jObject.getStringWithCheck("Timbrata_Giustificativo");
        presenza.badge = jObject.getStringWithCheck("Timbrata_Badge");
        presenza.tempoTotale = jObject.getDoubleWithCheck("Timbrata_TempoTotale");
        presenza.latitudineIn = jObject.getDoubleWithCheck("Timbrata_Latitudine_In");
        presenza.longitudineIn = jObject.getDoubleWithCheck("Timbrata_Longitudine_In");
        presenza.latitudineOut = jObject.getDoubleWithCheck("Timbrata_Latitudine_Out");
        presenza.longitudineOut = jObject.getDoubleWithCheck("Timbrata_Longitudine_Out");
        presenza.messaggio = jObject.getStringWithCheck("Messaggio");
        presenza.unitaLavorativa = jObject.getStringWithCheck("UnitaLavorativa");
        presenza.descrizioneUnitaLavorativa = jObject.getStringWithCheck("DescrizioneUnitaLavorativa");
        // Flag_TimbrataInizio arrives as an integer and becomes true when greater than zero, for
        // example 1 gives true and 0 gives false.
        presenza.flagTimbrataAperta = jObject.getIntWithCheck("Flag_TimbrataInizio") > 0;
        presenza.tipoAttivita = jObject.getStringWithCheck("TipoAttivita");
        presenza.descrizioneAttivita = jObject.getStringWithCheck("DescrizioneAttivita");

        presenza.isTimbrataIpsAttendantCloud = false;
        presenza.versoTimbrataIpsAttendantCloud = "";

        return presenza;
    }

    /**
     * Code and description are required. Address fields are optional strings, and the coordinates
     * and distance are optional Numbers.
     */
    private UnitaLavorativa parseUnitaLavorativa(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione" }))
            return null;

        UnitaLavorativa unitaLavorativa = new UnitaLavorativa();

        unitaLavorativa.codice               = jObject.getString("Codice");
        unitaLavorativa.descrizione          = jObject.getString("Descrizione");
        unitaLavorativa.indirizzo            = jObject.getStringWithCheck("Indirizzo");
        // The key contains an accented letter, written as a Unicode escape; it must match the
        // server's key character for character.
        unitaLavorativa.citta                = jObject.getStringWithCheck("Citt\u00e0");
        unitaLavorativa.provincia            = jObject.getStringWithCheck("Provincia");
        unitaLavorativa.nazione              = jObject.getStringWithCheck("Nazione");
        unitaLavorativa.cap                  = jObject.getStringWithCheck("CAP");
        unitaLavorativa.latitudine           = jObject.getNumberWithCheck("Latitude");
        unitaLavorativa.longitudine          = jObject.getNumberWithCheck("Longitude");
        unitaLavorativa.distanzaKm           = jObject.getNumberWithCheck("DistanzaKM");

        return unitaLavorativa;
    }

    /**
     * A code and description pair for an activity type; entries missing either come back null and
     * are dropped by the caller.
     */
    private AttivitaExtra parseAttivitaExtra(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione" }))
            return null;

        AttivitaExtra attivitaExtra = new AttivitaExtra();

        attivitaExtra.codice = jObject.getString("Codice");
        attivitaExtra.descrizione = jObject.getString("Descrizione");

        return attivitaExtra;
    }

    /**
     * Five keys are required and the rest are optional. The four time fields go through
     * serverStringHourToDate and become null when absent or malformed. contatto stays unset when
     * the reply has none, but righe is always a list, empty when RapportinoRighe is missing.
     */
    private Rapportino parseRapportino(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "TipoDocumento", "NumDocumento", "Parte", "DataDocumento", "CodiceCliente" }))
            return null;

        Rapportino rapportino = new Rapportino();

        // TipoDocumento is read as an int, while NumDocumento and CodiceCliente are cast from
        // their raw values and must be JSON numbers.
        rapportino.tipoDocumento        = jObject.getInt("TipoDocumento");
        rapportino.numDocumento         = (Number)jObject.get("NumDocumento");
        rapportino.parte                = jObject.getString("Parte");
        rapportino.dataDocumento        = serverStringDateToDate(jObject.getString("DataDocumento"));
        rapportino.tipoCF               = jObject.getIntWithCheck("TipoCF");
        rapportino.codiceCliente        = (Number)jObject.get("CodiceCliente");
        rapportino.ragioneSociale1      = jObject.getStringWithCheck("RagSoc1");
        rapportino.ragioneSociale2      = jObject.getStringWithCheck("RagSoc2");
        rapportino.cap                  = jObject.getStringWithCheck("CAP");
        rapportino.indirizzo1           = jObject.getStringWithCheck("Indirizzo1");
        rapportino.indirizzo2           = jObject.getStringWithCheck("Indirizzo2");
        rapportino.indirizzo3           = jObject.getStringWithCheck("Indirizzo3");
        rapportino.paese1               = jObject.getStringWithCheck("Paese1");
        rapportino.paese2               = jObject.getStringWithCheck("Paese2");
        rapportino.provincia            = jObject.getStringWithCheck("Provincia1");
        rapportino.nazione              = jObject.getStringWithCheck("Nazione");
        rapportino.piva                 = jObject.getStringWithCheck("PIVA");
        rapportino.codiceFiscale        = jObject.getStringWithCheck("CFISC");
        rapportino.nomeUtente           = jObject.getStringWithCheck("NomeUtente");
        rapportino.tecnico              = jObject.getStringWithCheck("Tecnico");
        rapportino.tipoIntervento       = jObject.getStringWithCheck("TipoIntervento");
        rapportino.dirittoChiamata      = jObject.getStringWithCheck("DirittoChiamata");
        rapportino.codiceIndirizzo      = jObject.getIntWithCheck("CodiceIndirizzo");
        rapportino.libero1              = jObject.getStringWithCheck("Libero1");
        rapportino.libero2              = jObject.getStringWithCheck("Libero2");
        rapportino.libero3              = jObject.getStringWithCheck("Libero3");
        rapportino.libero4              = jObject.getStringWithCheck("Libero4");
        rapportino.libero5              = jObject.getStringWithCheck("Libero5");
        rapportino.libero6              = jObject.getStringWithCheck("Libero6");
        rapportino.libero7              = jObject.getStringWithCheck("Libero7");
        rapportino.libero8              = jObject.getStringWithCheck("Libero8");
        rapportino.libero9              = jObject.getStringWithCheck("Libero9");
        rapportino.libero10             = jObject.getStringWithCheck("Libero10");
        rapportino.annotazioni          = jObject.getStringWithCheck("Annotazioni");
        rapportino.daOra1               = serverStringHourToDate(jObject.getString("OraInizio1"));
        rapportino.aOra1                = serverStringHourToDate(jObject.getString("OraFine1"));
        rapportino.daOra2               = serverStringHourToDate(jObject.getString("OraInizio2"));
        rapportino.aOra2                = serverStringHourToDate(jObject.getString("OraFine2"));
        rapportino.orarioTecnico        = jObject.getStringWithCheck("Tecnico_OreViaggio");

        // The nested contact is parsed only when present. A contact lacking CodiceCliente makes
        // parseContatto return null, so contatto is null rather than unset in that case.
        JSONObject contatto = jObject.getJSONObjectWithCheck("Contatto");
        if (contatto != null)
            rapportino.contatto = parseContatto(contatto);
        rapportino.righe = new ArrayList<>();

        JSONArray righe = jObject.getJSONArrayWithCheck("RapportinoRighe");
        if (righe != null) {
            for (int i = 0; i < righe.length(); i++) {
                RigaRapportino riga = parseRigaRapportino(righe.getJSONObject(i));
                if (riga != null)
                    rapportino.righe.add(riga);
            }
        }

        return rapportino;
    }

    /**
     * Only CodiceCliente is required. Flag_Predefinito greater than zero sets isPredefinito, and
     * TipoDocumento is read as an int.
     */
    private Contatto parseContatto(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "CodiceCliente" }))
            return null;

        Contatto contatto = new Contatto();

        contatto.codiceCliente          = (Number)jObject.get("CodiceCliente");
        contatto.ca                     = jObject.getStringWithCheck("CAttenzione");
        contatto.qualifica              = jObject.getStringWithCheck("Qualifica");
        contatto.telefono               = jObject.getStringWithCheck("Telefono");
        contatto.telefono2              = jObject.getStringWithCheck("Telefono2");
        contatto.telefono3              = jObject.getStringWithCheck("Telefono3");
        contatto.email                  = jObject.getStringWithCheck("Email");
        contatto.web                    = jObject.getStringWithCheck("Web");
        contatto.annotazioni            = jObject.getStringWithCheck("Annotazioni");
        contatto.isPredefinito          = jObject.getInt("Flag_Predefinito") > 0;
        contatto.tipoDocumento          = jObject.getInt("TipoDocumento");

        return contatto;
    }

    /**
     * The document keys, customer and technician are required, while quantity and row count are
     * optional Numbers. Flag_FuoriMagazzino greater than zero marks the row as out of stock.
     */
    private RigaRapportino parseRigaRapportino(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "TipoDocumento", "NumDocumento", "Parte", "CodiceCliente", "Tecnico" }))
            return null;

        RigaRapportino rigaRapportino = new RigaRapportino();

        rigaRapportino.tipoDocumento    = jObject.getInt("TipoDocumento");
        rigaRapportino.numDocumento     = (Number)jObject.get("NumDocumento");
        rigaRapportino.parte            = jObject.getString("Parte");
        rigaRapportino.codiceCliente    = (Number)jObject.get("CodiceCliente");
        rigaRapportino.tecnico          = jObject.getString("Tecnico");
        rigaRapportino.numRighe         = jObject.getNumberWithCheck("NumRighe");
        rigaRapportino.tipoRiga         = jObject.getStringWithCheck("TipoRiga");
        rigaRapportino.articolo         = jObject.getStringWithCheck("Articolo");
        rigaRapportino.variante         = jObject.getStringWithCheck("Variante");
        rigaRapportino.descrizione      = jObject.getStringWithCheck("Descrizione");
        rigaRapportino.unitaMisura      = jObject.getStringWithCheck("UnitaMis");
        rigaRapportino.quantita         = jObject.getNumberWithCheck("Quantita");
        rigaRapportino.isFuoriMagazzino = jObject.getIntWithCheck("Flag_FuoriMagazzino") > 0;
        rigaRapportino.note             = jObject.getStringWithCheck("Note");

        return rigaRapportino;
    }

    /**
     * All five keys are required, so a document listed without its base64 content or its URL is
     * dropped.
     */
    private DocumentoPdf parseDocumentoPdf(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "TipoDocumento", "NumDocumento", "Parte", "PDFBase64", "PDFUrl" }))
            return null;

        DocumentoPdf documentoPdf = new DocumentoPdf();

        documentoPdf.tipoDocumento      = jObject.getInt("TipoDocumento");
        documentoPdf.numDocumento       = (Number)jObject.get("NumDocumento");
        documentoPdf.parte              = jObject.getString("Parte");
        documentoPdf.pdfBase64          = jObject.getString("PDFBase64");
        documentoPdf.pdfUrl             = jObject.getString("PDFUrl");

        return documentoPdf;
    }

    /**
     * CodiceCliente and RagSoc are required. The nested Contatto is parsed when present, as in
     * parseRapportino.
     */
    private Cliente parseCliente(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "CodiceCliente", "RagSoc" }))
            return null;

        Cliente cliente = new Cliente();

        cliente.codiceCliente           = (Number)jObject.get("CodiceCliente");
        cliente.ragioneSociale          = jObject.getString("RagSoc");
        cliente.isProvvisorio           = jObject.getIntWithCheck("ClienteProvvisorio") > 0;
        cliente.isBloccato              = jObject.getIntWithCheck("Flag_Bloccato") > 0;
        cliente.indirizzo               = jObject.getStringWithCheck("Indirizzo");
        cliente.cap                     = jObject.getStringWithCheck("Cap");
        cliente.paese                   = jObject.getStringWithCheck("Paese");
        cliente.provincia               = jObject.getStringWithCheck("Provincia1");
        cliente.nazione                 = jObject.getStringWithCheck("Nazione");
        cliente.agente                  = jObject.getStringWithCheck("Agente");
        cliente.banca                   = jObject.getStringWithCheck("Banca");
        cliente.pagamento               = jObject.getStringWithCheck("Pagamento");
        cliente.zona                    = jObject.getStringWithCheck("Zona");
        cliente.piva                    = jObject.getStringWithCheck("PIVA");
        cliente.codiceFiscale           = jObject.getStringWithCheck("CFISC");
        cliente.listino                 = jObject.getStringWithCheck("Listino");
        cliente.categoria               = jObject.getStringWithCheck("Categoria");
        cliente.annotazioni             = jObject.getStringWithCheck("Annotazioni");
        // Pagamento_GGFisso is not among the required keys but is read with a plain get and cast,
        // so a non-number value there throws and fails the whole customer list.
        cliente.pagamentoGiorni         = (Number)jObject.get("Pagamento_GGFisso");
        cliente.cin                     = jObject.getStringWithCheck("CIN");
        cliente.swift                   = jObject.getStringWithCheck("SWIFT");
        cliente.iban                    = jObject.getStringWithCheck("IBAN");
        cliente.settore                 = jObject.getStringWithCheck("Settore");

        JSONObject contatto = jObject.getJSONObjectWithCheck("Contatto");
        if (contatto != null)
            cliente.contatto = parseContatto(contatto);

        return cliente;
    }

    /**
     * Code, description, unit of measure and VariantiArticolo are required. Variants failing their
     * own three-key check are dropped, so an accepted article can have an empty variant list.
     */
    private Articolo parseArticolo(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Descrizione", "UnitaMisura", "VariantiArticolo" }))
            return null;

        Articolo articolo = new Articolo();

        articolo.codice                 = jObject.getString("Codice");
        articolo.descrizione            = jObject.getString("Descrizione");
        articolo.unitaMisura            = jObject.getString("UnitaMisura");
        articolo.valuta                 = jObject.getStringWithCheck("Valuta");
        articolo.famiglia               = jObject.getStringWithCheck("Famiglia");
        articolo.isFuoriProduzione      = jObject.getIntWithCheck("Flag_FuoriProduzione") > 0;
        articolo.isFuoriMagazzino       = jObject.getIntWithCheck("Flag_FuoriMagazzino") > 0;
        articolo.isMateriaPrima         = jObject.getIntWithCheck("Flag_MateriaPrima") > 0;
        articolo.tags                   = jObject.getStringWithCheck("Tags");
        articolo.codiceIva              = jObject.getStringWithCheck("CodiceIVA");

        articolo.varianti = new ArrayList<>();

        JSONArray varianti = jObject.getJSONArrayWithCheck("VariantiArticolo");
        for (int i = 0; i < varianti.length(); i++) {
            VarianteArticolo variante = parseVarianteArticolo(varianti.getJSONObject(i));
            if (variante != null)
                articolo.varianti.add(variante);
        }

        return articolo;
    }

    /**
     * Codice, Variante and Descrizione are required; Annullato greater than zero marks the variant
     * as cancelled, and the barcode is optional.
     */
    private VarianteArticolo parseVarianteArticolo(JSONObject jsonObject) throws Exception {
        AltoJSONObject jObject = new AltoJSONObject(jsonObject);

        if (!jObject.areValid(new String[] { "Codice", "Variante", "Descrizione" }))
            return null;

        VarianteArticolo varianteArticolo = new VarianteArticolo();

        varianteArticolo.codice         = jObject.getString("Codice");
        varianteArticolo.variante       = jObject.getString("Variante");
        varianteArticolo.descrizione    = jObject.getString("Descrizione");
        varianteArticolo.famiglia       = jObject.getStringWithCheck("Famiglia");
        varianteArticolo.isAnnullato    = jObject.getIntWithCheck("Annullato") > 0;
        varianteArticolo.imballo        = jObject.getStringWithCheck("Imballo");
        varianteArticolo.etichetta      = jObject.getStringWithCheck("Etichetta");
        varianteArticolo.barcode        = jObject.getStringWithCheck("Barcode");

        return varianteArticolo;
    }

    // *********************************************************************************************
    // MARK: - Utilities
    // *********************************************************************************************
    public static AlertDialog manageWebServiceFail(final Context context, final AltoReturnCode result, String warningText, final DialogInterface.OnDismissListener onDismissListener, final Boolean showError) {
        // Never uses a toast: it passes false for useToast, and the final flag decides whether a
        // server-supplied message may replace warningText.
        return manageWebServiceFail(context, result, warningText, onDismissListener, false, showError);
    }

    public static AlertDialog manageWebServiceFail(final Context context, final AltoReturnCode result, String warningText, final DialogInterface.OnDismissListener onDismissListener, final Boolean useToast, final Boolean showMessageFromServerError) {
        // Adds no dialog to reuse, so the call ends in either a new warning dialog or a toast.
        return manageWebServiceFail(context, result, warningText, onDismissListener, useToast, showMessageFromServerError, null);
    }

    public static AlertDialog manageWebServiceFail(final Context context, final AltoReturnCode result, String warningText, final DialogInterface.OnDismissListener onDismissListener, final boolean useToast, final Boolean showMessageFromServerError, AlertDialog alertDialog) {
        // Chooses the text first and then the way to show it. HTTP errors change the text only for
        // the statuses listed below, and other HTTP statuses keep the caller's text. For every
        // other code, when a ServerResponse is attached and showMessageFromServerError is true,
        // its full error message replaces the text, with warningText as the fallback.
        switch (result.returnCode) {
            case WEB_SERVICE_MANAGER_ERROR_HTTP:
                switch (result.httpReturnCode) {
                    // 0 e 404 vengono trattati come assenza di connessione
                    case 0:
                    case 404:
                        warningText = context.getString(R.string.error_no_internet);
                        break;
                }
                break;
            default:
                if ((result.serverResponse != null) && showMessageFromServerError)
                    warningText = result.serverResponse.getFullErrorMessageWithDefault(warningText);
        }

        // A supplied dialog takes precedence over both the toast and a new dialog, and
        // onDismissListener is not attached to it. Only the new-dialog path returns a dialog; the
        // other two paths return null.
        if (alertDialog != null) {
            alertDialog.setMessage(warningText);
            alertDialog.show();
        } else {
            if (useToast)
                AltoUtil.showToast(context, warningText, R.color.ipsColorRed);
            else
                return AltoUtil.showWarning(context, warningText, onDismissListener);
        }
        return null;
    }

    /**
     * Parses HH:mm into a Date. Only the time fields are set, so 08:30 becomes 08:30 on the epoch
     * day in the device's default time zone. Null input and unparsable text both give null.
     */
    public static Date serverStringHourToDate(final String serverDateString) {
        Date date = null;

        if (serverDateString == null)
            return date;

        // A formatter is made per call; SimpleDateFormat instances hold mutable state, so none is
        // shared between calls.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");

        try {
            date = dateFormatter.parse(serverDateString);
        } catch (Exception exc) {
            return null;
        }
        return date;
    }

    /**
     * Parses the server's yyyy-MM-dd'T'HH:mm:ss form in the device's default time zone.
     * DateFormat.parse may stop before the end of the text, so trailing characters after the
     * seconds are ignored, while text that is too short gives null.
     */
    public static Date serverStringDateToDate(final String serverDateString) {
        Date date = null;

        if (serverDateString == null)
            return date;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            date = dateFormatter.parse(serverDateString);
        } catch (Exception exc) {
            return null;
        }
        return date;
    }

    /**
     * Formats a Date for the server as yyyy-MM-dd'T'HH:mm:ss in the default time zone, with no
     * zone suffix; a null date gives null, which saveRapportino's put then leaves out.
     */
    public static String dateToServerString(final Date date) {
        String dateString = null;

        if (date == null)
            return dateString;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        dateString = dateFormatter.format(date);

        return dateString;
    }

    /**
     * Formats only hours and minutes, so the day part of the Date is dropped; a null hour gives
     * null.
     */
    public static String hourToServerString(final Date hour) {
        String hourString = null;

        if (hour == null)
            return hourString;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");

        hourString = dateFormatter.format(hour);

        return hourString;
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateBase
    // *********************************************************************************************
    public interface WebServiceManagerDelegateBase {
        /**
         * Every listener must implement this, since the manager's didProgress casts each
         * registered object to this type before forwarding the action's float progress.
         */
        void didProgress(WebServiceAction webServiceAction, float progress);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateAccess
    // *********************************************************************************************
    public interface WebServiceManagerDelegateAccess extends WebServiceManagerDelegateBase {
        /**
         * These callbacks are found by name and by the runtime class of the result. The list
         * parameters must therefore stay ArrayList, and the single-object ones must match Azienda
         * and User exactly. Each failure variant receives the whole AltoReturnCode.
         */
        void didGetAziendaLicenza(WebServiceAction webServiceAction, ArrayList<Azienda> aziendaArray);
        void didFailGetAziendaLicenza(WebServiceAction webServiceAction, AltoReturnCode result);

        /**
         * Each IPS license call (activation, deactivation and check) delivers one Azienda rather
         * than a list.
         */
        void didGetAttivaIpsAziendaLicenza(WebServiceAction webServiceAction, Azienda azienda);
        void didFailGetAttivaIpsAziendaLicenza(WebServiceAction webServiceAction, AltoReturnCode result);

        void didGetDisattivaIpsAziendaLicenza(WebServiceAction webServiceAction, Azienda azienda);
        void didFailGetDisattivaIpsAziendaLicenza(WebServiceAction webServiceAction, AltoReturnCode result);

        void didGetCheckIpsAziendaLicenza(WebServiceAction webServiceAction, Azienda azienda);
        void didFailGetCheckIpsAziendaLicenza(WebServiceAction webServiceAction, AltoReturnCode result);

        void didLogin(WebServiceAction webServiceAction, User user);
        void didFailLogin(WebServiceAction webServiceAction, AltoReturnCode result);

        void didGetLoginIpsAttendantCloud(WebServiceAction webServiceAction, User user);
        void didFailGetLoginIpsAttendantCloud(WebServiceAction webServiceAction, AltoReturnCode result);

        /**
         * Logout carries no payload, so on success only this one-argument form is looked up.
         */
        void didLogout(WebServiceAction webServiceAction);
        void didFailLogout(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateTimbrate
    // *********************************************************************************************
    public interface WebServiceManagerDelegateTimbrate extends WebServiceManagerDelegateBase {
        /**
         * Both overloads are needed. The manager calls this one when a row came back and the one
         * below when PresenzeRighe was empty, because the lookup depends on whether the result is
         * null.
         */
        void didAttivaTimbrate(WebServiceAction webServiceAction, RigaPresenza rigaPresenza);
        void didAttivaTimbrate(WebServiceAction webServiceAction);
        void didFailAttivaTimbrate(WebServiceAction webServiceAction, AltoReturnCode result);

        /**
         * Both clock-in paths report success without data, through one-argument methods.
         */
        void didRegistraTimbrata(WebServiceAction webServiceAction);
        void didFailRegistraTimbrata(WebServiceAction webServiceAction, AltoReturnCode result);

        void didRegistraTimbrataIpsAttendantCloud(WebServiceAction webServiceAction);
        void didFailRegistraTimbrataIpsAttendantCloud(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateGetUnitaLavorative
    // *********************************************************************************************
    public interface WebServiceManagerDelegateGetUnitaLavorative extends WebServiceManagerDelegateBase {
        /**
         * Receives the work units of the current user, already filtered of entries without code or
         * description.
         */
        void didGetUnitaLavorative(WebServiceAction webServiceAction, ArrayList<UnitaLavorativa> unitaLavorativaArray);
        void didFailGetUnitaLavorative(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateGetAttivitaExtra
    // *********************************************************************************************
    public interface WebServiceManagerDelegateGetAttivitaExtra extends WebServiceManagerDelegateBase {
        /**
         * Receives the activity types returned by /GetTipiAttivita.
         */
        void didGetAttivitaExtra(WebServiceAction webServiceAction, ArrayList<AttivitaExtra> attivitaExtraArray);
        void didFailGetAttivitaExtra(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateStorico
    // *********************************************************************************************
    public interface WebServiceManagerDelegateStorico extends WebServiceManagerDelegateBase {
        /**
         * JSON history and cloud history arrive through separate callbacks, though both deliver
         * RigaPresenza lists; only cloud rows have isTimbrataIpsAttendantCloud set and an E: or U:
         * direction.
         */
        void didGetStoricoAttivita(WebServiceAction webServiceAction, ArrayList<RigaPresenza> rigaPresenzaArray);
        void didFailGetStoricoAttivita(WebServiceAction webServiceAction, AltoReturnCode result);

        void didGetStoricoAttivitaIpsAttendantCloud(WebServiceAction webServiceAction, ArrayList<RigaPresenza> rigaPresenzaArray);
        void didFailGetStoricoAttivitaIpsAttendantCloud(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateRapportini
    // *********************************************************************************************
    public interface WebServiceManagerDelegateRapportini extends WebServiceManagerDelegateBase {
        /**
         * Receives the reports still to be completed, each with its contact and rows already
         * parsed.
         */
        void didGetRapportini(WebServiceAction webServiceAction, ArrayList<Rapportino> rapportinoArray);
        void didFailGetRapportini(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateClienti
    // *********************************************************************************************
    public interface WebServiceManagerDelegateClienti extends WebServiceManagerDelegateBase {
        /**
         * Receives the customers matching the tags and list index sent as headers.
         */
        void didGetClienti(WebServiceAction webServiceAction, ArrayList<Cliente> clienteArray);
        void didFailGetClienti(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateDocumentoPdf
    // *********************************************************************************************
    public interface WebServiceManagerDelegateDocumentoPdf extends WebServiceManagerDelegateBase {
        /**
         * Fetching and uploading both report an ArrayList of DocumentoPdf, parsed the same way.
         */
        void didGetDocumentiPdf(WebServiceAction webServiceAction, ArrayList<DocumentoPdf> documentoPdfArray);
        void didFailGetDocumentiPdf(WebServiceAction webServiceAction, AltoReturnCode result);

        void didUploadDocumentoPdf(WebServiceAction webServiceAction, ArrayList<DocumentoPdf> documentoPdfArray);
        void didFailUploadDocumentoPdf(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateRapportino
    // *********************************************************************************************
    public interface WebServiceManagerDelegateRapportino extends WebServiceManagerDelegateBase {
        /**
         * Receives a single Rapportino, the saved report as the server returned it.
         */
        void didSaveRapportino(WebServiceAction webServiceAction, Rapportino rapportino);
        void didFailSaveRapportino(WebServiceAction webServiceAction, AltoReturnCode result);
    }

    // *********************************************************************************************
    // MARK: - WebServiceManagerDelegateArticolo
    // *********************************************************************************************
    public interface WebServiceManagerDelegateArticolo extends WebServiceManagerDelegateBase {
        /**
         * Receives the matching articles, each carrying its accepted variants.
         */
        void didGetArticoli(WebServiceAction webServiceAction, ArrayList<Articolo> articoloArray);
        void didFailGetArticoli(WebServiceAction webServiceAction, AltoReturnCode result);
    }
}
