/*
 * Holds a market id and name with its longitude and latitude as strings.
 */
package com.solnono.emarketbuyer.entity;

public class MarketEntity {
    public String market_id;
    public String market_name;
    public String lon;
    public String lat;

}
