/*
 * Groups one shop's cart lines as a list of Datas, with the shop id, name and total.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class CartEntity {
    public String shop_id;
    public String shop_name;
    public String total;
    public ArrayList<Datas> datas;
}
