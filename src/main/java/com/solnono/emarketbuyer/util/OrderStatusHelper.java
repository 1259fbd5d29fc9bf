package com.solnono.emarketbuyer.util;

/** Chinese labels of the order status codes. */
public class OrderStatusHelper {

	public static String GetByType(int status) {
		switch (status) {
		case 0:
			return "未提交";
		case 1:
			return "待确认";
		case 2:
		case 200:
		case 201:
			return "待付款";
		case 3:
			return "待发货";
		case 4:
			return "待收货";
		case 5:
			return "已取消";
		case 6:
			return "退款中";
		case 11:
			return "待评价";
		case 12:
			return "已完成";
		default:
			return "未知状态";
		}
	}
}
