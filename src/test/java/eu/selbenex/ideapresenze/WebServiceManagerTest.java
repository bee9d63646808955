/*
 * Tests WebServiceManager login and single WebServiceAction runs against a StubServer that each
 * test instance starts and tearDown stops. Logins go through TestSupport.login, which sets up the
 * company, calls the login and waits on a LoginRecorder delegate. The other tests build a bare
 * action with action and execute it through run. run sets a flag from postExecuteTask and idles
 * the main looper until that flag flips, because the work runs on AsyncTask threads and answers on
 * the main looper.
 */
package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceAction.WebServiceActionType;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceManagerTest {

    private final StubServer server = TestSupport.startServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void companyLoginGivesUserWithAuxData() {
        User user = TestSupport.login(server, false, "mrossi", "rossi2024");

        assertEquals("T01", user.codice);
        assertEquals("B001", user.codiceBadge);
        // auxData comes back filled in: report model 5 and non-empty intervention types and
        // technician lists.
        assertEquals(5, user.auxData.modelloRapportino.codice.intValue());
        assertEquals(false, user.auxData.tipologieInterventi.isEmpty());
        assertEquals(false, user.auxData.tecniciUsers.isEmpty());
    }

    @Test
    public void wrongPasswordReachesDidFailLogin() {
        // A successful login first sets the company and web-service URL that the second login call
        // uses.
        TestSupport.login(server, false, "mrossi", "rossi2024");
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        TestSupport.LoginRecorder recorder = new TestSupport.LoginRecorder();
        webServiceManager.addDelegate(recorder);

        webServiceManager.login("mrossi", "wrong");
        TestSupport.waitUntil(() -> recorder.error != null || recorder.user != null);

        assertNull(recorder.user);
        // The failure reaches didFailLogin with the server's ResultCode 0.
        assertEquals(0, recorder.error.serverResponse.resultCode);
    }

    @Test
    public void cloudLoginGivesUser() {
        User user = TestSupport.login(server, true, "mrossi", "secret");

        assertEquals("Rossi", user.cognome);
        // For the cloud login, the user's idUtente is the password that was passed in.
        assertEquals("secret", user.idUtente);
    }

    @Test
    public void downloadSendsTheCustomizedConnection() throws Exception {
        User user = TestSupport.login(server, false, "mrossi", "rossi2024");
        WebServiceAction action = action(WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD, server.companyUrl() + "/GetClienti");
        // customizeConnectionTask runs once urlConn exists, so it can add the login token as the
        // Authorization header.
        action.customizeConnectionTask = () -> action.urlConn.setRequestProperty("Authorization", user.token);
        run(action);

        // A download's result object holds the raw reply bytes, decoded here as UTF-8 JSON.
        JSONObject reply = new JSONObject(new String((byte[]) action.result.object, "UTF-8"));
        assertEquals(1, reply.getJSONObject("Result").getInt("ResultCode"));
    }

    @Test
    public void formDataBodyEndsWithTheClosingBoundary() throws Exception {
        // The echo endpoint returns the request body, so responseString is exactly what was sent.
        WebServiceAction action = action(WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA, server.echoUrl());
        action.expectedResponseType = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT;
        action.outputString = "Rossi";
        run(action);

        // One part named data carries the output string. The closing delimiter is the boundary
        // with a trailing "--" and a CRLF.
        assertEquals("------BoUnDaRyPriveZo\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\nRossi\r\n"
                + "------BoUnDaRyPriveZo--\r\n", action.responseString);
    }

    private static WebServiceAction action(WebServiceActionType type, String url) throws MalformedURLException {
        WebServiceAction action = new WebServiceAction();
        action.actionType = type;
        action.url = new URL(url);
        return action;
    }

    private static void run(WebServiceAction action) {
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] done = {false};
        action.postExecuteTask = () -> done[0] = true;
        action.execute();
        TestSupport.waitUntil(() -> done[0]);
    }
}
