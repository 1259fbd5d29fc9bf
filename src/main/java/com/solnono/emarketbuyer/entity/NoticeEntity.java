/*
 * Holds one notice with numeric id, user, read flag and row count, plus its text fields.
 */
package com.solnono.emarketbuyer.entity;

/**
 * 消息实体对象
 */
public class NoticeEntity {
    public int notice_id;
    public int user_id;
    public int is_read;
    public int totalRow;
    public String title;
    public String add_time;
    public String comments;
    public String user_name;

}
