/*
 * Holds mutable static values shared app-wide: the login phone, the sex options with a selected
 * index, and relative action paths for registration, SMS checks, login and password change.
 */
package com.solnono.emarketbuyer.control;

public class buyerCommonHelp {
	public static String LoginPhone=null;
	public static String[] sex={"男","女"};
	/**
	 * Index into sex; 1 selects the second entry.
	 */
	public static int sexIndex=1;
	//Regist
	public static String GetRegistSMS="Regist_getRegistSMS.action";
	public static String GetNormalSMS="Regist_getNormalSMS.action";
	public static String CheckRegistSMS="Regist_checkRegistSMS.action";
	public static String CheckNormalSMS="Regist_checkNormalSMS.action";
	public static String Regist_r="Regist_regist.action";
	//登录
	public static String Login_l="Login_login.action";
	//更改密码
	public static String UpdataPass="Login_updatePass.action";
}
