/*
 * Holds one chat list row: both parties and their ids, the last message, the other party's name
 * and avatar links, and an unread count stored as a string.
 */
package com.solnono.emarketbuyer.entity;

public class MessageListEntity {
    public String from;
    public String to;
    public String last_msg;
    public String to_hp_img_url;
    public String to_hp_thumb_url;
    public String unread_MsgCnt; //未读消息数
    public String to_name;
    public String objectid;
    public String from_id;
    public String to_id;

}
