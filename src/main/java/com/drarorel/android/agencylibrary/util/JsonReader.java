/*
 * Turns a search reply into entries of dataSet: it stores the record count, then builds one
 * CnkiServerData per element of the "store" array with its instance id and every rdfProperty/value
 * pair, and finally marks a new page. It returns true only when the whole reply parsed. On a parse
 * error it returns false, and any entries already added stay in dataSet.
 */
package com.drarorel.android.agencylibrary.util;

import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonReader {

	/**
	 * Returns false at once for a null or empty string, and also when the top-level value is not a
	 * JSON object. JSONException, ClassCastException and NumberFormatException are caught, so the
	 * caller only sees the result flag.
	 */
	public static boolean parseJsonForSearch(String sJson,CnkiServerDataSet dataSet){

		boolean bValue=false;
		if ((sJson!=null)&&!sJson.isEmpty()) {
			try{

				JSONTokener jsonParser = new JSONTokener(sJson);
				Object parsed = jsonParser.nextValue();
				if (parsed != null) {
					if (JSONObject.class.isInstance(parsed)) {
						JSONObject reply = (JSONObject) parsed;
						String sRecordCount=reply.getString("recordCount");
						dataSet.add("recordCount",sRecordCount);
						JSONArray arry = reply.getJSONArray("store");
						int n=arry.length();
						for (int i = 0; i < n; ++i) {
							JSONObject dataObject = arry.optJSONObject(i);
							CnkiServerData data=new CnkiServerData();
							String sInstance=dataObject.getString("instance");

							// The instance has the form "type:id". For example, "YNKX_CACM:ABC1"
							// gives the prefix "YNKX_CACM" and stores "ABC1".
							int nPos= sInstance.indexOf(":");
							// The type is taken from the instance prefix only while the data set
							// has no type id of its own (0) and the instance has a prefix.
							if((dataSet.getTypeId()==0)&&(nPos>=0)){

								String sType=sInstance.substring(0,nPos);
								data.setTypeId(CnkiServerData.search_String2ID( sType));
							}

							// With no colon, nPos is -1 and substring(0) keeps the whole instance
							// string.
							sInstance= sInstance.substring(nPos+1);
							data.add("instance",sInstance);
							JSONArray valuearray=dataObject.optJSONArray("data");
							int n_ItemCount=valuearray.length();
							for(int j=0;j<n_ItemCount;++j){

								JSONObject value= valuearray.optJSONObject(j);
								String srdfProperty=value.getString("rdfProperty");

								String sValue=value.getString("value");
								// A dc:source value in lang "py" is stored under "dc:source@py",
								// so it sits beside the plain dc:source instead of replacing it.
								// Every dc:source entry must carry "lang", or getString throws and
								// the whole parse fails.
								if(srdfProperty.equals("dc:source"))
								{
									String sLan=value.getString("lang");
									if(sLan.equals("py"))
									{
										srdfProperty=srdfProperty+"@py";
									}
								}
								data.add(srdfProperty, sValue);

							}
							dataSet.add(data);
						}
						// The page is counted only after every store entry has parsed.
						dataSet.addPage();
						bValue=true;
					}
				}
			}catch (JSONException ex) {

				ex.printStackTrace();
			} catch (ClassCastException e) {

				e.printStackTrace();
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return bValue;
	}
}
