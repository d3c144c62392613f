/*
 * Checks a plantation submission and returns a JSONObject that maps each failing field name to a
 * message; an empty object means the input passed. The string IDs, coordinates, accuracy,
 * plantation type, count and image are required, and the area is checked only for BLOCK and AVENUE
 * types. A field whose value cannot be read as the expected number makes getDouble or getInt
 * throw, and the exception reaches the caller.
 */
package com.example.validators;

import org.json.JSONObject;

public class PlantationDetailsValidator implements Validator<JSONObject, JSONObject> {
    @Override
    public JSONObject validate(JSONObject data) throws Exception {
        JSONObject errors = new JSONObject();

        String username = null;
        if (data.has("username")) {
            username = data.getString("username");
        }

        String district_id = null;
        if (data.has("district_id")) {
            district_id = data.getString("district_id");
        }

        String mandal_id = null;
        if (data.has("mandal_id")) {
            mandal_id = data.getString("mandal_id");
        }

        String village_id = null;
        if (data.has("village_id")) {
            village_id = data.getString("village_id");
        }

        // Boxed types are used so that null can stand for a key absent from the input.
        Double latitude = null;
        Double longitude = null;
        Float accuracy = null;

        if ((username == null) || (username.isEmpty())) {
            errors.put("username", "username cannot be empty");
        }
        if ((district_id == null) || (district_id.isEmpty())) {
            errors.put("district_id", "District cannot be empty");
        }
        if ((mandal_id == null) || (mandal_id.isEmpty())) {
            errors.put("mandal_id", "Mandal cannot be empty");
        }
        if ((village_id == null) || (village_id.isEmpty())) {
            errors.put("village_id", "Village cannot be empty");
        }
        if (data.has("latitude")) {
            latitude = data.getDouble("latitude");
        }
        if (data.has("longitude")) {
            longitude = data.getDouble("longitude");
        }
        if (data.has("accuracy")) {
            accuracy = (float) data.getDouble("accuracy");
        }
        // Only null and negative values are rejected. A latitude of -33.9 adds an error, while 0
        // passes.
        if ((latitude == null) || (latitude < 0)) {
            errors.put("latitude", "Latitude is empty or invalid");
        }
        if ((longitude == null) || (longitude < 0)) {
            errors.put("longitude", "Longitude is empty or invalid");
        }
        if ((accuracy == null) || (accuracy < 0)) {
            errors.put("accuracy", "Accuracy is empty or invalid");
        }

        String type = null;
        Float plantation_area = null;
        Integer plantation_count = null;


        if (data.has("plantation_type")) {
            type = data.getString("plantation_type");
        }
        if (data.has("plantation_area")) {
            plantation_area = (float) data.getDouble("plantation_area");
        }
        if (data.has("plantation_count")) {
            plantation_count = data.getInt("plantation_count");
        }

        String imageString = null;
        if (data.has("image")) {
            imageString = data.getString("image");
        }

        boolean check_area = false;

        // A missing type falls through to the default error
        switch (type == null ? "" : type) {
            // BLOCK and AVENUE set check_area, which makes the area required. INDIVIDUAL skips the
            // area check.
            case PlantationType.BLOCK:
                check_area = true;
                break;
            case PlantationType.AVENUE:
                check_area = true;
                break;
            case PlantationType.INDIVIDUAL:
                break;
            default: {
                errors.put("plantation_type", "Plantation type is empty or invalid");
            }
        }

        // With type BLOCK and area 0, an error is added. With INDIVIDUAL and area 0, no area error
        // is added.
        if ((check_area) && ((plantation_area == null) || (plantation_area <= 0))) {
            errors.put("plantation_area", "Plantation Area is empty or invalid");
        }

        // The count must be positive for every type, including INDIVIDUAL.
        if ((plantation_count == null) || (plantation_count <= 0)) {
            errors.put("plantation_count", "Plantation count is empty or invalid");
        }

        if ((imageString == null) || (imageString.isEmpty())) {
            errors.put("image", "Image not found");
        }

        return errors;
    }
}
