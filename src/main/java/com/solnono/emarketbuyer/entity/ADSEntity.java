/*
 * Field-only record for one advertisement, with every value kept as a string.
 */
package com.solnono.emarketbuyer.entity;

public class ADSEntity {
	public String adImgUrl;
	public String title;
	public String adOrder;
	public String adUrl;
	public String totalRow;
}
