/*
 * Holds one order summary with prices, times, status and parties, plus a total row count, pay type
 * and a single image link. Items are CartBeans and the address is a DeliveryBean.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class OrderListEntity {
    public String order_id;
    public String price;
    public String shop_id;
    public String shop_name;
    public String create_time;
    public String message;
    public String total;
    public String total_price;
    public String mod_time;
    public String delivery;
    public String status;
    public String user_id;
    public String phone_no;
    public String last_price;
    public String last_total_price;
    public String totalrow;
    public String pay_type;
    public ArrayList<CartBeans> cartBeans;
    public DeliveryBean deliveryBean;
    public String img_url;

}
