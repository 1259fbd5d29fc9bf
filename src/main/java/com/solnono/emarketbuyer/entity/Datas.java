/*
 * Holds one cart line within CartEntity's shop groups; every field is a string except the image
 * list.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class Datas {
    public String cart_id;
    public String quantity;
    public String price;
    public String add_time;
    public String mod_time;
    public String comments;
    public String spec;
    public String user_id;
    public String commodity_id;
    public String shop_id;
    public String shop_name;
    public String phone_no;
    public ArrayList<Image> img_url;
}
