/*
 * Parses two kinds of XML replies into a shared cache of Word objects. readData takes a
 * segmentation reply and records each new word in a lookup map and an ordered list;
 * readInterpretation takes a single word's dictionary reply and fills that word's interpretations
 * and the shared "more" attributes. The map, list and moreMap persist across calls, so later
 * replies add to what earlier ones built. The getInteretation methods combine a cached Word with
 * the url attribute from moreMap into text or HTML.
 */
package com.drarorel.android.util.words;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Words {
	
	/**
	 * Keyed by word text; both read methods insert here, so a dictionary reply can create a word
	 * that is not in mWordList.
	 */
	Map<String, Word> mWordMap;
	/**
	 * Attributes of every more element seen, shared by all words; a later reply overwrites keys
	 * with the same name.
	 */
	Map<String, Object> moreMap;
	/**
	 * Words in first-seen order without duplicates; WordsTool uses their positions as indexes.
	 */
	List<String> mWordList;
	
	public Words(){
		mWordMap = new HashMap<String, Word>();
		moreMap = new HashMap<String, Object>();
		
		mWordList = new ArrayList<String>();
	}
	
	// Factory that does not resolve external entities in the downloaded XML.
	private static DocumentBuilderFactory newFactory(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		// Leaves entity references as nodes instead of replacing them with their text.
		factory.setExpandEntityReferences(false);
		return factory;
	}
	
	public List<String> getWordsList(){
		// Returns the live list rather than a copy, so callers see later additions.
		return mWordList;
	}
	
	public Word getWord(String sWord){
		return mWordMap.get(sWord);
	}
	
	/**
	 * The word's plain text, followed by a fixed label and the url attribute when one has been
	 * seen.
	 */
	public String getInteretation(String sWord){
		Word word = mWordMap.get(sWord);
		String text = word.getInteretation();
		Object object = moreMap.get("url");
		if (object != null){
			text += "\n\n更多:\n" + object.toString(); 
		}
		return text;
	}
	
	public String getInteretationXml(String sWord){
		Word word = mWordMap.get(sWord);
		// Fixed inline style gives a dark background with white text.
		String xml = "<BODY STYLE=\"BACKGROUND-COLOR:#3e3e3e;color:#ffffff\">";
		
		xml += word.getXml();

		Object object = moreMap.get("url");
		if (object != null){
			xml += "<br/>" + "<a href='" + escapeHtml(object.toString()) + "'> 更多...</a>";
		}
		
		return xml;	
	}
	
	private static String escapeHtml(String s){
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
	
	/**
	 * Reuses or creates the Word for this headword and clears it before parsing, so a repeated
	 * lookup replaces its senses instead of appending them; if parsing fails the word stays
	 * cleared. Parse errors are printed and reported as false.
	 */
	public boolean readInterpretation(String word, String sXml){
		Object objWord = mWordMap.get(word);
		if (objWord == null){
			objWord = new Word(word);
			mWordMap.put(word, (Word) objWord);
		}
		Word wordValue = (Word) objWord;
		wordValue.clear();
		wordValue.setXml(sXml);
		
		try {
			DocumentBuilderFactory factory = newFactory();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			// With a character stream the parser reads the chars as given and does not decode
			// bytes by any encoding declared in the XML.
			InputSource source = new InputSource(new CharArrayReader(sXml.toCharArray()));
			Document doc = docBuilder.parse(source);
			return readInterpretation(doc, wordValue);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		return false;
	}
	
	/**
	 * Walks only the root's direct children. A more element copies all its attributes into
	 * moreMap, while a tab element is used only when its name attribute is one of the three known
	 * tab names, which pick the E, C or F type; any other tab is skipped.
	 */
	private boolean readInterpretation(Document doc, Word wordValue){
		Element root = doc.getDocumentElement();

		NodeList nodes       = root.getChildNodes();                    // for root
		int nLength = nodes.getLength();
		
		for (int i = 0; i < nLength; i++) {
			Node node_item = nodes.item(i);
			String nodeName = node_item.getNodeName();
			if (nodeName.equals("more")){
				NamedNodeMap nodeMap = node_item.getAttributes();
				int nameLength = nodeMap.getLength();
					
				for (int j = 0; j < nameLength; j++){
					Node node_name = nodeMap.item(j);
					String sName = node_name.getNodeName();
					String sValue = node_name.getTextContent();
					
					moreMap.put(sName, sValue);
				}
			}else if (nodeName.equals("tab")){
				Node attr = node_item.getAttributes().getNamedItem("name");
				String tabName = attr.getTextContent();
				int type_interpretation;
				if (tabName.equals("百科")){
					type_interpretation = Interpretation.E;
				}else if (tabName.equals("语词")){
					type_interpretation = Interpretation.C;
				}else if (tabName.equals("翻译")){
					type_interpretation = Interpretation.F;
				}else{
					continue;
				}
				Element elem_item = (Element)node_item;
				// Only the first word element under the tab is used, and each item element beneath
				// it becomes one Interpretation.
				Node node_word = elem_item.getElementsByTagName("word").item(0);
				if (node_word != null){
					Element elem = (Element)node_word;

					NodeList item_childNodes = elem.getElementsByTagName("item");

					int n_item = item_childNodes.getLength();
					for (int j = 0; j < n_item; j++) {
						Interpretation interpretation = new Interpretation(type_interpretation);

						// Each non-text child of an item is stored under its element name with its
						// full text content, e.g. <summary>abc</summary> stores summary=abc; when
						// a name repeats, the last value is kept.
						NodeList item_interpretation_childNodes = item_childNodes.item(j).getChildNodes();
						int n_interpretation = item_interpretation_childNodes.getLength();

						for (int k = 0; k < n_interpretation; k++){
							Node item_interpretation = item_interpretation_childNodes.item(k);

							String name = item_interpretation.getNodeName();

							if (!(name.equals("#text"))){							
								String content = item_interpretation.getTextContent();

								interpretation.put(name, content);
							}
						}

						wordValue.add(interpretation);
					}	
				}

			}
		}		
		
		return false;
	}	
	
	public boolean readData(String sXml) {
		try {
			DocumentBuilderFactory factory = newFactory();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			InputSource source = new InputSource(new CharArrayReader(sXml.toCharArray()));
			Document doc = docBuilder.parse(source);
			return readData(doc, mWordMap, mWordList);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Each child of each root child contributes its text content as a word. Only the first
	 * occurrence goes into the map and the list, so children a, b, a give the list [a, b]. The
	 * method returns true once the loops finish.
	 */
	private boolean readData(Document doc, Map<String, Word> wordMap, List<String> wordList){
		Element root = doc.getDocumentElement();

		NodeList nodes       = root.getChildNodes();                    // for root
		int nLength = nodes.getLength();

		for (int i = 0; i < nLength; i++) {
			Node node_item = nodes.item(i);
			NodeList item_childNodes = node_item.getChildNodes();

			int n_item = item_childNodes.getLength();
			
			for (int j = 0; j < n_item; j++) {
				Node node = item_childNodes.item(j);
				
				String word = node.getTextContent();

				if (wordMap.get(word) == null){
					wordMap.put(word, new Word(word));
					wordList.add(word);
				}
			}			
		}
		
		return true;
	}


}
