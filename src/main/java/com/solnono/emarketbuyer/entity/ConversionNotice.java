package com.solnono.emarketbuyer.entity;

/**
 * Notice record. add_time and totalRow are kept as strings.
 */
public class ConversionNotice
{
	public String user_id;//用户id
	public String notice_id;//消息id
	public String notice_msg;//消息内容
	public String add_time;//	添加时间
    public String totalRow;
    public String phone_no;//用户手机号

}
