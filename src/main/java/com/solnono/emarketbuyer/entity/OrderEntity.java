/*
 * Holds one order, with its status, prices, timestamps and parties as strings. Its items are a
 * list of CartBeans and its address is a DeliveryBean. Both nested fields stay null unless filled.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class OrderEntity {
    public String order_id;
    public String status;
    public String shop_id;
    public String shop_name;
    public String price;
    public String total;
    public String total_price;
    public String confirm_time;
    public String receive_time;
    public String pay_time;
    public String create_time;
    public String send_time;
    public String submit_time;
    public String delivery;
    public String last_price;
    public String last_total_price;
    public String mod_time;
    public String user_id;
    public String phone_no;
    public String seller_phone_no;
    public String message;
    public ArrayList<CartBeans> cartBeans;
    public DeliveryBean deliveryBean;
}
