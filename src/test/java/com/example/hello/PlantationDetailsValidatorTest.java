package com.example.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.validators.PlantationDetailsValidator;

import org.json.JSONObject;
import org.junit.Test;

public class PlantationDetailsValidatorTest {

    private static JSONObject valid() throws Exception {
        return new JSONObject(ServerJobsTest.PLANTATION.substring(1, ServerJobsTest.PLANTATION.length() - 1)).getJSONObject("object");
    }

    private static JSONObject errors(JSONObject data) throws Exception {
        return new PlantationDetailsValidator().validate(data);
    }

    @Test
    public void blockAndAvenueNeedAnAreaAboveZero() throws Exception {
        assertEquals(0, errors(valid()).length());
        for (String type : new String[] {"BLOCK", "AVENUE"}) {
            JSONObject data = valid().put("plantation_type", type).put("plantation_area", 0);
            assertEquals("{\"plantation_area\":\"Plantation Area is empty or invalid\"}", errors(data).toString());
            data.remove("plantation_area");
            assertTrue(errors(data).has("plantation_area"));
        }
        JSONObject individual = valid().put("plantation_type", "INDIVIDUAL");
        individual.remove("plantation_area");
        assertEquals(0, errors(individual).length());
    }

    @Test
    public void typeMissingOrUnknown() throws Exception {
        JSONObject data = valid().put("plantation_type", "FOREST");
        assertEquals("{\"plantation_type\":\"Plantation type is empty or invalid\"}", errors(data).toString());
        data.remove("plantation_type");
        assertEquals("{\"plantation_type\":\"Plantation type is empty or invalid\"}", errors(data).toString());
    }

    @Test
    public void positionMissingOrNegative() throws Exception {
        String[][] fields = {{"latitude", "Latitude is empty or invalid"}, {"longitude", "Longitude is empty or invalid"},
                {"accuracy", "Accuracy is empty or invalid"}};
        for (String[] field : fields) {
            JSONObject data = valid().put(field[0], -0.5);
            assertEquals("{\"" + field[0] + "\":\"" + field[1] + "\"}", errors(data).toString());
            data.remove(field[0]);
            assertEquals("{\"" + field[0] + "\":\"" + field[1] + "\"}", errors(data).toString());
        }
        assertEquals(0, errors(valid().put("latitude", 0).put("longitude", 0).put("accuracy", 0)).length());
    }

    @Test
    public void countOfZeroOrLess() throws Exception {
        assertEquals("{\"plantation_count\":\"Plantation count is empty or invalid\"}",
                errors(valid().put("plantation_count", 0)).toString());
    }

    @Test
    public void emptyImage() throws Exception {
        assertEquals("{\"image\":\"Image not found\"}", errors(valid().put("image", "")).toString());
    }

    @Test
    public void eachEmptyIdFieldAndTheUsername() throws Exception {
        String[][] fields = {{"username", "username cannot be empty"}, {"district_id", "District cannot be empty"},
                {"mandal_id", "Mandal cannot be empty"}, {"village_id", "Village cannot be empty"}};
        for (String[] field : fields) {
            assertEquals("{\"" + field[0] + "\":\"" + field[1] + "\"}", errors(valid().put(field[0], "")).toString());
        }
    }
}
