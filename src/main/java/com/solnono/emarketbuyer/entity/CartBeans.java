/*
 * Holds one cart or order line as strings, with its images as a list of Image objects.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class CartBeans {
    public String order_id;
    public String price;
    public String add_time;
    public String shop_name;
    public String comments;
    public String total;
    public String cart_id;
    public String shop_id;
    public String quantity;
    public String spec;
    public String total_price;
    public String commodity_id;
    public String phone_no;
    /**
     * No list is created here, so this is null unless assigned.
     */
    public ArrayList<Image> img_url;
    public String user_id;

}
