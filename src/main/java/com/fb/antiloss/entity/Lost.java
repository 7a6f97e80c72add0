package com.fb.antiloss.entity;

/**
 * A row of lost_tb, which has the same columns as location_tb.
 */
public class Lost extends Location {
}
