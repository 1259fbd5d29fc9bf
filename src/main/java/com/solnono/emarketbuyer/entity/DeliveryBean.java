/*
 * Holds one delivery address with a postcode and bill number, plus the owning user's id and phone,
 * all as strings.
 */
package com.solnono.emarketbuyer.entity;

public class DeliveryBean {

    public String addr_id;
    public String province;
    public String region;
    public String county;
    public String street;
    public String address;
    public String postcode;
    public String receiver;
    public String receiver_phone;
    public String isdefault;
    public String billno;
    public String user_id;
    public String phone_no;
}
