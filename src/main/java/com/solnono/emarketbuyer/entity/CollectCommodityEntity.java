/*
 * Holds one saved commodity entry with its shop and market names, images and a total row count;
 * every field is public and unset by default.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class CollectCommodityEntity {
	public String collection_id;
	public String shop_id;
	public String user_id;
	public String market_id;
	public String commodity_id;
	public String comments;
	public String phone_no;
	public String shop_name;
	public String market_name;
	public ArrayList<Image> img_url;
	public String totalRow;

}
