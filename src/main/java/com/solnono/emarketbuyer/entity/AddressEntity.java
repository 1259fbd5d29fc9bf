/*
 * Holds one delivery address, filled by the constructor from nine string values.
 */
package com.solnono.emarketbuyer.entity;

public class AddressEntity {

	public String addr_id;
	public String address;
	public String county;
	public String isdefault;
	public String province;
	public String receiver;
	public String receiver_phone;
	public String region;
	public String street;
	/**
	 * Not set by the constructor, so it stays empty unless assigned later.
	 */
	public String user_id="";
	/**
	 * Not a constructor argument; it starts false on every new instance.
	 */
	public boolean isChecked = false;
	/**
	 * isdefault is stored as the raw string given, not converted to a boolean.
	 */
	public AddressEntity(String addr_id, String address, String county,
			String isdefault, String province, String receiver,
			String receiver_phone, String region, String street) {
		super();
		this.addr_id = addr_id;
		this.address = address;
		this.county = county;
		this.isdefault = isdefault;
		this.province = province;
		this.receiver = receiver;
		this.receiver_phone = receiver_phone;
		this.region = region;
		this.street = street;
	}

}
