/*
 * Holds a category id and name, an editability flag and a count, all as strings.
 */
package com.solnono.emarketbuyer.entity;

public class CategoryEntity{
    public String type_id;
    public String type_name;
    public String is_editable;
    public String count;//搜索返回类目
}
