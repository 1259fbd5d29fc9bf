/*
 * Carries the same shop fields as ShopEntity except logo_thumb_url; each is a public string, and
 * the class has no logic.
 */
package com.solnono.emarketbuyer.entity;

public class ShopSummary {

  public String shop_id;
  public String like_cnt;
  public String lon ;
  public String isRN;
  public String logo_url;
  public String market_id;
  public String show_type;
  public String lat;
  public String star;
  public String type_name;
  public String user_id;
  public String shop_name;
  public String shop_address;
  public String market_name;
  public String total;
  public String type_id;
  public String phone_no;

}
