/*
 * Binds search-result records from a CnkiServerDataSet into list rows and loads further pages on
 * demand. getView fills the index, title, creator, download count and mode-dependent fields. When
 * it binds the last row while mStatus is normal, it queues a web query for the set's next page.
 * mHandler receives the reply, checks that it still matches the current next page, parses the JSON
 * into the same data set and refreshes. Clicked positions are kept to colour titles, and an
 * optional keyword is highlighted by building HTML font spans. In MODE_NORMAL the source fields
 * get a click listener that routes by type id.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * @description 搜索结果适配器
 */
public class SearchResultAdapter extends BaseAdapter {
	// 小视图
	public static final int MODE_NORMAL = 0;
	// 小视图 未点击黑色，点击紫色，关键字段红色
	public static final int MODE_SHOW_NONCLICK = 1;
	// 中试图，不显示非来源库检索
	public static final int MODE_NOT_SHOW = 2;
	// 显示期刊检索
	public static final int MODE_JOURNAL = 3;

	// 点击紫色
	public static final int CLICK_CHANGE_COLOR = 0xff7a1aa8;
	// 未点击黑色
	public static final int NORMAL_CLICK_COLOR = 0xff000000;

	/**
	 * These are the HTML forms of the two int title colours, used inside font tags when keyword
	 * highlighting is on.
	 */
	public static final String NORMAL_CLICK_COLOR_TEXT = "#000000";
	public static final String CLICK_CHANGE_COLOR_TEXT = "#7a1aa8";

	public static final String KEY_WORD_COLOR_TEXT = "#CC0000";
	// 存储点击过的item
	private Set<Integer> mIsClickSet = new HashSet<Integer>();

	private LayoutInflater mInflater;
	/**
	 * getCount and getItem read this list, while the handler parses new pages into mSearchResult
	 * and only notifies, so new rows appear only if that parse adds to this same list.
	 */
	private List<CnkiServerData> mDataList;
	// 列表背景
	private int mViewBack;
	// 所有的数据
	private CnkiServerDataSet mSearchResult;
	// item布局ID
	private int mConvertViewId;
	// 标题中特殊颜色标识
	private String mSpecialColorContent = null;

	// 显示模式 MODE_NORMAL:一般\MODE_SHOW_NONCLICK:状态 \MODE_NOT_SHOW:非状态 \MODE_JOURNAL：期刊
	private int mode = MODE_NORMAL;

	/**
	 * NEXT_PAGE and STATUS_NORMAL are both 0 and the other states
	 * are 1 and 2.
	 */
	final int NEXT_PAGE = 0;
	// item状态 STATUS_NORMAL：item 正常 \STATUS_LOADING：item 加载 \STATUS_COMPLETE：item完成
	final int STATUS_NORMAL = 0;
	/**
	 * LOADING blocks further next-page requests until the handler resets the status; COMPLETE
	 * blocks them until setStatus or clear changes it.
	 */
	final int STATUS_LOADING = 1;
	final int STATUS_COMPLETE = 2;
	// item状态
	private int mStatus = STATUS_NORMAL;

