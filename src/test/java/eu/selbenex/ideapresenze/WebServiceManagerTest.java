package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.selbenex.ideapresenze.ideaazienda.User;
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
        assertEquals(5, user.auxData.modelloRapportino.codice.intValue());
        assertEquals(false, user.auxData.tipologieInterventi.isEmpty());
        assertEquals(false, user.auxData.tecniciUsers.isEmpty());
    }

    @Test
    public void wrongPasswordReachesDidFailLogin() {
        TestSupport.login(server, false, "mrossi", "rossi2024");
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        TestSupport.LoginRecorder recorder = new TestSupport.LoginRecorder();
        webServiceManager.addDelegate(recorder);

        webServiceManager.login("mrossi", "wrong");
        TestSupport.waitUntil(() -> recorder.error != null || recorder.user != null);

        assertNull(recorder.user);
        assertEquals(0, recorder.error.serverResponse.resultCode);
    }

    @Test
    public void cloudLoginGivesUser() {
        User user = TestSupport.login(server, true, "mrossi", "secret");

        assertEquals("Rossi", user.cognome);
        assertEquals("secret", user.idUtente);
    }
}
