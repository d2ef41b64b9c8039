package com.drarorel.android.cajcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.App;
import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.util.JsonReader;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.server.CnkiArticle;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.view.SearchResultAdapter;
import com.drarorel.android.util.JSONReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The literature search screen (cajcloud.SearchActivity) against the article data of the local server. Nothing in
 * the app starts it, so after the app's start it is started by its intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiteratureSearchTest {

	private static SearchActivity open(MainActivity main) {
		return Robolectric.buildActivity(SearchActivity.class, new Intent(main, SearchActivity.class)).setup().get();
	}

	/** Types the keyword and taps the document type in the type grid; returns the titles of the result rows. */
	private static List<String> search(SearchActivity s, String keyword, int type) {
		((TextView) s.findViewById(R.id.search_text_content)).setText(keyword);
		AdapterView<?> grid = (AdapterView<?>) s.findViewById(R.id.gridview_searchtype);
		grid.performItemClick(null, type, type);
		return results(s, R.id.search_list_result, R.id.search_info);
	}

	private static List<String> results(SearchActivity s, int listId, int infoId) {
		TextView info = (TextView) s.findViewById(infoId);
		App.waitFor(() -> info.getText().toString().startsWith("共找到"));
		ListAdapter adapter = ((ListView) s.findViewById(listId)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((CnkiServerData) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/** Picks the entry of the drop-down list that the last tap opened (a MySpinner's or the sort order's). */
	private static void pick(int position) {
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) content.findViewById(R.id.listView1);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets a row of the advanced conditions: field, text, and the relation to the next row. */
	private static void condition(SearchActivity s, int row, int field, String text, int relation) {
		View v = ((ViewGroup) s.findViewById(R.id.search_senior_condition_list)).getChildAt(row);
		v.findViewById(R.id.search_senior_type_select).performClick();
		pick(field);
		((TextView) v.findViewById(R.id.search_condition_content)).setText(text);
		v.findViewById(R.id.search_senior_relation_select).performClick();
		pick(relation);
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void keywordAndTypeGiveSortedPagedResults() {
		SearchActivity s = open(App.start());
		App.shot(s, "search-0-start");
		// 期刊 with 技术 in the subject: the journals only (the conference paper on 水稻 is left out), most downloaded first
		List<String> titles = search(s, "技术", 1);
		assertEquals(8, titles.size());
		assertEquals("设施番茄水肥一体化技术", titles.get(0));
		assertEquals("共找到8条结果", ((TextView) s.findViewById(R.id.search_info)).getText().toString());
		App.shot(s, "search-1-results");

		// the sort popup: 发表时间 (newest first), then the same key again turns the order round
		App.click(s, R.id.order_btn);
		pick(1);
		assertEquals("水稻机插秧育秧技术", results(s, R.id.search_list_result, R.id.search_info).get(0));
		App.click(s, R.id.order_btn);
		pick(1);
		assertEquals("冬季猪舍环境控制", results(s, R.id.search_list_result, R.id.search_info).get(0));

		// back to the type grid
		App.click(s, R.id.btn_load_back);
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_types).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.search_result_content).getVisibility());

		// 文献 with 的: 11 records, pages of 10; scrolling to the last row loads the next page
		assertEquals(10, search(s, "的", 0).size());
		ListView list = (ListView) s.findViewById(R.id.search_list_result);
		list.setSelection(9);
		App.waitFor(() -> list.getAdapter().getCount() == 11);
	}

	/** A result row shown again for a result without a year shows no year, not the year of its last result. */
	@Test
	public void reusedRowOfResultWithoutYearShowsNoYear() {
		CnkiServerDataSet set = new CnkiServerDataSet();
		for (String year : new String[] { "2018", null }) {
			CnkiServerData d = new CnkiServerData();
			d.add(CnkiServerData.RDFPROPERTY_TITLE, "玉米" + year);
			if (year != null) {
				d.add(CnkiServerData.RDFPROPERTY_YEAR, year);
			}
			set.add(d);
		}
		SearchResultAdapter adapter = new SearchResultAdapter(RuntimeEnvironment.getApplication(), set, 0);
		View row = adapter.getView(0, null, null);
		assertEquals("2018", ((TextView) row.findViewById(R.id.search_date_year)).getText().toString());
		assertEquals("", ((TextView) adapter.getView(1, row, null).findViewById(R.id.search_date_year)).getText().toString());
	}

	@Test
	public void advancedConditionsCombineFields() {
		SearchActivity s = open(App.start());
		App.click(s, R.id.search_btn_senior);
		// 主题 水稻 并且 作者 李秀兰 非 篇名 防控
		condition(s, 0, 0, "水稻", 0);
		condition(s, 1, 3, "李秀兰", 2);
		condition(s, 2, 2, "防控", 0);
		App.click(s, R.id.search_senior_btn_start);
		assertEquals(Arrays.asList("水稻机插秧育秧技术"), results(s, R.id.senior_search_list_result, R.id.senior_search_info));
		App.shot(s, "search-2-senior");

		// back to the conditions: 主题 水稻 或者 作者 陈立新 非 篇名 防控
		App.click(s, R.id.btn_load_back);
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_senior_conditions).getVisibility());
		condition(s, 0, 0, "水稻", 1);
		condition(s, 1, 3, "陈立新", 2);
		App.click(s, R.id.search_senior_btn_start);
		assertEquals(Arrays.asList("仔猪腹泻的防治", "水稻机插秧育秧技术", "冬季猪舍环境控制"),
				results(s, R.id.senior_search_list_result, R.id.senior_search_info));
	}

	@Test
	public void emptyInputPromptsAndSearchesNothing() {
		SearchActivity s = open(App.start());
		App.click(s, R.id.search_btn_start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入检索内容", message(dialog));
		dialog.dismiss();
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_types).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.search_result_content).getVisibility());

		// the advanced search with no text in any condition prompts too and stays on the conditions
		App.click(s, R.id.search_btn_senior);
		App.click(s, R.id.search_senior_btn_start);
		AlertDialog senior = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(senior != dialog && senior.isShowing());
		assertEquals("请输入检索内容", message(senior));
		assertEquals(View.GONE, s.findViewById(R.id.search_senior_search_result).getVisibility());
	}

	/** A result whose store item lacks its data list, or is no object, is refused rather than crashing the screen. */
	@Test
	public void storeItemWithoutDataIsRefused() {
		String noData = "{\"recordCount\":\"1\",\"store\":[{\"instance\":\"YNKX_CACM:NYKJ201801001\"}]}";
		assertFalse(JSONReader.parseJsonForSearch(noData, new CnkiServerDataSet()));
		assertFalse(JSONReader.parseJsonForSearch("{\"recordCount\":\"1\",\"store\":[1]}", new CnkiServerDataSet()));
		assertNull(JSONReader.parseJsonForSubscribePinYinSource(noData));
	}

	@Test
	public void favouriteIsListedInLibraryAndSynced() throws Exception {
		String user = "s10_" + System.nanoTime();
		JSONObject register = new JSONObject().put("username", user).put("password", "pw10");
		assertTrue(new JSONObject(SyncUtility.httpPost("/users/register", register.toString())).getBoolean("result"));
		MainActivity main = App.start();
		App.login(main, user, "pw10");
		SearchActivity s = open(main);
		assertEquals("玉米密植高产技术要点", search(s, "玉米", 0).get(0));

		ListView list = (ListView) s.findViewById(R.id.search_list_result);
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("玉米密植高产技术要点", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Map<String, Object> record = BooksManager.lookupBookByInstance("journals:NYKJ201801001",
				MyBook.GetBooksManager().getBookData());
		assertNotNull(record);
		assertTrue(BooksManager.isFavorites(record));
		// the library lists it
		ListView shelf = (ListView) main.findViewById(R.id.mybook_list);
		App.waitFor(() -> {
			for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
				if ("玉米密植高产技术要点".equals(((Map<?, ?>) shelf.getAdapter().getItem(i)).get(BooksManager.NAME))) {
					return true;
				}
			}
			return false;
		});
		// and the sync puts it in the user's cloud favourites
		JSONObject get = new JSONObject().put("usertoken", AgencyLibraryApplication.GetSyncUtility().getToken())
				.put("name", "myfavorites").put("recid", "journals_NYKJ201801001");
		App.waitFor(() -> {
			try {
				return new JSONObject(SyncUtility.httpPost("/info/get", get.toString())).getJSONArray("data").length() > 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** A result set keeps the server's count for its next page; a condition set clones and joins terms as the query form. */
	@Test
	public void resultPagingConditionFilterAndArticleEquality() {
		CnkiServerDataSet set = new CnkiServerDataSet("u");
		set.add(CnkiServerDataSet.RECORDCOUNT, "11");
		set.add(new CnkiServerData());
		assertEquals(1, set.size());
		assertEquals("u&page=1", set.nextPage());

		CnkiServerDataSearchConditionSet terms = new CnkiServerDataSearchConditionSet();
		terms.setFields(new Boolean[] { false, false, true, true });
		terms.getSearchConditionData().get(0).setText("a");
		terms.getSearchConditionData().get(1).setText("b");
		terms.getSearchConditionData().get(1).mRelation = CnkiServerDataSearchCondition.RELATION_OR;
		assertEquals("&filter=dc:title eq a or dc:creator eq b",
				CnkiServerDataSearchConditionSet.GetFilterExceptRead(terms.clone().getSearchConditionData()));

		CnkiArticle a = new CnkiArticle(), b = new CnkiArticle();
		a.add(CnkiServerData.RDFPROPERTY_TITLE, "x");
		b.add(CnkiServerData.RDFPROPERTY_TITLE, "x");
		assertEquals(a, b);
	}

	/** A reply record whose instance has no type prefix is read whole by both JSON readers, without a crash. */
	@Test
	public void replyRecordWithoutTypePrefixIsRead() {
		String reply = "{\"recordCount\":\"1\",\"store\":[{\"instance\":\"NYKJ201801001\",\"data\":[]}]}";
		CnkiServerDataSet set = new CnkiServerDataSet();
		set.setTypeId(0);
		assertTrue(JsonReader.parseJsonForSearch(reply, set));
		assertEquals(1, set.size());
		set = new CnkiServerDataSet();
		set.setTypeId(0);
		assertTrue(JSONReader.parseJsonForSearch(reply, set));
		assertEquals("NYKJ201801001", set.getData().get(0).getInstanceId());
	}
}
