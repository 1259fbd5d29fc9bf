package com.solnono.emarketbuyer.entity;

public class Spec {
/**
 * One variant option in CommodityEntity.spec. Price is held as a string.
 */
public String code; //名字 M L XL
public String price;//价格
}