	/**
	 * 下载handler
	 */
	private Handler mHandler = new Handler() {
		// The Handler is built with the no-argument constructor, so it handles messages on the
		// looper of the thread that created the adapter.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NEXT_PAGE:
					// 恢复为正常状态
					mStatus = STATUS_NORMAL;
					// The status is reset before any checks, so even an empty or stale reply lets
					// binding the last row request again.
					String sWebApi = msg.getData().getString("result");
					// 数据为空
					if (sWebApi == null || sWebApi.isEmpty()) {
						break;
					}
					// 检查返回的是否是当前需要的数据
					if (mSearchResult.nextPage() == null
							|| !mSearchResult.nextPage().equals(msg.getData().getString("String"))) {
						// The reply is dropped when its "String" value differs from the set's
						// current next page, for example after setDataList swapped in a new set.
						break;
					}

					// 解析新下载到的内容
					if (JSONReader.parseJsonForSearch(sWebApi, mSearchResult)) {
						// 显示数据
						notifyDataSetChanged();
					}
					break;
			}
		}
	};

	/**
	 * 小视图
	 * 
	 * @param context
	 *            ：上下文
	 * @param serachResultData
	 *            ：解析的搜索结果
	 */
	public SearchResultAdapter(Context context, CnkiServerDataSet serachResultData, int nViewBack) {
		mInflater = LayoutInflater.from(context);
		mSearchResult = serachResultData;
		mDataList = mSearchResult.getData();
		mViewBack = nViewBack;

		setConvertViewId();
		// This constructor always builds the click listener; the other one builds it only in
		// MODE_NORMAL, which leaves mClick null otherwise.
		initClickJournal();
	}

	public SearchResultAdapter(Context context, CnkiServerDataSet serachResultData, int nViewBack, int nMode) {
		mInflater = LayoutInflater.from(context);
		mSearchResult = serachResultData;
		mViewBack = nViewBack;
		mDataList = mSearchResult.getData();
		mode = nMode;

		setConvertViewId();
		// 一般初始化
		if (MODE_NORMAL == mode) {
			initClickJournal();
		}
	}

	/**
	 * 设置模式
	 * 
	 * @param nMode
	 */
	public void setMode(int nMode) {
		// Rows that are already inflated are reused as they are, so the new layout id affects only
		// rows inflated later; this method does not notify.
		mode = nMode;
		// 设置小视图布局的id
		setConvertViewId();
	}

	/**
	 * 设置列表数据
	 * 
	 * @param serachResultData
	 *            :新的列表数据
	 */
	public void setDataList(CnkiServerDataSet serachResultData) {
		mSearchResult = serachResultData;
		// Clicked positions refer to the old data, so they are cleared; mStatus is left as it is.
		mDataList = mSearchResult.getData();
		// 已点击的列表清空
		mIsClickSet.clear();
		// 通知改变
		notifyDataSetChanged();
	}

	/**
	 * 设置状态
	 * 
	 * @param n
	 * */
	public void setStatus(int n) {
		mStatus = n;
	}

	/**
	 * 搜索高级，特殊颜色
	 */
	public void setSpecialColor(String s) {
		// A null value turns keyword highlighting off, and a non-null value makes getView build
		// HTML titles.
		mSpecialColorContent = s;
	}

	/**
	 * 初始化列表布局
	 */
	public void setConvertViewId() {
		if (mode != MODE_JOURNAL) {
			mConvertViewId = R.layout.search_result_list_small;
		}
		else{
			mConvertViewId = R.layout.search_result_journal;
		}
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public CnkiServerData getItem(int position) {
		return (mDataList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;

		if (convertView == null) {
			convertView = mInflater.inflate(mConvertViewId, null);
		}

		// Even and odd rows alternate background colours; the background is set on every bind
		// because views are recycled.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		} else {
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		}

		text = (TextView)convertView.findViewById(R.id.search_index);
		// The displayed index is 1-based, so position 0 shows "1.".
		text.setText((position + 1) + ".");

		CnkiServerData data = getItem(position);

		text = (TextView)convertView.findViewById(R.id.search_title);
		String sHtml;
		if (mSpecialColorContent == null) {
			text.setText(data.getTitle());
			if (mIsClickSet.contains(position)) {
				text.setTextColor(CLICK_CHANGE_COLOR);
			} else {
				text.setTextColor(NORMAL_CLICK_COLOR);
			}
		} else {
			if (mIsClickSet.contains(position)) {
				sHtml = titleColorHtml(data.getTitle(), mSpecialColorContent, CLICK_CHANGE_COLOR_TEXT,
						KEY_WORD_COLOR_TEXT);
				// A null result means the key is empty or absent from the title, so the plain
				// title is shown in the click-state colour.
				if (sHtml == null) {
					text.setText(data.getTitle());
					text.setTextColor(CLICK_CHANGE_COLOR);
				} else {
					// Here the font tags supply the colours.
					text.setText(Html.fromHtml(sHtml));
				}
			} else {
				sHtml = titleColorHtml(data.getTitle(), mSpecialColorContent, NORMAL_CLICK_COLOR_TEXT,
						KEY_WORD_COLOR_TEXT);
				if (sHtml == null) {
					text.setText(data.getTitle());
					text.setTextColor(NORMAL_CLICK_COLOR);
				} else {
					text.setText(Html.fromHtml(sHtml));
				}
			}

		}

		text = (TextView)convertView.findViewById(R.id.search_creator);
		String s = data.getCreatorToOneHint();
		if (s != null) {
			text.setText(s);
		}

		text = (TextView)convertView.findViewById(R.id.search_download);
		// String.valueOf never yields null, so this text is always set.
		s = String.valueOf(data.getDownloadTime());
		if (s != null) {
			text.setText(s);
		}

		switch (mode) {
		case MODE_NOT_SHOW:
			text = (TextView)convertView.findViewById(R.id.search_source);
			// MODE_NOT_SHOW hides the source block, year and creator, and shows only the cited
			// count and date.
			convertView.findViewById(R.id.source_layout).setVisibility(View.GONE);
			convertView.findViewById(R.id.search_date_year).setVisibility(View.GONE);
			convertView.findViewById(R.id.search_creator).setVisibility(View.GONE);

			// 被引
			text = (TextView)convertView.findViewById(R.id.search_cited);
			s = String.valueOf(data.getCited());
			if (s != null) {
				text.setText(s);
			}

			// 发表时间
			text = (TextView)convertView.findViewById(R.id.search_date);
			s = data.getDate();
			if (s != null) {
				text.setText(s);
			}
			break;

		case MODE_JOURNAL: // 期刊
			// 创作者
			text = (TextView)convertView.findViewById(R.id.search_creator);
			// Journal mode overwrites the creator text set above with getCreatorToOne.
			text.setText(data.getCreatorToOne());
			break;
		case MODE_SHOW_NONCLICK:
		case MODE_NORMAL:
		// Unknown modes fall through to the normal layout's fields.
		default:
			text = (TextView)convertView.findViewById(R.id.search_source);
			s = data.getSource();
			if (s != null) {
				text.setText(s);
			}

			text = (TextView)convertView.findViewById(R.id.search_date_year);
			// -1 means no year, and the field is left empty.
			if (data.getYear() != -1) {
				// For example, a year of 2010 shows "2010", while -1 clears any text left over
				// from a recycled row.
				text.setText(String.valueOf(data.getYear()));
			} else {
				text.setText("");
			}

			text = (TextView)convertView.findViewById(R.id.search_cited);
			s = String.valueOf(data.getCited());
			if (s != null) {
				text.setText(s);
			}

			// 发表时间
			text = (TextView)convertView.findViewById(R.id.search_date);
			s = data.getDate();
			if (s != null) {
				text.setText(s);
			}
			break;
		}

		if (MODE_NORMAL == mode) {
			text = (TextView)convertView.findViewById(R.id.search_source);
			// The tag stores the position so mClick can read it back with getTag.
			text.setTag(position);
			text.setOnClickListener(mClick);

			View lable = convertView.findViewById(R.id.search_source_lable);
			lable.setTag(position);
			lable.setOnClickListener(mClick);
		}

		// 说明已经到列表底部
		if ((position + 1) == getCount() && mStatus == STATUS_NORMAL) {
			// The status is set before the query so that rebinding the last row while waiting does
			// not send a duplicate request.
			mStatus = STATUS_LOADING;
			// 下载数据
			s = mSearchResult.nextPage();
			// 存在下一页
			if (s != null) {
				// The page string serves both as the query and as the value the handler compares
				// against.
				DataQueryWebApi.addQuery(s, mHandler, s, 0);
			}
			// 没有下一页
			else {
				// With no next page, paging stops for good until the status is reset.
				mStatus = STATUS_COMPLETE;
			}
		}

		return convertView;
	}

	/**
	 * Records the click and redraws so the title turns purple, then stamps the set's non-zero type
	 * id onto the record before returning it.
	 */
	public CnkiServerData gotoDocumentDetail(int n) {
		mIsClickSet.add(n);
		notifyDataSetChanged();

		CnkiServerData data = mDataList.get(n);
		// 检索的是来源库
		if (mSearchResult.getTypeId() != 0) {
			data.setTypeId(mSearchResult.getTypeId());
		}
		return data;
	}

	/**
	 * 
	 * @Description 点击期刊来源库打开期刊列表
	 */
	private void initClickJournal() {
		// Routing depends on the set's type id: 1 opens the journal, 0 opens it only when the
		// item's own type id is 1, and any other value goes to document detail.
		mClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n = (Integer)v.getTag();
				// 期刊检索
				if (mSearchResult.getTypeId() == 1) {
					gotoJournalDetail(n);
				}
				// 全库检索
				else if (mSearchResult.getTypeId() == 0) {
					// 只有点击期刊才会打开列表
					if (getItem(n).getTypeId() == 1) {
						gotoJournalDetail(n);
					}
				} else {
					gotoDocumentDetail(n);
				}
			}
		};
	}

	View.OnClickListener mClick;

	public interface SearchResultListener {
		void gotoJournalDetail(String sSourcePY, String sSource);
	}

	SearchResultListener mListener = null;

	public void setListener(SearchResultListener listener) {
		mListener = listener;
	}

	private void gotoJournalDetail(int n) {
		// Without a listener, the click is ignored.
		if (mListener != null) {
			CnkiServerData data = mDataList.get(n);
			mListener.gotoJournalDetail(data.getSourcePY(), data.getSource());
		}
	}

	/**
	 * 带有特殊颜色的文字转html格式字符
	 * 
	 * @param sTitle
	 * @param sKey
	 * @param sTitleColor
	 * @param sKeyColor
	 * @return
	 */
	private String titleColorHtml(String sTitle, String sKey, String sTitleColor, String sKeyColor) {
		String s = "";

		int n = sTitle.length();
		int nKeyLength = sKey.length();
		// The first match is found up front so the method can return null early when there is
		// nothing to highlight.
		int nKeyPos = sTitle.indexOf(sKey);

		// 空关键词无法高亮，且会导致循环不前进
		if (nKeyLength == 0 || nKeyPos < 0 || nKeyPos >= n) {
			// An empty key would match at every index without the loop moving forward, so it is
			// rejected here.
			return null;
		}

		int nStart = 0;
		// For example, the title "abab" with key "b" gives a normal "a", a key "b", a normal "a"
		// and a key "b"; then nStart is 4, which equals the length, so no tail is added.
		do {
			// 关键词之前的title
			if (nKeyPos - nStart > 0) {
				s += "<font color=" + sTitleColor + ">" + sTitle.substring(nStart, nKeyPos) + "</font>";
			}

			// 关键词title, red
			s += "<font color=" + sKeyColor + ">" + sTitle.substring(nKeyPos, nKeyPos + nKeyLength) + "</font>";
			nStart = nKeyPos + nKeyLength;

			// The search resumes after the match, so overlaps are skipped; for example, "aaa" with
			// key "aa" highlights only the first two characters.
			nKeyPos = sTitle.indexOf(sKey, nStart);

		} while (nKeyPos >= 0 && nKeyPos < n);

		// 最后一个关键词之后的内容
		if (nStart < n) {
			// Any text after the last keyword keeps the title colour.
			s += "<font color=" + sTitleColor + ">" + sTitle.substring(nStart) + "</font>";
		}

		return s;
	}

	public void clear() {
		// The set, the shared list, the clicks and the status are all reset, so paging can start
		// again.
		mSearchResult.clear();
		mDataList.clear();
		mIsClickSet.clear();
		mStatus = STATUS_NORMAL;
		notifyDataSetChanged();
	}

}
