package com.example.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlantationServer;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    private static final String PLANTATION = ServerJobsTest.PLANTATION;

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
    public void getLoginDetails() throws Exception {
        assertEquals("ERROR Login details not found", app.call("GET_LOGIN_DETAILS", "[]"));
        String login = app.call("LOGIN", ServerJobsTest.LOGIN);
        assertEquals(login, app.call("GET_LOGIN_DETAILS", "[]"));
    }

    @Test
    public void sendPlantationDataStoresItWithTheDeviceId() throws Exception {
        assertEquals("OK Saved details, will send to sender later", app.call("SEND_PLANTATION_DATA", PLANTATION));
        JSONObject stored = new JSONObject(VanamManamService.getDbHandler().getPlantationData(10).getJSONObject(0).getString("data"));
        assertEquals("ranger1", stored.getString("user"));
        assertEquals(120, stored.getJSONObject("object").getInt("plantation_count"));
        assertEquals(VanamManamService.getStoredDeviceId(), stored.getJSONObject("object").getString("imei"));
        assertEquals("3f2a7c91d04b5e68", VanamManamService.getStoredDeviceId());
    }

    @Test
    public void sendPlantationDataErrors() throws Exception {
        assertEquals("ERROR User details not found", app.call("SEND_PLANTATION_DATA", "[{\"password\":\"p\",\"object\":{}}]"));
        assertEquals("ERROR password details not found", app.call("SEND_PLANTATION_DATA", "[{\"user\":\"u\",\"object\":{}}]"));
        assertEquals("ERROR Plantation details not found", app.call("SEND_PLANTATION_DATA", "[{\"user\":\"u\",\"password\":\"p\"}]"));
        String invalid = PLANTATION.replace("\"mandal_id\":\"12\"", "\"mandal_id\":\"\"").replace("\"aW1n\"", "\"\"");
        assertEquals("ERROR Mandal cannot be empty", app.call("SEND_PLANTATION_DATA", invalid));
        assertEquals(0, VanamManamService.getDbHandler().countTotalPlantations());
    }

    @Test
    public void totalPlantations() throws Exception {
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        assertEquals("OK {\"count\":2}", app.call("TOTAL_PLANTATIONS", "[]"));
    }

    @Test
    public void getPlantationsPagesByLimitAndId() throws Exception {
        for (int i = 0; i < 3; i++) {
            app.call("SEND_PLANTATION_DATA", PLANTATION);
        }
        JSONArray first = new JSONArray(app.call("GET_PLANTATIONS", "[{\"limit\":2,\"id\":0}]").substring(3));
        assertEquals(2, first.length());
        assertEquals(1, first.getJSONObject(0).getInt("id"));
        JSONArray next = new JSONArray(app.call("GET_PLANTATIONS", "[{\"limit\":2,\"id\":2}]").substring(3));
        assertEquals(1, next.length());
        assertEquals(3, next.getJSONObject(0).getInt("id"));
        assertEquals("ERROR Details not found", app.call("GET_PLANTATIONS", "[{\"id\":0}]"));
        assertEquals("ERROR Details not found", app.call("GET_PLANTATIONS", "[{\"limit\":2}]"));
    }

    @Test
    public void logoutOnlyWithNothingPending() throws Exception {
        app.call("LOGIN", ServerJobsTest.LOGIN);
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        assertEquals("ERROR Some records need to be synced with server, please wait.", app.call("LOGOUT", "[]"));
        app.call("DELETE_ALL_PLANTATION_DETAILS", "[0]");
        assertEquals("OK No pending records, user can logout", app.call("LOGOUT", "[]"));
        assertNull(VanamManamService.getDbHandler().getLoginData());
    }

    @Test
    public void deletePlantationDetailsOfId() throws Exception {
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        assertEquals("OK Deleted plantation details", app.call("DELETE_PLANTATION_DETAILS_OF_ID", "[1]"));
        JSONArray left = VanamManamService.getDbHandler().getPlantationData(10);
        assertEquals(1, left.length());
        assertEquals(2, left.getJSONObject(0).getInt("id"));
    }

    @Test
    public void deleteAllPlantationDetails() throws Exception {
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        app.call("SEND_PLANTATION_DATA", PLANTATION);
        assertEquals("OK Deleted all plantation details", app.call("DELETE_ALL_PLANTATION_DETAILS", "[0]"));
        assertEquals(0, VanamManamService.getDbHandler().countTotalPlantations());
    }

    @Test
    public void unknownAction() throws Exception {
        assertEquals("ERROR Unknown option", app.call("SYNC_NOW", "[]"));
    }
}
