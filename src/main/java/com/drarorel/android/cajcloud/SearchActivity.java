/*
 * Drives a literature search screen with two modes: a simple keyword search and a "senior" search
 * built from several condition rows. Both modes write into one shared condition set, which is
 * turned into a query URL and queued with DataQueryWebApi. Answers come back through the static
 * handler msHandler, with a message code telling which list to fill. The handler parses an answer
 * into its list only if it belongs to the current data set. The view-state fields mViewId,
 * mViewSearchId and mViewSeniorId decide what the back action undoes, and tapping a result row
 * opens a dialog that can add the document to the favourites.
 */
package com.drarorel.android.cajcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.customwidget.ListLayout;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.view.MoreOrderGridAdapter;
import com.drarorel.android.view.MySpinner;
import com.drarorel.android.view.PopupJar;
import com.drarorel.android.view.SearchOrderPopupWindowListAdapter;
import com.drarorel.android.view.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		PopupJar.OnDismissListener {

	// 文件类型
	final int DOC_TYPE_FULLTEXT = 1;
	final int DOC_TYPE_SUBJECT = 0;
	final int DOC_TYPE_TITLE = 2;
	final int DOC_TYPE_CREATOR = 3;
	/**
	 * Of these constants, only DOC_TYPE_PUBLISHER is compared in this class: leaving the result
	 * view with it reshows the hidden controls and then resets mTypeId to DOC_TYPE_LIST_DEFAULT.
	 */
	final int DOC_TYPE_PUBLISHER = 6;

	final int DOC_TYPE_DCSUBJECTWORD = 4;
	final int DOC_TYPE_DESCRIPTION = 5;
	final int DOC_TYPE_LIST_DEFAULT = 0;

	// 查询界面
	private CnkiServerDataSearchConditionSet mConditionSet;
	/**
	 * Position of the chosen document type. The type spinner and the type grid set it, and both
	 * also copy it into mConditionSet so the next URL carries it.
	 */
	private int mTypeId;
	private int mLastViewId;
	/**
	 * Target of the current simple-search query. startSearch replaces it with a new instance for
	 * each query, so showSearchResult can tell a late answer to an older query by identity.
	 */
	private CnkiServerDataSet mDataSet;
	/**
	 * Same role as mDataSet for the senior search; searchByUrl replaces it for each query.
	 */
	private CnkiServerDataSet mSeniorDataSet;
	// 适配器
	private SearchResultAdapter resultAdapter;
	private SearchResultAdapter seniorResultAdapter;

	private static final String TAG = "SearchActivity";
	// 消息
	public static final int WEBAPI_MSG = 0;
	/**
	 * Message codes for msHandler. WEBAPI_MSG and SENIOR_SEARCH_RESULT_WEBAPI_MSG carry query
	 * answers for the two modes, and KEY_BACK triggers one back step; the handler built in
	 * onCreate reacts to these three.
	 */
	public static final int SUBCRIBE_SHOW = 1;
	public static final int SENIOR_SEARCH_RESULT_WEBAPI_MSG = 2;
	public static final int RESET_VIEW = 3;
	public static final int KEY_BACK = 4;
	public static final int EXTERNAL_SEARCH = 5;

	/**
	 * Sort key index used while the order popup has never been opened, and the first highlight
	 * given to its adapter.
	 */
	public static final int SEARCH_ORDER_DEFAULT = 3;

	/**
	 * Static so KeyBack and ResetView can post to it from other classes. Each onCreate replaces
	 * it, so it points at the newest instance, and it is null until the first onCreate.
	 */
	public static Handler msHandler = null;

	public final int TYPEID_IMAGE_LENGTH = 100;

	private SearchOrderPopupWindowListAdapter mSearchOrderAdapter = null;

	private String mCurentSearchContent = null;

	/**
	 * Keyword box; its dropdown suggestions come from the shared list UserData.mSearchHistoryList.
	 */
	private AutoCompleteTextView mSearchContent;

	final int NORMAL_TYPE = 0;
	final int HIGH_LIGHT_TYPE = 1;

	/**
	 * Moves the current keyword to the front of the search history, most recent first, and does
	 * nothing for an empty box. A new keyword also gets a fresh adapter so the dropdown sees it. A
	 * known keyword is only moved: history [b, a] with keyword a becomes [a, b], with no
	 * duplicate.
	 */
	@SuppressLint("HandlerLeak")
	private void addToSearchHistory() {
		String item = mSearchContent.getText().toString();
		if (item.length() == 0)
			return;
		int index = UserData.mSearchHistoryList.indexOf(item);
		if (index == -1) {
			UserData.mSearchHistoryList.add(0, item);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_dropdown_item,
					UserData.mSearchHistoryList);
			mSearchContent.setAdapter(adapter);
		} else {
			UserData.mSearchHistoryList.remove(index);
			UserData.mSearchHistoryList.add(0, item);
		}
	}

	/**
	 * Opens the history dropdown after one typed character, and also on a tap when the history is
	 * not empty, since the threshold alone needs typed input. The adapter is set here only if
	 * there is history; addToSearchHistory sets one later otherwise.
	 */
	private void initAutoComplete(AutoCompleteTextView autoComplete) {
		if (UserData.mSearchHistoryList.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_dropdown_item,
					UserData.mSearchHistoryList);
			autoComplete.setAdapter(adapter);
		}
		autoComplete
				.setDropDownBackgroundResource(R.drawable.general_popup_window_background);
		autoComplete.setThreshold(1);
		autoComplete
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}
				});
		autoComplete.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AutoCompleteTextView view = (AutoCompleteTextView) v;
					if (!view.isPopupShowing()
							&& UserData.mSearchHistoryList.size() > 0) {
						view.showDropDown();
					}
				}
				// Returning false lets the box still handle the tap itself, placing the cursor and
				// opening the keyboard.
				return false;
			}
		});
	}

	/**
	 * Wires the screen in order: msHandler first so queries have a reply target, then the keyword
	 * box and its triggers, the type spinner and grid, three condition rows for the senior search,
	 * the two result lists, and the buttons whose clicks go to onClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_small);
		msHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Query answers go to showSearchResult with the data set and views of their own
				// mode. KEY_BACK steps back in the senior screen while it is shown, otherwise in
				// the simple search.
				switch (msg.what) {
				case WEBAPI_MSG:
					showSearchResult(msg, mDataSet, R.id.search_list_result, R.id.search_info);
					break;
				case SENIOR_SEARCH_RESULT_WEBAPI_MSG:
					showSearchResult(msg, mSeniorDataSet, R.id.senior_search_list_result, R.id.senior_search_info);
					break;
				case KEY_BACK:
					if (mViewId == VIEW_SENIOR) {
						backSeniorSearchView(mViewSeniorId);
					} else {
						backToLastChildViewInSearch(mViewSearchId);
					}
					break;
				}
			}
		};

		// Initial empty data sets, so the handler has a current instance to compare with before
		// any query; each query replaces them.
		mDataSet = new CnkiServerDataSet();
		mSeniorDataSet = new CnkiServerDataSet();

		Button btn_search = (Button) findViewById(R.id.search_btn_start);

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addToSearchHistory();
				startSearch();
			}
		});

		mSearchContent = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		mSearchContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action starts a query; returning false leaves the
				// editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					addToSearchHistory();
					startSearch();
				}
				return false;
			}
		});

		mSearchContent
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Selecting a dropdown suggestion starts a search at once without
						// reordering the history.
						startSearch();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		initAutoComplete(mSearchContent);

		MySpinner filterTypeList = (MySpinner) findViewById(R.id.search_type_list);
		filterTypeList.setSelection(0);

		/**
		 * Document types
		 */
		MySpinner docSelectTypeList = (MySpinner) findViewById(R.id.search_type_select_spinner);
		docSelectTypeList.setOnItemSelectedListener(new MySpinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A new type is stored in the condition set; the query is rerun only while results
				// are shown, otherwise the type waits for the next search.
				mConditionSet.setTypeId(position);
				mTypeId = position;
				if (mViewSearchId == VIEW_RESULT) {
					startSearch();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
		docSelectTypeList.setSelection(0);
		mDataSet.setTypeId(0);
		mTypeId = 0;

		// Three condition rows with properties 0, 1 and 2, edited on the senior screen. The simple
		// search reuses row 0 for its keyword and clears the text of the rest.
		mConditionSet = new CnkiServerDataSearchConditionSet();
		// 0
		CnkiServerDataSearchCondition condition = new CnkiServerDataSearchCondition();
		condition.mProperty = 0;
		mConditionSet.add(condition);
		// 1
		condition = new CnkiServerDataSearchCondition();
		condition.mProperty = 1;
		mConditionSet.add(condition);
		// 2
		condition = new CnkiServerDataSearchCondition();
		condition.mProperty = 2;
		mConditionSet.add(condition);

		ListView list = (ListView) findViewById(R.id.search_list_result);
		list.setOnItemClickListener(this);

		ListView listSenior = (ListView) findViewById(R.id.senior_search_list_result);
		listSenior.setOnItemClickListener(this);

		// The grid labels are taken from search_type_select_list by position, so that array needs
		// at least as many entries as image has (seven), or array[i] throws.
		int[] image = { R.drawable.button_literature,
				R.drawable.button_journal, R.drawable.button_master,
				R.drawable.button_doctor, R.drawable.button_conferences,
				R.drawable.button_newspapers,
				R.drawable.button_referencebooks };
		String[] array = getResources().getStringArray(
				R.array.search_type_select_list);

		GridView gridview = (GridView) findViewById(R.id.gridview_searchtype);
		List<MoreOrderGridAdapter.GridData> types = new ArrayList<MoreOrderGridAdapter.GridData>();
		for (int i = 0; i < image.length; i++) {
			types.add(new MoreOrderGridAdapter.GridData(image[i], array[i]));
		}
		gridview.setAdapter(MoreOrderGridAdapter.createAdapter(this, types));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// A grid tap syncs the type into the spinner, the current data set and the
				// condition set, then searches with the keyword as it stands.
				mTypeId = position;
				MySpinner docSelectTypeList = (MySpinner) findViewById(R.id.search_type_select_spinner);
				docSelectTypeList.setSelection(position);
				mDataSet.setTypeId(position);
				mConditionSet.setTypeId(position);
				startSearch();
			}
		});

		Button order_btn = (Button) findViewById(R.id.order_btn);
		order_btn.setOnClickListener(this);
		// The order button starts with the download icon, sized to an order_edge_size square;
		// setCompoundDrawables draws nothing without explicit bounds.
		Drawable drawable = getResources().getDrawable(R.drawable.navi_download);

		int widthEdge = getResources().getDimensionPixelSize(
				R.dimen.order_edge_size);
		drawable.setBounds(0, 0, widthEdge, widthEdge);
		order_btn.setCompoundDrawables(null, null, drawable, null);

		findViewById(R.id.search_scan).setOnClickListener(this);
		findViewById(R.id.btn_load_back).setOnClickListener(this);
		findViewById(R.id.search_btn_senior).setOnClickListener(this);
		findViewById(R.id.search_senior_btn_start).setOnClickListener(this);

		findViewById(R.id.fragment_journal_view).setVisibility(View.GONE);
		findViewById(R.id.fragment_document_view).setVisibility(View.GONE);
	}

	/**
	 * Handles the buttons registered in onCreate: the order popup, back (posted through the
	 * handler), opening the senior screen with rows built from mConditionSet, and running the
	 * senior search.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_btn:
			showOrderWindow(v);
			break;
		case R.id.btn_load_back:
			KeyBack();
			break;
		case R.id.search_btn_senior:
			// 高级检索: 条件行由 mConditionSet 生成
			mViewId = VIEW_SENIOR;
			((ListLayout) findViewById(R.id.search_senior_condition_list)).initial(mConditionSet,
					ListLayout.MODE_MODIFY);
			findViewById(R.id.btn_load_back).setVisibility(View.VISIBLE);
			findViewById(R.id.search_general_view).setVisibility(View.GONE);
			findViewById(R.id.search_senior_view).setVisibility(View.VISIBLE);
			break;
		case R.id.search_senior_btn_start:
			// The edited rows are read back into mConditionSet before the URL is built;
			// senior_search with 0 is the path that sends a query.
			mConditionSet.readDataEx((ListLayout) findViewById(R.id.search_senior_condition_list));
			senior_search(0);
			break;
		default:
			break;
		}
	}

	// 类栏横向list选项单击响应回调函数
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves both result lists and the sort popup's list, told apart by view id.
		// Result rows open their document through the adapter of the list that was tapped.
		switch (parent.getId()) {
		case R.id.search_list_result:
			ListView l = (ListView) findViewById(R.id.search_list_result);
			SearchResultAdapter adapter = (SearchResultAdapter) l.getAdapter();
			showDocument(adapter.gotoDocumentDetail(position));
			break;
		case R.id.senior_search_list_result:
			ListView l2 = (ListView) findViewById(R.id.senior_search_list_result);
			SearchResultAdapter adapter2 = (SearchResultAdapter) l2
					.getAdapter();
			showDocument(adapter2.gotoDocumentDetail(position));
			break;
		case R.id.listView1:

			// Picking a new sort key highlights it and swaps the button icon. Picking the current key
			// again flips its direction. Either way the key and direction are stored in mConditionSet.
			if (position != mSearchOrderAdapter.getHighLightId()) {
				mSearchOrderAdapter.setHighLightId(position);
				Button order_btn = (Button) findViewById(R.id.order_btn);
				Drawable drawable = mSearchOrderAdapter.getImageNormal(
						position, 0);
				int widthEdge = getResources().getDimensionPixelSize(
						R.dimen.order_edge_size);
				drawable.setBounds(0, 0, widthEdge, widthEdge);
				order_btn.setCompoundDrawables(null, null, drawable, null);
			} else {
				// 更改排序
				mSearchOrderAdapter.changeOrder(position);
			}
			// The popup adapter holds the sort key and direction; the condition set copies them.
			// Example: with key 3 highlighted, tapping row 1 highlights 1 and swaps the icon, and
			// tapping row 1 again only flips getOrder().
			mConditionSet.setOrder(mSearchOrderAdapter.getHighLightId(),
					mSearchOrderAdapter.getOrder());
			if (mViewSearchId == VIEW_RESULT) {
				startSearch1();
			}

			break;
		}
	}

	// 菜单函数
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Static entry for the back action from other classes. Posting to msHandler runs the step on
	 * the handler's thread; it needs onCreate to have run, since msHandler is null before that.
	 */
	public static void KeyBack() {
		msHandler.sendEmptyMessage(KEY_BACK);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 搜索界面
	final int VIEW_SEARCH = 0;
	final int VIEW_SENIOR = 1;
	final int VIEW_JOURNAL = 2;
	final int VIEW_DOCUMENT = 3;

	/**
	 * These step values share 0 with VIEW_SEARCH, so a switch over mViewSearchId matches
	 * VIEW_SEARCH when the simple search is at its conditions step.
	 */
	final int VIEW_CONDITIONS = 0;
	final int VIEW_RESULT = 1;

	/**
	 * mViewId holds the shown screen (VIEW_SEARCH or VIEW_SENIOR); mViewSearchId and mViewSeniorId
	 * hold the step within each screen, conditions or results.
	 */
	private int mViewId = VIEW_SEARCH;

	private int mViewSearchId = VIEW_CONDITIONS;
	private int mViewSeniorId = VIEW_CONDITIONS;

	/**
	 * Back from the simple search: at the conditions step (value 0, matched as VIEW_SEARCH) it
	 * finishes the main activity; from results it restores the type view and clears the info line.
	 */
	private void backToLastChildViewInSearch(int viewId) {
		switch (viewId) {
		case VIEW_SEARCH:
			MainActivity.Finish();
			break;
		case VIEW_RESULT:
			mViewSearchId = VIEW_CONDITIONS;
			// backFromSearch runs before the publisher type is reset, so it still sees
			// DOC_TYPE_PUBLISHER and reshows the spinner, order button, field list and senior
			// button.
			backFromSearch();
			if (mTypeId == DOC_TYPE_PUBLISHER) {
				mTypeId = DOC_TYPE_LIST_DEFAULT;
			}
			TextView info = (TextView) findViewById(R.id.search_info);
			info.setText("");

			break;
		default:
			break;
		}
	}

	// 从搜索结果返回到类型选择界面
	private void backFromSearch() {
		// Shows the type grid again and hides the results, the info line and the back button.
		mViewSearchId = VIEW_CONDITIONS;
		findViewById(R.id.search_types).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_load_back).setVisibility(View.GONE);
		findViewById(R.id.search_result_content).setVisibility(View.GONE);
		findViewById(R.id.search_info).setVisibility(View.GONE);
		if (mTypeId == DOC_TYPE_PUBLISHER) {
			findViewById(R.id.search_type_select_spinner).setVisibility(
					View.VISIBLE);
			findViewById(R.id.order_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.search_type_list).setVisibility(View.VISIBLE);
			findViewById(R.id.search_btn_senior).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Reruns the query only when the simple result list has an adapter with at least one row, so
	 * changing the sort order before any results starts nothing.
	 */
	private void startSearch1() {
		ListView listView = (ListView) findViewById(R.id.search_list_result);
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}
		startSearch();
	}

	// 跳转到类查询界面
	private void startSearch() {
		// Builds the simple query from the keyword box and the chosen field, queues it and
		// switches to the result view; if the text view is missing, nothing happens.
		AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		if (text != null) {
			GeneralUtil.CloseSoftInput(this, text);
			// The keyword is the only condition of the query, in the field chosen in search_type_list.
			List<CnkiServerDataSearchCondition> conditions = mConditionSet.getSearchConditionData();
			// Clearing every row first drops text left over from the senior screen. An empty
			// keyword is then stored as null rather than as an empty string.
			for (CnkiServerDataSearchCondition c : conditions) {
				c.setText(null);
			}
			String keyword = text.getText().toString();
			conditions.get(0).mProperty = ((MySpinner) findViewById(R.id.search_type_list)).getCurId();
			conditions.get(0).setText(keyword.isEmpty() ? null : keyword);
			String url = mConditionSet.getUrl();
			if (url == null) {
				// 检索词为空: searchByUrl 提示输入检索内容
				searchByUrl(url);
				return;
			}
			// A fresh data set per query lets showSearchResult ignore late answers to an earlier
			// query by comparing msg.obj with the current mDataSet.
			mDataSet = new CnkiServerDataSet(url);
			mDataSet.setTypeId(mConditionSet.getTypeId());
			DataQueryWebApi.addQuery(url, msHandler, WEBAPI_MSG, mDataSet);
			mViewSearchId = VIEW_RESULT;
			findViewById(R.id.search_result_content)
					.setVisibility(View.VISIBLE);
			TextView info = (TextView) findViewById(R.id.search_info);
			info.setText(getResources().getString(R.string.text_searching));
			findViewById(R.id.search_types).setVisibility(View.GONE);
			findViewById(R.id.btn_load_back).setVisibility(View.VISIBLE);
			findViewById(R.id.search_info).setVisibility(View.VISIBLE);
			findViewById(R.id.search_scan).setVisibility(View.GONE);
		}
	}

	// 高级搜索
	// 跳转到搜索结果显示
	private void gotoSeniorSearchResultView() {
		// Switches the senior screen from condition editing to the result list;
		// backFromSeniorSearchResultView undoes it.
		mViewSeniorId = VIEW_RESULT;
		findViewById(R.id.search_senior_conditions).setVisibility(View.GONE);
		findViewById(R.id.search_senior_search_result).setVisibility(
				View.VISIBLE);
	}

	// 由搜索结果显示跳转到条件编辑
	private void backFromSeniorSearchResultView() {
		mViewSeniorId = VIEW_CONDITIONS;
		findViewById(R.id.search_senior_conditions).setVisibility(View.VISIBLE);
		findViewById(R.id.search_senior_search_result)
				.setVisibility(View.GONE);
		findViewById(R.id.senior_search_info).setVisibility(View.GONE);
	}

	/**
	 * Back in the senior screen: from conditions it returns to the simple screen, hiding the back
	 * button only if that screen is at its conditions step; from results it returns to condition
	 * editing.
	 */
	private void backSeniorSearchView(int viewId) {
		switch (viewId) {
		case VIEW_CONDITIONS:
			mViewId = VIEW_SEARCH;
			if (mViewSearchId == VIEW_CONDITIONS) {
				findViewById(R.id.btn_load_back).setVisibility(View.GONE);
			}
			findViewById(R.id.search_senior_view).setVisibility(View.GONE);
			findViewById(R.id.search_general_view).setVisibility(View.VISIBLE);
			break;
		case VIEW_RESULT:
			backFromSeniorSearchResultView();
			break;
		default:
			break;
		}

	}

	// compose the query url for senior search
	private boolean senior_search(int type) {
		// Only type 0 queries. It applies the popup's sort key and direction, or
		// SEARCH_ORDER_DEFAULT with false if the popup was never opened, and returns false when
		// searchByUrl rejects a null URL. Any other type only shows a dialog and returns false.
		boolean success = false;
		if (type == 0) {
			success = true;
			int nOrderId = SEARCH_ORDER_DEFAULT;
			boolean order = false;
			if (mSearchOrderAdapter != null) {
				nOrderId = mSearchOrderAdapter.getHighLightId();
				order = mSearchOrderAdapter.getOrder();
			}
			mConditionSet.setOrder(nOrderId, order);
			String url = mConditionSet.getUrl();
			if (!searchByUrl(url)) {
				return false;
			}
			TextView info = (TextView) findViewById(R.id.senior_search_info);
			info.setText(getResources().getString(R.string.text_searching));
			info.setVisibility(View.VISIBLE);
			gotoSeniorSearchResultView();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.text_subscribe))
					.setMessage(
							getResources().getString(R.string.text_empty_input))
					.setIcon(R.mipmap.reader)
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
		}
		return success;
	}

	/**
	 * start query
	 * 
	 * @param url
	 *            query url
	 * @return false if the url is null
	 */
	private boolean searchByUrl(String url) {
		// A null URL shows the empty-input dialog and returns false; startSearch calls it with
		// null just for that dialog. Otherwise the senior list is cleared and a new
		// mSeniorDataSet, typed like the condition set, is queued, so the answer comes back as
		// SENIOR_SEARCH_RESULT_WEBAPI_MSG.
		boolean success = false;
		if (url == null) {
			new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.text_input_error))
					.setMessage(
							getResources().getString(R.string.text_empty_input))
					.setIcon(R.mipmap.reader)
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
		} else {
			ListView listView = (ListView) findViewById(R.id.senior_search_list_result);
			SearchResultAdapter adapter = (SearchResultAdapter) listView
					.getAdapter();
			if (adapter != null) {
				adapter.clear();
			}
			int typeId = mConditionSet.getTypeId();
			mSeniorDataSet = new CnkiServerDataSet(url);
			mSeniorDataSet.setTypeId(typeId);
			DataQueryWebApi.addQuery(url, msHandler, SENIOR_SEARCH_RESULT_WEBAPI_MSG, mSeniorDataSet);
			success = true;
		}
		return success;
	}

	/**
	 * Shows the answer to the query of dataSet (an answer to an earlier query is dropped) as the
	 * rows of the list, with the record count in the info line.
	 */
	private void showSearchResult(Message msg, CnkiServerDataSet dataSet, int listId, int infoId) {
		if (msg.obj != dataSet) {
			return;
		}
		TextView info = (TextView) findViewById(infoId);
		// A failed parse changes only the info line and leaves the rows already in the list.
		if (!JSONReader.parseJsonForSearch(msg.getData().getString("result"), dataSet)) {
			info.setText(R.string.reader_request_failed);
			return;
		}
		// The count is formatted into text_search_result_count, and a new adapter is set on each
		// answer, so the list shows the current data set.
		info.setText(getResources().getString(R.string.text_search_result_count, dataSet.getRecordCount()));
		((ListView) findViewById(listId)).setAdapter(new SearchResultAdapter(this, dataSet, 0));
	}

	/**
	 * The document of a result row: its abstract, and adding it to the favourites, which the
	 * library lists and syncs.
	 */
	private void showDocument(final CnkiServerData data) {
		new AlertDialog.Builder(this)
				.setTitle(data.getTitle())
				.setMessage(data.getDescription())
				.setPositiveButton(R.string.text_add_favorites, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The favourite is saved, synced and the library view refreshed only when
						// addFavorites returns true. The book passed to the sync is looked up by
						// instance id in the manager's list.
						BooksManager manager = MyBook.GetBooksManager();
						if (manager.addFavorites(data)) {
							manager.saveBookList();
							AgencyLibraryApplication.GetSyncUtility().doSyncBookInfo(
									BooksManager.lookupBookByInstance(data.getInstanceIdEx(), manager.getBookData()));
							MyBook.RefreshView();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null).show();
	}

	/**
	 * Builds a new popup on each opening but creates the sort adapter once, so the highlight and
	 * direction persist between openings. Its list reports taps to this activity's onItemClick
	 * under the id listView1.
	 */
	@SuppressLint("InflateParams")
	private void showOrderWindow(View v) {
		PopupJar popupWindow = new PopupJar(this);
		if (mSearchOrderAdapter == null) {
			int[] imageIdNormal = { R.drawable.navi_order_subject,
					R.drawable.navi_publish_date, R.drawable.navi_cited,
					R.drawable.navi_download };
			int[] imageIdHightLight = { R.drawable.navi_order_subject_select,
					R.drawable.navi_publish_date_select,
					R.drawable.navi_cited_select, R.drawable.navi_download_select };
			String[] sortTypes = getResources().getStringArray(
					R.array.search_type_sort_list);
			mSearchOrderAdapter = new SearchOrderPopupWindowListAdapter(this,
					imageIdNormal, imageIdHightLight, sortTypes, SEARCH_ORDER_DEFAULT);
		}
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.general_popup_window_view, null);
		LinearLayout classView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.general_popup_window_classview, null);

		LinearLayout popupInView = (LinearLayout) contentView
				.findViewById(R.id.popup_in_view);

		ListView list = (ListView) classView.findViewById(R.id.listView1);
		list.setAdapter(mSearchOrderAdapter);
		list.setOnItemClickListener(this);

		// The class view was inflated without a parent, so its width comes from these params:
		// class_popupwindow_width wide, height wrapping its rows.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(
						R.dimen.class_popupwindow_width),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupInView.addView(classView, layoutParams);
		popupWindow.setRootView(contentView);

		popupWindow.setOnDismissListener(this);

		// Lets the popup window resize when the soft keyboard opens.
		popupWindow.mWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		popupWindow.show(v);
	}

	@Override
	public void onDismiss() {
	}

	/**
	 * Puts the given text into the keyword box and runs the simple search as if it were typed; it
	 * does not add the text to the history.
	 */
	private void externalSearch(String sContent) {
		AutoCompleteTextView textSearch = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		textSearch.setText(sContent);
		startSearch();
	}

	/**
	 * Posts RESET_VIEW with the new configuration as its obj when a handler exists; before the
	 * first onCreate it does nothing.
	 */
	public static void ResetView(Configuration newConfig) {
		if (msHandler != null) {
			Message message = msHandler.obtainMessage();
			message.what = RESET_VIEW;
			message.obj = newConfig;
			msHandler.sendMessage(message);
		}
	}
}
