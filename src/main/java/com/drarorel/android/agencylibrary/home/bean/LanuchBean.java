/*
 * A result string plus a list of DataBean entries, each holding imgsrc and backcllor strings.
 */
package com.drarorel.android.agencylibrary.home.bean;

import java.util.ArrayList;

public class LanuchBean {

	public String result;
	public ArrayList<DataBean> data;

	public class DataBean {
		public String imgsrc;
		public String backcllor;
	}
}
