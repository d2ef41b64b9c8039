/*
 * Common Serializable base whose concrete subclasses each supply a string key through getNO.
 */
package com.drarorel.android.agencylibrary.home.bean;

import java.io.Serializable;

public abstract class ParentBean implements Serializable {
	private static final long serialVersionUID = 2505825909030950063L;

	public abstract String getNO();

}
