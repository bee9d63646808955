package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privezo.alto.AltoReturnCode;

import java.io.File;
import java.util.function.BooleanSupplier;

import eu.selbenex.ideapresenze.ideaazienda.Azienda;
import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;
import stubs.StubServer;

/**
 * Helpers for tests whose web calls run on AsyncTask threads and answer on the main looper, and
 * for starting behind the licence against the stand-in server.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static StubServer startServer() {
        return StubServer.start(0, new File("stubs/seed.json"));
    }

    /**
     * Records the login callbacks that WebServiceManager calls by name.
     */
    public static class LoginRecorder {
        public User user;
        public AltoReturnCode error;

        public void didLogin(WebServiceAction action, User user) {
            this.user = user;
        }

        public void didFailLogin(WebServiceAction action, AltoReturnCode error) {
            this.error = error;
        }

        public void didGetLoginIpsAttendantCloud(WebServiceAction action, User user) {
            this.user = user;
        }

        public void didFailGetLoginIpsAttendantCloud(WebServiceAction action, AltoReturnCode error) {
            this.error = error;
        }
    }

    /**
     * Starts behind the licence as a checked licence leaves it: the company with all modules on,
     * its web service (or, for a cloud company, the cloud) pointed at the stand-in, and the user
     * logged in through WebServiceManager.
     */
    public static User login(StubServer server, boolean cloud, String username, String password) {
        AppDelegate.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        Azienda azienda = new Azienda();
        azienda.codiceAzienda = "AZ01";
        azienda.partitaIva = "01234567890";
        azienda.isModuloPresenzeEnabled = true;
        azienda.isModuloRapportiniEnabled = true;
        azienda.isModuloCrmEnabled = true;
        azienda.isIpsAttendantCloud = cloud;
        webServiceManager.currentAzienda = azienda;
        webServiceManager.WEB_SERVICE_URL = cloud ? "" : server.companyUrl();
        webServiceManager.WEB_SERVICE_IPSATTENDANT_CLOUD = server.cloudUrl();

        LoginRecorder recorder = new LoginRecorder();
        webServiceManager.addDelegate(recorder);
        if (cloud)
            webServiceManager.loginIpsAttendantCloud(azienda.codiceAzienda, azienda.partitaIva, username, password);
        else
            webServiceManager.login(username, password);
        waitUntil(() -> recorder.user != null || recorder.error != null);
        webServiceManager.removeDelegate(recorder);
        assertNotNull(recorder.user);
        webServiceManager.currentUser = recorder.user;
        return recorder.user;
    }
}
