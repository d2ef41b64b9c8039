/*
 * Holds one platform's reading statistics as a mutable record and round-trips it through text.
 * toString writes a bracketed key=value line, and fromString uses GetParameter to cut each value
 * back out, between its name and the separator toString puts before the next field. The add
 * methods grow the counters in place.
 */
package com.drarorel.android.data;

/**
 * 阅读状态对象
 * 保存阅读时长,阅读次数,阅读时间，
 *
 */
public class ReadStatus {

	/** 平台 **/
	private String platform;

	/** 阅读时长 **/
	private Integer readDuration;

	/** 阅读次数 **/
	private Integer openTimes;

	/** 上次阅读时间 **/
	private String latestRead;

	public ReadStatus(String platform, Integer readDuration, Integer openTimes, String latestRead) {
		this.platform = platform;
		this.readDuration = readDuration;
		this.openTimes = openTimes;
		this.latestRead = latestRead;
	}
	
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Integer getReadDuration() {
		return readDuration;
	}

	public void setReadDuration(Integer readDuration) {
		this.readDuration = readDuration;
	}

	public Integer getOpenTimes() {
		return openTimes;
	}

	public void setOpenTimes(Integer openTimes) {
		this.openTimes = openTimes;
	}

	public String getLatestRead() {
		return latestRead;
	}

	public void setLatestRead(String latestRead) {
		this.latestRead = latestRead;
	}

	/**
	 * Unboxes the stored Integer, so the field must be non-null; objects built by fromString
	 * always hold a number here.
	 */
	public void addReadDuration(int readDuration) {
		this.readDuration += readDuration;
	}
	
	public void addOpenTimes(int openTimes) {
		this.openTimes += openTimes;
	}
	
	@Override
	public String toString() {
		return "ReadStatus [platform=" + platform + ", readDuration="
				+ readDuration + ", openTimes=" + openTimes + ", latestRead="
				+ latestRead + "]";
	}
	
	/**
	 * 获取参数
	 * 
	 * @param src
	 *            所有参数
	 * @param parameterName
	 *            源参数的参数名
	 * @param endString
	 *            下一个参数名
	 * @return 参数
	 */
	public static String GetParameter(String src,
			String parameterName, String endString) {
		int cchParaName = 0;
		int cchXFrom = 0;
		int cchXTo = 0;
		int swordsParaIndexFrom = 0;
		int swordsParaIndexTo = 0;
		String xResult = "";

		cchParaName = parameterName.length();
		// Uses the first occurrence of the name anywhere in src, so a name that also appears
		// inside an earlier value would match there instead.
		cchXFrom = src.indexOf(parameterName);
		if (cchXFrom == -1) {
			xResult = "";
		} else {
			// skip the name and the following '=' character
			swordsParaIndexFrom = 1 + cchParaName + cchXFrom;
			swordsParaIndexTo = 0;

			// The end marker is searched from the name's position, and if it is absent the value
			// runs to the end of src. Example: src "a=1, b=2", name "a", end ", b=" gives start 2,
			// end 3 and result "1".
			cchXTo = src.indexOf(endString, cchXFrom);
			if (cchXTo == -1) {
				swordsParaIndexTo = src.length();
			} else {
				swordsParaIndexTo = cchXTo;
			}

			xResult = src.substring(swordsParaIndexFrom,
					swordsParaIndexTo);
		}

		return xResult;
	}
	
	/**
	 * 根据字符串创建ReadStatus对象
	 * @param string 待解析字符串
	 * @return
	 */
	public static ReadStatus fromString(String string) {
		// Each end marker matches toString's layout exactly. A missing numeric field yields 0,
		// while a non-numeric one makes Integer.valueOf throw NumberFormatException.
		String platform = GetParameter(string, "platform", ", readDuration=");
		String tmp = GetParameter(string, "readDuration", ", openTimes=");
		Integer readDuration = 0;
		if (null != tmp && tmp.length() > 0)
			readDuration = Integer.valueOf(tmp);

		tmp = GetParameter(string, "openTimes", ", latestRead=");
		Integer openTimes = 0;
		if (null != tmp && tmp.length() > 0)
			openTimes = Integer.valueOf(tmp);

		String latestRead = GetParameter(string, "latestRead", "]");
		return new ReadStatus(platform, readDuration, openTimes, latestRead);
	}
	
	
}
