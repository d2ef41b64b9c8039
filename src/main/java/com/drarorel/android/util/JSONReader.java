/*
 * Parses JSON reply strings into the app's data set or into single strings. parseJsonForSearch
 * expects an object with recordCount and a store array; each entry has an instance and a data
 * array of rdfProperty/value pairs. The pinyin reader looks only at the first such pair, and the
 * download-URL reader only strips the outer characters.
 */
package com.drarorel.android.util;

import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONReader {

	/**
	 * Returns true once every record is added and addPage has run. Null or empty text, a
	 * non-object top level, or any missing key or wrong type gives false; recordCount and any
	 * records added before the failure stay in item.
	 */
	public static boolean parseJsonForSearch(final String Json, CnkiServerDataSet item) {
		if (Json == null || Json.isEmpty())
			return false;

		try {

			JSONTokener jsonParser = new JSONTokener(Json);
			Object jsonobject = jsonParser.nextValue();
			if (jsonobject == null || !JSONObject.class.isInstance(jsonobject))
				return false;

			final JSONObject reply = (JSONObject) jsonobject;

			final String recordCount = reply.getString("recordCount");
			item.add("recordCount", recordCount);

			final JSONArray arry = reply.getJSONArray("store");

			int n = arry.length();// 数组json长度

			JSONObject dataObject;
			for (int ni = 0; ni < n; ni++) {

				dataObject = arry.getJSONObject(ni);
				CnkiServerData data = new CnkiServerData();
				final String sInstance = dataObject.getString("instance");
				// instance is split at its first colon, e.g. "journal:ABC" gives type "journal"
				// and instance "ABC". The type part is read only when the set's type id is 0 and
				// the instance has a colon.
				final int nPos = sInstance.indexOf(":");
				if (item.getTypeId() == 0 && nPos >= 0) {
					final String sType = sInstance.substring(0, nPos);
					data.setTypeId(CnkiServerData.search_String2ID(sType));
				}

				// With no colon nPos is -1, so the whole instance is kept.
				final String ss = sInstance.substring(nPos + 1);
				data.add("instance", ss);

				// java数组json字符串
				final JSONArray valuearray = dataObject.getJSONArray("data");
				final int n_ItemCount = valuearray.length();// 数组json长度
				for (int n_i = 0; n_i < n_ItemCount; n_i++) {

					// 从数组获取对象
					final JSONObject value = valuearray.getJSONObject(n_i);
					final String srdfProperty = value.getString("rdfProperty");
					final String sValue = value.getString("value");
					// Only dc:source entries need a lang. "py" stores the value under
					// "dc:source@py" and any other lang under "dc:source"; a missing lang fails
					// the whole parse.
					if (srdfProperty.equals("dc:source")) {
						final String sLan = value.getString("lang");
						if (sLan.equals("py")) {
							data.add(srdfProperty + "@py", sValue);
						} else {
							data.add(srdfProperty, sValue);
						}
					} else {
						data.add(srdfProperty, sValue);
					}
				}
				item.add(data);
			}
			item.addPage();
			return true;

		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the value only when the first data entry of the first record is dc:source with lang
	 * "py". Any other shape, or an empty store or data array, gives null.
	 */
	public static String parseJsonForSubscribePinYinSource(final String Json) {
		if (Json == null || Json.isEmpty())
			return null;

		try {

			JSONTokener jsonParser = new JSONTokener(Json);
			Object jsonobject = jsonParser.nextValue();
			if (jsonobject == null || !JSONObject.class.isInstance(jsonobject))
				return null;

			final JSONObject reply = (JSONObject) jsonobject;

			final JSONArray arry = reply.getJSONArray("store");
			int n = arry.length();// 数组json长度
			if (n <= 0)
				return null;

			// java数组json字符串
			final JSONArray valuearray = arry.getJSONObject(0).getJSONArray("data");
			final int n_ItemCount = valuearray.length();// 数组json长度
			if (n_ItemCount <= 0)
				return null;

			final JSONObject value = valuearray.getJSONObject(0);
			final String srdfProperty = value.getString("rdfProperty");
			if (!srdfProperty.equals("dc:source"))
				return null;

			final String sLan = value.getString("lang");
			if (!sLan.equals("py"))
				return null;

			final String sValue = value.getString("value");
			return sValue;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String parseJsonForDownloadUrl(final String Json) {

		if (Json == null)
			return null;

		final int len = Json.length();
		if (len <= 2)
			return null;

		final String s = Json.substring(1, len - 1);
		return s;
	}
}
