/*
 * Holds a headword with its ordered list of interpretations and renders them as markup or as plain
 * text. getXml escapes the headword and appends each interpretation's markup after a break.
 */
package com.drarorel.android.util.words;

import java.util.ArrayList;
import java.util.List;

public class Word {
	
	private String mWord;
	private String mXml;
	private List<Interpretation> mInterpretations;
	
	Word(String word){
		mInterpretations = new ArrayList<Interpretation>();
		mWord = word;		
	}
	
	public void setWord(String word){
		mWord = word;
	}
	
	public String getWord(){
		return mWord;
	}
	
	public void setXml(String xml){
		mXml = xml;
	}
	
	public String getXml(){
		// Only the headword is escaped; each interpretation's markup is appended unchanged, so
		// "a<b" becomes "a&lt;b".
		String result = escapeHtml( mWord );
		result += "<br/>";
		
		for (Interpretation inter : mInterpretations){
			result += "<br/>" + inter.getContentXml();
		}
		
		return result; 
	}
	
	public void add(Interpretation interpretation){
		mInterpretations.add(interpretation);
	}
	
	public boolean equal(Word word){
		// Compares headwords only, case-sensitively, ignoring interpretations.
		return word.getWord().equals(mWord);
	}
	
	public String getInteretation(){
		// With no interpretations, the result is just the headword.
		String text = new String( mWord );
		for (Interpretation inter : mInterpretations){
			text += "\n" + inter.getContent();
		}
		
		return text; 
	}
	
	public void clear(){
		mInterpretations.clear();
	}
	
	public int size(){
		return mInterpretations.size();
	}
	
	private static String escapeHtml(String s){
		// The input length is only a starting capacity, since each escape adds characters.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
