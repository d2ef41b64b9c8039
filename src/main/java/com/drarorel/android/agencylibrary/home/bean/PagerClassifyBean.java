/*
 * Mutable holder of two string fields, AgricultureProject and Classification, each with a getter
 * and setter. Both start null, and nothing checks the values set.
 */
package com.drarorel.android.agencylibrary.home.bean;

public class PagerClassifyBean {
	
	private String AgricultureProject;
	private String Classification;
	
	public String getAgricultureProject() {
		return AgricultureProject;
	}
	public void setAgricultureProject(String agricultureProject) {
		AgricultureProject = agricultureProject;
	}
	public String getClassification() {
		return Classification;
	}
	public void setClassification(String classification) {
		Classification = classification;
	}
}
