/*
 * Empty class with no fields or methods.
 */
package com.solnono.emarketbuyer.entity;

public class BaseEntity {
}
