/*
 * Describes one stored image: its links and thumbnail, its type and name, and the commodity and
 * shop it belongs to.
 */
package com.solnono.emarketbuyer.entity;

public class Image {
    public String img_id;
    public String img_url ;
    public String commodity_id;
    public String guid;
    public String img_type;
    public String img_name;
    public String thumb_url;
    public String shop_id;
    public String img_path;
}
