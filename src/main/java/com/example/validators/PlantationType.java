/*
 * String constants for the only plantation types the validator's switch accepts.
 */
package com.example.validators;

public class PlantationType {
    public static final String BLOCK = "BLOCK";
    public static final String AVENUE = "AVENUE";
    public static final String INDIVIDUAL = "INDIVIDUAL";
}
