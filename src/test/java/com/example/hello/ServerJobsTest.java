package com.example.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlantationServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    static final String LOGIN = "[{\"user\":\"ranger1\",\"password\":\"green123\"}]";
    static final String PLANTATION = "[{\"user\":\"ranger1\",\"password\":\"green123\",\"object\":{\"username\":\"ranger1\","
            + "\"district_id\":\"5\",\"mandal_id\":\"12\",\"village_id\":\"301\",\"latitude\":17.38,\"longitude\":78.48,"
            + "\"accuracy\":4.5,\"plantation_type\":\"BLOCK\",\"plantation_area\":2.5,\"plantation_count\":120,\"image\":\"aW1n\"}}]";

    private PlantationServer server;
    private App app;

    @Before
    public void start() throws Exception {
        server = new PlantationServer(0);
        App.useServer(server);
        app = new App();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginStoresTheAccountWithUserAndPassword() throws Exception {
        String answer = app.call("LOGIN", LOGIN);
        assertTrue(answer, answer.startsWith("OK "));
        JSONObject reply = new JSONObject(answer.substring(3));
        assertEquals("Ravi Kumar", reply.getString("name"));
        assertEquals("ranger1", reply.getString("user"));
        assertEquals("green123", reply.getString("password"));
        JSONObject stored = new JSONObject(VanamManamService.getDbHandler().getLoginData().getString("data"));
        assertEquals("Ravi Kumar", stored.getString("name"));
        assertEquals("green123", stored.getString("password"));
        // the server's reply is UTF-8
        answer = app.call("LOGIN", "[{\"user\":\"ranger2\",\"password\":\"teak456\"}]");
        assertEquals("లక్ష్మి దేవి", new JSONObject(answer.substring(3)).getString("name"));
    }

    @Test
    public void loginErrors() throws Exception {
        assertEquals("ERROR Invalid username or password",
                app.call("LOGIN", "[{\"user\":\"ranger1\",\"password\":\"wrong\"}]"));
        assertEquals("ERROR Failed to login, invalid details ", app.call("LOGIN", "[{\"user\":\"ranger1\"}]"));
        server.stop();
        assertEquals("ERROR Unable to contact server, please check internet connection", app.call("LOGIN", LOGIN));
    }

    @Test
    public void syncSendsAPlantationAMinuteAfterItIsSaved() throws Exception {
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        app.waitSeconds(59);
        assertEquals(0, server.plantationCount());
        app.waitSeconds(1);
        assertEquals(1, server.plantationCount());
        assertEquals(0, VanamManamService.getDbHandler().countTotalPlantations());
    }

    @Test
    public void syncDropsAPlantationTheServerRefuses() throws Exception {
        VanamManamService.getDbHandler().savePlantationDetails(
                new JSONObject("{\"user\":\"ranger1\",\"password\":\"green123\",\"object\":\"none\"}"));
        app.waitSeconds(60);
        assertEquals(0, server.plantationCount());
        assertEquals(0, VanamManamService.getDbHandler().countTotalPlantations());
    }

    @Test
    public void syncKeepsPlantationsWhileTheServerIsDown() throws Exception {
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        server.stop();
        app.waitSeconds(120);
        assertEquals(1, VanamManamService.getDbHandler().countTotalPlantations());
    }

    @Test
    public void sendPlantationDetailsOfId() throws Exception {
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        assertEquals("OK Sent Successfully", app.call("SEND_PLANTATION_DETAILS_OF_ID", "[1]"));
        assertEquals(1, server.plantationCount());
        assertEquals(0, VanamManamService.getDbHandler().countTotalPlantations());
        assertEquals("ERROR No plantation details found with id", app.call("SEND_PLANTATION_DETAILS_OF_ID", "[1]"));
    }
}
