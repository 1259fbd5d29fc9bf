/*
 * Holds one saved shop entry with its market, logo links, rating and a total row count.
 */
package com.solnono.emarketbuyer.entity;

public class CollectShopEntity {
	public String collection_id;
	public String shop_id;
	public String user_id;
	public String market_id;
	public String phone_no;
	public String shop_name;
	public String market_name;
	public String logo_url;
	public String logo_thumb_url;
	public String shop_star;
    public String totalRow;
}
