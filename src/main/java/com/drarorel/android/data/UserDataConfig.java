/*
 * Stores a device id and the latest update time in a small XML file, and passes named integer
 * settings through to a database object. loadData reads the DevId and LatestUpdateTime children of
 * the first "class" element into the public fields. writeData moves any existing file to a ".bak"
 * sibling, then writes both fields back in the same plist/class layout. setDB must be called
 * before readUserConfig or saveVisibleConfig, because both dereference mDB without a check.
 */
package com.drarorel.android.data;

import android.util.Log;
import android.util.Xml;

import com.drarorel.android.sqlite.CommonBooksDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class UserDataConfig {
	public String mDevId = null;
	public String mLatestUpdateTime = null;
	private CommonBooksDB mDB;
	/**
	 * The id given here is only a starting value; loadData replaces it when the file has a DevId
	 * element.
	 */
	UserDataConfig(String sDevId)
	{
		mDevId = sDevId;
	}
	public void setDB(CommonBooksDB db){
		mDB = db;
	}
	public boolean loadData(String sPath)
	{
		boolean bSucess = false;
		File file = new File(sPath);
		if (file.exists())
		{
			try {
				DocumentBuilder myDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document xmldoc = myDoc.parse(file);
				Element element = xmldoc.getDocumentElement(); 
				
				// Only the first "class" element is read. If there is none, item(0) is null, and
				// the NullPointerException that follows is not one of the caught exceptions.
				NodeList nlDict = element.getElementsByTagName("class").item(0).getChildNodes();
				// Child nodes include whitespace text nodes, which match neither name and are
				// skipped. If a name repeats, the last one wins, and a field with no element keeps
				// its previous value.
				for (int i = 0; i < nlDict.getLength(); i++)
				{
					Node node = nlDict.item(i);
					if (node.getNodeName().equals("DevId"))
					{
						mDevId = node.getTextContent();
					}
					else if (node.getNodeName().equals("LatestUpdateTime"))
					{
						mLatestUpdateTime = node.getTextContent();
					}
				}
				
				
			} catch (ParserConfigurationException e) {
				// On a parse or read failure the trace is printed, and fields already set by the
				// loop keep their values.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			Log.d("CNKI", file.getAbsolutePath() + "not exists");
		}
		return bSucess;
	}

	public boolean writeData(String sPath)
	{
		boolean bSucess = false;
		File file = new File(sPath);
		File fileBackup = new File(sPath + ".bak");
		// The older backup is deleted first so it cannot block the rename below; the results of
		// delete and renameTo are both ignored.
		if (fileBackup.exists())
			fileBackup.delete();
		file.renameTo(fileBackup);
		
		try {
			// FileOutputStream creates the file or truncates it, so a stale copy survives only as
			// the backup.
			OutputStream output = new FileOutputStream(file);
			XmlSerializer srl = Xml.newSerializer();
			OutputStreamWriter osw = new OutputStreamWriter(output);
			srl.setOutput(osw);
			
			
			srl.startDocument("UTF-8", true);
			srl.startTag("", "plist");
			srl.startTag("", "class");
			
			srl.startTag("", "DevId");
			// A null field is written as an empty element, so a later loadData reads it back as ""
			// rather than null.
			if (mDevId != null)
				srl.text(mDevId);
			else 
				srl.text("");
			srl.endTag("", "DevId");
			
			srl.startTag("", "LatestUpdateTime");
			if (mLatestUpdateTime != null)
				srl.text(mLatestUpdateTime);
			else 
				srl.text("");
			srl.endTag("", "LatestUpdateTime");
			
			srl.endTag("", "class");
			srl.endTag("", "plist");
			srl.endDocument();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return bSucess;
	}
	/**
	 * Returns the database's value for the name unchanged, with no default applied here.
	 */
	public int readUserConfig(String name){
		int sradio = mDB.queryConfigure(name);
		return sradio;
	}
	public void saveVisibleConfig(String name,int value){
		mDB.saveUserConfig(name,value);
	}
}
