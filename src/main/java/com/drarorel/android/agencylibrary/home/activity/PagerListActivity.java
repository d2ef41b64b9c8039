/*
 * Lists journal items one page at a time. initData chooses a search, all-items or by-category
 * request from the "search" extra and currentCode. The reply reaches handler, and parserData turns
 * each row's Name/Value cells into a PagerBean in bookDataList, which the adapter displays. A
 * footer pull calls loadMore for the next page while rows remain. The first tap on the classify
 * button fetches categories into classifyList and itemText, and the popup then lets the user pick
 * one, which restarts paging at page 1. Tapping a row records it in Scanrecord and opens
 * PaperDetailActivity with the bean under "pager".
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.adapter.PWBookListAdapter;
import com.drarorel.android.agencylibrary.home.adapter.PagerListAdapter;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.PagerClassifyBean;
import com.drarorel.android.agencylibrary.home.utils.CommonUtils;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PagerListActivity extends Activity implements View.OnClickListener, AbPullToRefreshView.OnFooterLoadListener {

    private LinearLayout back;
    private ImageView search;
    private TextView name;
    private LinearLayout classify;
    private Context context;
    private PopupWindow pw;
    private PagerListAdapter adapter;
    private ListView listview;
    /**
     * 1-based page index. Later pages are appended to bookDataList rather than replacing it.
     */
    private int currentPage = 1;
    /**
     * Not sent with any request; loadMore only uses it to judge whether rows remain. For example,
     * page 3 × 10 = 30 < count 42, so page 4 is fetched.
     */
    private int pageSize = 10;
    private ArrayList listBean;
    private ArrayList bookDataList;
    private AbPullToRefreshView mPullRefreshView;
    private TextView search_result_tv;
    private String search_tv;
    private TextView title;
    private TextView tv_num;
    private ImageView iv;
    /**
     * An empty string stands for "全部" (no category). It is set from the popup selection and read
     * by initData.
     */
    private String currentCode = "";
    private LinearLayout classify_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookslist);
        context = this;
        // Null when the screen is not a search. A non-null value switches both the layout and
        // initData into search mode.
        search_tv = getIntent().getStringExtra("search");
        initView();
    }

    private void initView() {
        back = (LinearLayout) findViewById(R.id.back);
        search = (ImageView) findViewById(R.id.search);
        name = (TextView) findViewById(R.id.name);
        name.setText("期刊");
        classify = (LinearLayout) findViewById(R.id.classify);
        mPullRefreshView = (AbPullToRefreshView) findViewById(R.id.mPullRefreshView);
        listview = (ListView) findViewById(R.id.listview);
        title = (TextView) findViewById(R.id.title);
        iv = (ImageView) findViewById(R.id.iv);
        classify_ll = (LinearLayout) findViewById(R.id.classify_ll);
        search_result_tv = (TextView) findViewById(R.id.search_result_tv);
        tv_num = (TextView) findViewById(R.id.tv_num);

        back.setOnClickListener(this);
        search.setOnClickListener(this);
        classify.setOnClickListener(this);
        // One PopupWindow is reused by every showPW call, which replaces its content and listeners
        // each time.
        pw = new PopupWindow(context);

        // Only the footer "load more" gesture is active; pull-down refresh is turned off.
        mPullRefreshView.setPullRefreshEnable(false);
        mPullRefreshView.setOnFooterLoadListener(this);
        mPullRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        listBean = new ArrayList();
        bookDataList = new ArrayList();
        // Must exist before classifyHandler appends categories to it.
        classifyList = new ArrayList();
        //设置适配器
        adapter = new PagerListAdapter(context, bookDataList);
        listview.setAdapter(adapter);
        //listview的条目点击事件
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to bookDataList because the adapter was built over
                // that same list.
                PagerBean bean = (PagerBean) bookDataList.get(position);
                Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.MAGAZINE);
                Intent intent = new Intent(context, PaperDetailActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("pager", bean);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });
        if (search_tv != null) {//如果是搜索的话,不显示分类选项，并设置搜索结果提示
            classify_ll.setVisibility(View.GONE);
            search_result_tv.setVisibility(View.VISIBLE);
            search_result_tv.setText("正在搜索中...");
        } else {
            classify_ll.setVisibility(View.VISIBLE);
            search_result_tv.setVisibility(View.GONE);
        }
        // Index 0 is always "全部". A popup position p above 0 therefore maps to classifyList entry
        // p - 1.
        itemText = new ArrayList();
        itemText.add("全部");
        // The first request uses page 1 with the empty currentCode, or the search term if one was
        // given.
        initData(search_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search:
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("classify", "期刊");
                startActivity(intent);
                break;
            case R.id.classify:
                // A size of 1 means only "全部" is present. Categories are fetched and classifyHandler
                // opens the popup. An empty response leaves the size at 1, so the next tap fetches
                // again.
                if (itemText == null || itemText.size() <= 1) {
                    try {
                        BookListData.getPagerClassifyData(classifyHandler);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (itemText.size() > 1) {
                    showPW(classify, title, iv, itemText);
                }

                break;
        }
    }

    private ArrayList<String> itemText;

    /**
     * ll anchors the popup, tv shows the chosen label and iv shows the arrow state. The list items
     * become the popup's rows.
     */
    private void showPW(LinearLayout ll, TextView tv, ImageView iv, ArrayList<String> list) {
        //添加布局
        View view = View.inflate(context, R.layout.pw_book_list, null);
        ListView listview = (ListView) view.findViewById(R.id.listview);
        PWBookListAdapter adapter = new PWBookListAdapter(context, list);
        listview.setAdapter(adapter);
        LinearLayout bottom = (LinearLayout) view.findViewById(R.id.bottom);
        // The arrow points up while the popup is open. The dismiss listener below turns it back
        // down however the popup closes.
        iv.setBackgroundResource(R.drawable.arrow_up);
        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        /**
         * 设置pw消失的监听，根据背景的不同切换右端的图片(up，down)
         */
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                iv.setBackgroundResource(R.drawable.arrow_down);
            }
        });
        //设置点击事件
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {//根据所属分类请求相应的数据
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the index already stored only closes the popup.
                if (currentPosition != position) {
                    // isSetFirst is set to true so parserData replaces the list and scrolls to the
                    // top instead of appending.
                    currentPosition = position;
                    isSetFirst = true;
                    String string = list.get(position);
                    tv.setText(string);
                    currentPage = 1;
                    // The old category's rows are cleared at once so they are not shown while the
                    // new reply is pending.
                    bookDataList.clear();
                    PagerListActivity.this.adapter.notifyDataSetChanged();
                    if (position == 0) {//选中“全部”，currentS设为"";
                        currentCode = "";
                        try {
                            BookListData.getPagerListData(handler, currentPage);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Offset by one because itemText begins with "全部", which has no
                        // classifyList entry.
                        PagerClassifyBean bean = classifyList.get(position - 1);
                        currentCode = bean.getAgricultureProject();
                        try {
                            BookListData.getPagerDataByClassify(handler, currentPage, currentCode);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                pw.dismiss();
            }
        });

        pw.setContentView(view);
        pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pw.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        pw.setFocusable(true);
        //透明背景
        pw.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // 显示位置与自身定义高度一致
        int height = pw.getHeight();
        pw.update();

        pw.showAsDropDown(ll, 0, height);
    }

    /**
     * Total row count from the last response.
     */
    private int count = 0;
    /**
     * Starts at -1 so that the first selection, including "全部" at 0, always triggers a request.
     */
    private int currentPosition = -1;
    /**
     * Tells parserData whether the next reply is a first page, which replaces the list, or a later
     * page, which is appended.
     */
    private boolean isSetFirst = true;


    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        loadMore();
    }

    public void loadMore() {
        // For example, with pageSize 10 and count 25: page 2 gives 20 < 25, so page 3 is
        // requested. Page 3 gives 30 ≥ 25, so only the toast is shown.
        if (currentPage * pageSize < count) {
            // Without a network initData sends nothing, so the page is kept for the next try.
            if (CommonUtils.isNetworkConnected(context)) {
                currentPage++;
            }
            // Cleared so that parserData appends the incoming page to the rows already shown.
            isSetFirst = false;
            initData(search_tv);
        } else {
            CommonUtils.showToast(this, "无更多数据");
        }
        // The footer's loading state is ended on every path, whether or not a request was sent.
        mPullRefreshView.onFooterLoadFinish();
    }

    /**
     * 初始化数据
     *
     * @param search_tv
     */
    public void initData(String search_tv) {
        // When offline, only a notice is shown and no request is sent.
        if (CommonUtils.isNetworkConnected(context)) {
            // A search term takes priority over any category. An empty currentCode means no category
            // is selected.
            if (search_tv != null) {//如果是在搜索的话，获取搜索结果
                try {
                    BookListData.getPagerDataBySearch(handler, currentPage, search_tv);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if ("".equals(currentCode)) {//未选择分类时获取全部列表数据
                        BookListData.getPagerListData(handler, currentPage);
                    } else {
                        BookListData.getPagerDataByClassify(handler, currentPage, currentCode);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            CommonUtils.show(context, "网络状态异常");
        }
    }

    /**
     * 解析返回的数据
     *
     * @param result
     */
    public void parserData(String result) {
        Gson gson = new Gson();
        // Gson returns null for a null or empty string, which leads to the "无数据" branch.
        BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
        if (bookListBean != null) {
            // Refreshed on every reply, so loadMore always compares against the latest total.
            count = bookListBean.Count;
            tv_num.setText("共" + count + "个");
            search_result_tv.setText("共搜索到 " + Html.fromHtml("<font color=\"#ff0000\">" + search_tv + "</font>") + " " + count + "条");
            ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
            // Each row is a list of Name/Value cells. Names other than the four matched here are
            // ignored. "#" and "$" are stripped from titles, so "#a$b" becomes "ab".
            for (BookListBean.BookBean i : bookBean) {
                ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                PagerBean bean = new PagerBean();
                for (BookListBean.BookInfo b : bookInfo) {
                    if ("Id".equals(b.Name)) {
                        bean.setId(b.Value);
                    } else if ("NewYearIssue".equals(b.Name)) {
                        bean.setNewYearIssue(b.Value);
                    } else if ("SpecialCode".equals(b.Name)) {
                        bean.setSpecialCode(b.Value);
                    } else if ("Title".equals(b.Name)) {
                        bean.setTitle(b.Value.replace("#", "").replace("$", ""));
                    }
                }
                listBean.add(bean);
            }
            // listBean only stages one page. It is cleared after being appended so the next page
            // does not re-add these rows. A first page replaces the list, so the reply to a
            // category chosen before the last one's arrived is not kept with it.
            if (isSetFirst) {
                bookDataList.clear();
            }
            bookDataList.addAll(listBean);
            adapter.notifyDataSetChanged();
            if (isSetFirst) {
                // Only a first page scrolls to the top, so an appended page keeps the user's
                // scroll position.
                listview.setSelection(0);//跳到第一个位置
            }
            listBean.clear();
        } else {
            search_result_tv.setText("无数据");
        }
    }

    /**
     * Created when the activity is constructed, so parserData runs on the main thread. The reply
     * text is read from the "result" key of the message data.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String result = msg.getData().getString("result");
            parserData(result);
        }
    };
    private ArrayList<PagerClassifyBean> classifyList ;

    /**
     * Parses the category reply with the same row and cell layout as the item list, then opens the
     * popup directly.
     */
    private Handler classifyHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String result = msg.getData().getString("result");
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            if (bookListBean != null) {
                ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
                for (BookListBean.BookBean i : bookBean) {
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    PagerClassifyBean bean = new PagerClassifyBean();
                    for (BookListBean.BookInfo b : bookInfo) {
                        if ("AgricultureProject".equals(b.Name)) {
                            bean.setAgricultureProject(b.Value);
                        } else if ("Classification".equals(b.Name)) {
                            bean.setClassification(b.Value);
                        }
                    }
                    // classifyList and itemText grow together, which keeps the one-position offset
                    // that showPW's item listener relies on.
                    classifyList.add(bean);
                    itemText.add(bean.getClassification());
                }
                showPW(classify, title, iv, itemText);
            }
        }
    };
}
