package com.privezo.alto;

import eu.selbenex.ideapresenze.webservice.ServerResponse;

/**
 * The result of one web service step: a code and, depending on it, the object that was read, the
 * HTTP status, the server's response or a message.
 */
public class AltoReturnCode {

    public enum Codes {
        WEB_SERVICE_MANAGER_OK,
        WEB_SERVICE_MANAGER_ERROR_HTTP,
        WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER,
        WEB_SERVICE_MANAGER_ERROR_PARSING,
        WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE
    }

    public Codes returnCode;
    public Object object;
    public String message;
    public int httpReturnCode;
    public ServerResponse serverResponse;

    public AltoReturnCode(Codes returnCode) {
        this.returnCode = returnCode;
    }

    public AltoReturnCode(Codes returnCode, int httpReturnCode) {
        this.returnCode = returnCode;
        this.httpReturnCode = httpReturnCode;
    }

    public AltoReturnCode(Codes returnCode, String message) {
        this.returnCode = returnCode;
        this.message = message;
        this.object = message;
    }

    public AltoReturnCode(Codes returnCode, ServerResponse serverResponse) {
        this.returnCode = returnCode;
        this.serverResponse = serverResponse;
    }

    public AltoReturnCode(Codes returnCode, Object object) {
        this.returnCode = returnCode;
        this.object = object;
    }
}
