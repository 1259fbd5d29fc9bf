/*
 * Mutable holder pairing an action string with a list index.
 */
package com.solnono.emarketbuyer.control;

/**
 * 收藏事件
 */
public class CollectionEvent
{
	public String toDo;
	public int index;
}
