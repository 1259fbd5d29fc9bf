/*
 * Holds a category name, id and count, all kept as strings.
 */
package com.solnono.emarketbuyer.entity;

public class TypeListEntity {
    public String type_name;
    public String cnt;
    public String type_id;
}
