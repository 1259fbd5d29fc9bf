/*
 * Holds one commodity with its shop, category, shelf status and times, its images, and a list of
 * Spec entries, each pairing an option code with a price.
 */
package com.solnono.emarketbuyer.entity;

import java.util.ArrayList;

public class CommodityEntity {
	public String shop_id; //商铺Id（必须）
	public String market_name; //市场名字（必传）
	public String commodity_id; //商品Id（必传update）
	public String type_id; //分类Id（必传）
	public String create_time; //创建时间（add）
	public String seller_phone_no; //手机号（必传）
	public String status; //状态(0:已上架1：已下架)（update）
	public String onshelf_time; //上架时间（update）
	public String offshelf_time; //下架时间（update）
	public String salevolume; //销量（add）
	public String likevolumne; //喜欢数（更新）
	public String shop_name;
	/**
	 * The only primitive field here, so it defaults to 0 rather than null when unset.
	 */
	public int total;
	public ArrayList<Image> img_url;
	public String comments; //备注
	public String type_name;
	public String lastmod_time;
	public ArrayList<Spec> spec; //{[{"price":20.0,"code":"你好"}]}
}
