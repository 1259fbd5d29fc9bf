/*
 * Holds a user's profile: name, sex, age, phone, payment account, email, avatar links, and
 * real-name and validity flags, all as strings.
 */
package com.solnono.emarketbuyer.entity;

public class PersonalDetailsEntity {
    public String user_name;
    public String user_id;
    public String sex;
    public String phone_no;
    public String age;
    public String pay_account;
    public String isRN;
    public String isValid;
    public String rn_name;
    public String email;
    public String hp_thumb_url;
    public String hp_img_url;

}
