package com.drarorel.android.agencylibrary.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.activity.PagerDetailInfoActivity;
import com.drarorel.android.agencylibrary.home.activity.SearchActivity;
import com.drarorel.android.agencylibrary.home.adapter.HomeListAdapter;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.PagerDirector_lBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.home.view.PullDragLayout;
import com.drarorel.android.agencylibrary.home.view.ScrollTab;
import com.drarorel.android.agencylibrary.home.view.ViewUtils;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.server.CnkiArticlesDownloadManager;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.GetArticleData;
import com.drarorel.android.util.CustomBase64;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.MessageHolder;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import zxing.com.zxing.activity.CaptureActivity;

/**
 * Acts as its own click listener for the search box and the scan icon; tab clicks, list scrolls
 * and list touches use anonymous listeners set up in initView.
 */
public class HomeFragment extends Fragment implements View.OnClickListener{
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in doResult;
     * results with any other request code are ignored.
     */
    public static final int CPATURE_ACTIVITY = 0;
    /**
     * What code of the message obtained from mHandler and handed to the journal download dialog as
     * its dismiss message.
     */
    public static final int DIALOG_DISMISS = 17;
    /**
     * What code under which DownloadUtility reports the journal cover download to mHandler; only a
     * DOWN_COMPLETE status in arg1 leads to onDownloadCover.
     */
    public static final int DOWNLOAD_COVER = 18;
    /**
     * What code for the JSON description fetched after a journal QR scan; mHandler sends
     * DOWN_COMPLETE to onDownloadQrInfo and DOWN_ERROR to a toast.
     */
    public static final int DOWNLOAD_QR_INFO = 16;

    private String TAG = "HomeFragment";

    /**
     * Drag container around the list; it is closed on each jump to a section and opened by 89 dp
     * once loading ends.
     */
    private PullDragLayout pulldrag;
    private ScrollTab scrolltab;
    private ListView home_list;
    /**
     * Tab labels in the same order as the dataList keys 0 to 4 filled by handler1 to handler5.
     */
    private ArrayList<String> itemText;
    /**
     * Last first-visible row pushed to the tab strip; -1 means none, so the next user scroll
     * always updates the tab.
     */
    private int currentPosition = -1;//上一个itemPosition
    private HomeListAdapter adapter;
    /**
     * Section lists keyed 0 to 4, shared by reference with the adapter. It is replaced with a new
     * map each time initView runs, and being static it is reachable without a fragment instance,
     * holding the map of the most recently created view.
     */
    public static HashMap<Integer,ArrayList> dataList;
    /**
     * True while the user drives the list; set false after a programmatic jump so the scroll
     * callbacks that jump causes do not move the tab back, and set true again on the next touch.
     */
    private boolean isScroll = true;//是否是手动滑动列表
    private ImageView scan;
    private LinearLayout search;
    /**
     * Set only at the end of handler5, after every step of the five-request chain has run.
     */
    private boolean dataLoaded = false;
    /**
     * Host activity captured in onCreate; the adapter, toasts and dialogs all use it.
     */
    private Context context;
    /**
     * What code for a jump request queued by gotoIndicateItem; arg1 carries the section index.
     */
    public static final int GOTOINDICATEITEM = 1;
    private Intent intent;

    /**
     * Inflated body of the journal download dialog, looked up again for the title, size text and
     * cover once the info download finishes.
     */
    private View journal_download_confirm;
    /**
     * Null until the first journal QR scan; onDownloadQrInfo and onDownloadCover do nothing while
     * it is null.
     */
    private AlertDialog journal_download_confirm_dlg;
    /**
     * Journal details from the latest scan; replaced on each scan and read by the dialog's
     * download button.
     */
    public JournalQrDown journalqrdown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here, before onCreateView, because initView hands it to the adapter.
        context = getActivity();
    }

    //判断数据是否加载完成
    public boolean getDataLoaed() {
        // Becomes true only once handler5 has finished, so callers can tell whether the list holds
        // the loaded sections.
        return dataLoaded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment framework adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // initView also starts the data load, so every newly created view triggers a fresh
        // five-request chain.
        initView(view);
        return view;

    }

    private void initView(View view) {
        search = (LinearLayout) view.findViewById(R.id.search);
        scan = (ImageView) view.findViewById(R.id.scan);
        search.setOnClickListener(this);
        scan.setOnClickListener(this);

        pulldrag = (PullDragLayout) view.findViewById(R.id.pulldrag);
        scrolltab = (ScrollTab) view.findViewById(R.id.scrolltab);
        home_list = (ListView) view.findViewById(R.id.home_list);
        // A fresh map per view; the adapter receives this same instance, so later puts by the
        // handlers appear after notifyDataSetChanged.
        dataList = new HashMap<Integer, ArrayList>();
        adapter = new HomeListAdapter(context, pulldrag, dataList);
        home_list.setAdapter(adapter);
        //添加滑动切换效果
        scrolltab.setTabSelectColor(Color.rgb(42, 131, 211));
        scrolltab.setTabBackgroundResource(R.drawable.tabitem_bg);
        scrolltab.setTabLayoutBackgroundResource(R.mipmap.slide_top);
        // Five labels, one per section key 0 to 4 in dataList.
        itemText = new ArrayList<String>();
        itemText.add("图书");
        itemText.add("期刊");
        itemText.add("视频");
        itemText.add("图片");
        itemText.add("问答");
        scrolltab.addItemViews(itemText);
        //设置滑动标签点击事件
        scrolltab.setOnTabItemClickListener(new ScrollTab.OnTabItemClickListener() {
            @Override
            public void tabItemOnclick(int position) {
                // The tab position is used directly as the list row. Turning off isScroll keeps
                // the resulting onScroll calls from touching the tab, and resetting
                // currentPosition makes the next user scroll re-sync.
                home_list.setSelection(position);
                pulldrag.setStatus(PullDragLayout.Close);
                isScroll = false;
                currentPosition = -1;
            }
        });
        //设置Listview滑动事件
        home_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a changed first row during a user scroll moves the tab: scrolling from row
                // 1 to row 2 sets tab 2 once, and later callbacks while row 2 stays first do
                // nothing.
                if (firstVisibleItem != currentPosition && isScroll == true) {
                    currentPosition = firstVisibleItem;
                    scrolltab.setCurrentItem(currentPosition);
                }
            }
        });
        //ListView触摸事件
        home_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the ListView, which still scrolls normally;
                // the only effect is to turn tab syncing back on.
                isScroll = true;
                return false;
            }
        });

        initData();
    }

    /**
     * Public so the load can be restarted; each call starts the whole chain again from books.
     */
    public void initData() {
        try {
            // Starts the chain with the book request; every section is requested with the same
            // arguments 0 and 6. If this throws, the chain never starts and dataLoaded stays
            // false.
            BookListData.getBookListData(handler1,0, 6);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; parsing and the next request happen there.
     */
    private Handler handler1 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The reply JSON is read from the message bundle under the key result; Gson returns
            // null for a null string, which skips the parsing block.
            String result = msg.getData().getString("result");
            Gson gson = new Gson();
            // All five sections use the same reply shape: Rows is a list of rows, each with Cells
            // of Name/Value pairs.
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            System.out.println(result);
            ArrayList<BooksBean> bookBeanData = new ArrayList<BooksBean>();
            if(bookListBean != null && bookListBean.Rows != null) {
                ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
                for(BookListBean.BookBean i : bookBean){
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    // One BooksBean per row; cells whose names are not listed below are ignored,
                    // and missing ones leave that field unset.
                    BooksBean bean = new BooksBean();
                    for(BookListBean.BookInfo b : bookInfo){
                        if("BookNo".equals(b.Name)){
                            bean.setBookNo(b.Value);
                        } else if("BookTitle".equals(b.Name)){
                            // '#' and '$' are stripped from titles, so a value such as '#Title$'
                            // is stored as 'Title'.
                            bean.setBookTitle(b.Value.replace("#","").replace("$",""));
                        } else if("Creator".equals(b.Name)){
                            bean.setCreator(b.Value);
                        } else if("PublishDate".equals(b.Name)){
                            bean.setPublishDate(b.Value);
                        } else if("Publisher".equals(b.Name)){
                            bean.setPublisher(b.Value);
                        } else if("PublicationPlace".equals(b.Name)){
                            bean.setPublicationPlace(b.Value);
                        } else if("ISBN".equals(b.Name)){
                            bean.setISBN(b.Value);
                        } else if("Price".equals(b.Name)){
                            bean.setPrice(b.Value);
                        } else if("PageNo".equals(b.Name)){
                            bean.setPageNo(b.Value);
                        } else if("Size".equals(b.Name)){
                            bean.setSize(b.Value);
                        } else if("BookCategoryCode".equals(b.Name)){
                            bean.setBookCategoryCode(b.Value);
                        }
                    }
                    bookBeanData.add(bean);
                }
                // Key 0 is written only when the reply parsed with rows; otherwise the section
                // gets no entry, yet the chain below still continues.
                dataList.put(0, bookBeanData);
            }

            try {
                // Next step of the chain; requesting journals only after books are stored keeps
                // the requests one at a time.
                BookListData.getPagerListData(handler2,0,6);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler handler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            ArrayList<PagerBean> beanData = new ArrayList<PagerBean>();
            if(bookListBean != null && bookListBean.Rows != null) {
                ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
                for(BookListBean.BookBean i : bookBean){
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    // Journal rows keep only id, year/issue, special code and the cleaned title.
                    PagerBean bean = new PagerBean();
                    for(BookListBean.BookInfo b : bookInfo){
                        if("Id".equals(b.Name)){
                            bean.setId(b.Value);
                        } else if("NewYearIssue".equals(b.Name)){
                            bean.setNewYearIssue(b.Value);
                        } else if("SpecialCode".equals(b.Name)){
                            bean.setSpecialCode(b.Value);
                        } else if("Title".equals(b.Name)){
                            bean.setTitle(b.Value.replace("#","").replace("$",""));
                        }
                    }
                    beanData.add(bean);
                }
                // Key 1 holds the journal section, matching the second tab label.
                dataList.put(1,beanData);
            }

            try {
                // Videos are requested only now, after journals are stored.
                BookListData.getVideoListData(handler3, 0, 6);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler handler3 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            ArrayList<VideoBean> beanData = new ArrayList<VideoBean>();
            if(bookListBean != null && bookListBean.Rows != null) {
                ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
                for(BookListBean.BookBean i : bookBean){
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    VideoBean bean = new VideoBean();
                    for(BookListBean.BookInfo b : bookInfo){
                        if("ColumnName".equals(b.Name)){
                            bean.setColumnName(b.Value);
                        } else if("Duration".equals(b.Name)){
                            bean.setDuration(b.Value);
                        } else if("Id".equals(b.Name)){
                            bean.setId(b.Value);
                        } else if("ShowName".equals(b.Name)){
                            bean.setShowName(b.Value.replace("#","").replace("$",""));
                        } else if("BroadCastDate".equals(b.Name)){
                            bean.setBroadCastDate(b.Value);
                        } else if("ShowInfo".equals(b.Name)){
                            bean.setShowInfo(b.Value);
                        } else if("SubjectCode".equals(b.Name)){
                            bean.setSubjectCode(b.Value);
                        }
                    }
                    beanData.add(bean);
                }
                // Key 2 holds the video section, matching the third tab label.
                dataList.put(2,beanData);
            }

            try {
                // Pictures are requested only now, after videos are stored.
                BookListData.getPhotoListData(handler4,0,6);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler handler4 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            ArrayList<PhotoBean> beanData = new ArrayList<PhotoBean>();
            if(bookListBean != null && bookListBean.Rows != null) {
                ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
                for(BookListBean.BookBean i : bookBean){
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    PhotoBean bean = new PhotoBean();
                    for(BookListBean.BookInfo b : bookInfo){
                        if("PicFormat".equals(b.Name)){
                            bean.setPicFormat(b.Value);
                        } else if("PicIndexID".equals(b.Name)){
                            bean.setPicIndexID(b.Value);
                        } else if("PicIndexNum".equals(b.Name)){
                            bean.setPicIndexNum(b.Value);
                        } else if("PicIndexTheme".equals(b.Name)){
                            bean.setPicIndexTheme(b.Value.replace("#", "").replace("$", ""));
                        } else if("SubjectName".equals(b.Name)){
                            bean.setSubjectName(b.Value);
                        } else if("PicIndexThemeIntroduce".equals(b.Name)){
                            bean.setPicIndexThemeIntroduce(b.Value);
                        } else if("PicIndexThemeKeyWords".equals(b.Name)){
                            bean.setPicIndexThemeKeyWords(b.Value);
                        } else if("SubjectCode".equals(b.Name)){
                            bean.setSubjectCode(b.Value);
                        }
                    }
                    beanData.add(bean);
                }
                // Key 3 holds the picture section, matching the fourth tab label.
                dataList.put(3,beanData);
            }


            try {
                // The last request; its handler ends the chain.
                BookListData.getAnswerListData(handler5,0,6);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Final handler of the chain: it stores the Q&A section, then does the one-time UI work that
     * needs all sections present.
     */
    private Handler handler5 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            ArrayList<AnswerBean> beanData = new ArrayList<AnswerBean>();
            if(bookListBean != null && bookListBean.Rows != null) {
                ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
                for(BookListBean.BookBean i : bookBean){
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    AnswerBean bean = new AnswerBean();
                    for(BookListBean.BookInfo b : bookInfo){
                        if("CODE".equals(b.Name)){
                            bean.setCODE(b.Value);
                        } else if("IMG".equals(b.Name)){
                            bean.setIMG(b.Value);
                        } else if("LEVEL".equals(b.Name)){
                            bean.setLEVEL(b.Value);
                        } else if("NAME".equals(b.Name)){
                            bean.setNAME(b.Value.replace("#","").replace("$",""));
                        } else if("SEQ".equals(b.Name)){
                            bean.setSEQ(b.Value);
                        } else if("INTRODUCTION".equals(b.Name)){
                            bean.setINTRODUCTION(b.Value);
                        }
                    }
                    beanData.add(bean);
                }
                // Key 4 holds the Q&A section, matching the fifth tab label.
                dataList.put(4,beanData);
            }

            // A single refresh after all five steps, covering whichever sections actually parsed.
            adapter.notifyDataSetChanged();
            dataLoaded = true;

            // The host must supply an argument bundle. An index of 1 to 4 jumps to that section,
            // while 0, a missing key (read as 0) or an out-of-range value starts at the top.
            Bundle bundle = getArguments();
            int index = bundle.getInt("index");
            if(index>0 && index<5) {
                scrolltab.setCurrentItem(index);
                home_list.setSelection(index);
                pulldrag.setStatus(PullDragLayout.Close);
                isScroll = false;
            } else {
                home_list.setSelection(0);
                scrolltab.setCurrentItem(0);
            }
            // Closing and then opening by 89 dp, converted with dip2px, leaves the drag layout in
            // the same partly open state whichever branch ran.
            pulldrag.setStatus(PullDragLayout.Close);
            pulldrag.open(ViewUtils.dip2px(context,89.0F));
        }
    };




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 跳转到指定列表条目
     *
     * @param index
     */
    public void gotoIndicateItem(int index) {
        // Posts instead of acting directly, so the jump runs on mHandler's thread after any
        // pending messages; sending a Handler message is allowed from any thread.
        Message msg = mHandler.obtainMessage();
        msg.what = GOTOINDICATEITEM;
        msg.arg1 = index;
        mHandler.sendMessage(msg);
    }

    /**
     * Shared by the section jump and both DownloadUtility jobs; arg1 carries either the section
     * index or the download status.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GOTOINDICATEITEM:
                    // Accepts 0 to 4, unlike the startup argument in handler5, which treats 0 as
                    // the default; out-of-range values are dropped silently.
                    if(msg.arg1>-1 && msg.arg1<5) {
                        scrolltab.setCurrentItem(msg.arg1);
                        home_list.setSelection(msg.arg1);
                        pulldrag.setStatus(PullDragLayout.Close);
                        isScroll = false;
                    }
                    break;

                case DOWNLOAD_QR_INFO:
                    // A complete download goes to onDownloadQrInfo; the break keeps it from
                    // reaching the error check.
                    if (msg.arg1 == DownloadUtility.DOWN_COMPLETE) {
                        onDownloadQrInfo(msg.obj);
                        break;
                    }
                    if (msg.arg1 == DownloadUtility.DOWN_ERROR) {
                        // A failed info download only shows a toast; the dialog stays open.
                        Toast.makeText(context,
                                getResources().getString(R.string.text_cannot_get_url), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case DOWNLOAD_COVER:
                    if (msg.arg1 == DownloadUtility.DOWN_COMPLETE) {
                        // Cover statuses other than complete are ignored, leaving the dialog
                        // without an image.
                        onDownloadCover(msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.search:
                intent = new Intent(context,SearchActivity.class);
                startActivity(intent);
                break ;
            case R.id.scan: {
                Intent scanIntent = new Intent(context, CaptureActivity.class);
                // The scanner's answer comes back through onActivityResult under CPATURE_ACTIVITY.
                startActivityForResult(scanIntent, CPATURE_ACTIVITY);
                break ;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        doResult(requestCode, resultCode, data);
    }

    private void doResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; only a non-null data intent with the scanner's request code
        // is handled, and the scanned text is read from its result extra.
        if (data != null) {
            switch (requestCode) {
                case CPATURE_ACTIVITY: {
                    String s = data.getStringExtra("result");
                    doScanResult(s);
                    break;
                }
                default:
                    break;
            }
        }
    }

    //处理扫码结果
    private void doScanResult(String s) {
        // A scan that returned no text shows a toast and stops.
        if (s == null) {
            Toast.makeText(context, getResources().getString(R.string.text_scan_no_result), Toast.LENGTH_SHORT).show();
        } else {
            // Two readers are tried in turn to find an article instance in the scanned text; the
            // second runs only when the first returns null.
            String instance = CnkiArticlesDownloadManager.getInstanceByUrl(s);
            if (instance == null) {
                instance = CnkiArticlesDownloadManager.getInstanceByCAJViewer(s);
            }
            if (instance != null) {
                GetArticleData getData = new GetArticleData();
                // The lookup answers through a callback; exactly one match opens the detail page,
                // while zero or several matches show a toast.
                getData.searchDataByInstance(instance, new GetArticleData.OnRevDataListener() {
                    @Override
                    public void onRevData(CnkiServerDataSet dataSet, String sCnki) {
                        if (dataSet != null && dataSet.size() == 1) {
                            CnkiServerData data = (CnkiServerData) dataSet.getData().get(0);
                            // 打开文章详情页，可在那里阅读或下载
                            PagerDirector_lBean bean = new PagerDirector_lBean();
                            bean.setTitle(data.getTitle());
                            bean.setFileName(data.getInstanceId());
                            bean.setSummary(data.getDescription());
                            bean.setCreator(data.getCreatorToOne());
                            bean.setPublishDate(data.getDate());
                            Intent intent = new Intent(context, PagerDetailInfoActivity.class);
                            intent.putExtra("pager2", bean);
                            startActivity(intent);
                        } else {
                            Toast.makeText(context,
                                    getResources().getString(R.string.text_not_get_doc_info), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            } else if (!isLegalUrl(s)) {
                Toast.makeText(context, getResources().getString(R.string.text_cannot_get_url), Toast.LENGTH_SHORT).show();
            } else {
                String orgurl = s.replace("cnkird", "http").replace("+", "%2b");
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(orgurl);
                String id;
                // m=1 表示 id 经过 Base64 编码
                if ("1".equals(sanitizer.getValue("m"))) {
                    id = CustomBase64.decodeToString(sanitizer.getValue("id"));
                } else {
                    id = sanitizer.getValue("id");
                }
                // A missing id becomes an empty string, so the later ReplaceParameter call and the
                // queued download item get a non-null value.
                if (id == null) {
                    id = "";
                }
                // Each scan starts a new JournalQrDown with only id set; url stays null, so isOk
                // is false until onDownloadQrInfo reads downloadurl.
                journalqrdown = new JournalQrDown();
                journalqrdown.id = id;
                journal_download_confirm = LayoutInflater.from(context).inflate(R.layout.journal_download_confirm, null);
                // Cancel only closes the dialog. Download first requires a logged-in account (the
                // check may prompt), then queues the journal with MyBook's handler if a download
                // URL has arrived, and otherwise shows a toast.
                journal_download_confirm_dlg = new AlertDialog.Builder(context).setView(journal_download_confirm)
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton(R.string.text_goto_download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (AgencyLibraryApplication.GetMyCnkiAccount().isLoginWithPrompt(context)) {
                                    if (journalqrdown.isOk()) {
                                        MyBook.GetCnkiArticlesDownloadManager()
                                                .addToDownloadList(journalqrdown, MyBook.msHandler, MyBook.DOWNLOAD_MSG);
                                    } else {
                                        Toast.makeText(context,
                                                getResources().getString(R.string.text_cannot_get_download_url),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).create();
                // userid is set to the current account's user name and id to the decoded id, both
                // URL-encoded by ReplaceParameter; a parameter missing from the URL is left out,
                // not added.
                String url = ReplaceParameter(ReplaceParameter(orgurl, "userid", "&",
                        AgencyLibraryApplication.GetMyCnkiAccount().getUserName()), "id", "&", id);
                Log.e("listen", "url:" + url);
                // The dismiss message is attached before show so that closing the dialog in any
                // way posts it to mHandler.
                journal_download_confirm_dlg.setDismissMessage(mHandler.obtainMessage(DIALOG_DISMISS));
                // The info download starts before the dialog appears, so the dialog first shows
                // its inflated defaults and is filled in when DOWNLOAD_QR_INFO arrives; pressing
                // download before then fails the isOk check.
                DownloadUtility down = new DownloadUtility(mHandler, DOWNLOAD_QR_INFO);
                down.downloadToStream(url);
                journal_download_confirm_dlg.show();
            }
        }
    }

    //替换 url 中指定参数的值
    public static String ReplaceParameter(String src, String parameterName, String endString, String parameterValue) {
        // 只匹配整个参数名，如 "id" 不能匹配到 "userid"
        int start = src.indexOf("?" + parameterName + "=");
        // Only the first match is changed; if '?name=' is absent, the first '&name=' is used, and
        // if neither exists src is returned unchanged.
        if (start == -1) {
            start = src.indexOf("&" + parameterName + "=");
        }
        if (start != -1) {
            start++;
            int end = src.indexOf(endString, start);
            if (end == -1) {
                end = src.length();
            }
            StringBuffer buffer = new StringBuffer(src);
            buffer.delete(parameterName.length() + start + 1, end);
            buffer.insert(parameterName.length() + start + 1, Uri.encode(parameterValue));
            src = buffer.toString();
        }
        return src;
    }

    /**
     * Runs on mHandler after the info download; the dialog must already exist, which holds once a
     * journal scan has built it.
     */
    private void onDownloadQrInfo(Object downloadObj) {
        if (journal_download_confirm_dlg != null) {
            byte[] bytes = ((DownloadUtility) downloadObj).getDownloadStream();
            if (bytes != null) {
                try {
                    // The reply is decoded as UTF-8 and parsed as one JSON value; arrays and other
                    // non-object values are skipped.
                    JSONTokener jsonParser = new JSONTokener(new String(bytes, "utf-8"));
                    if (jsonParser != null) {
                        Object obj = jsonParser.nextValue();
                        if (obj != null) {
                            Log.d(TAG, obj.toString());
                            if (JSONObject.class.isInstance(obj)) {
                                JSONObject json = (JSONObject) obj;
                                // A missing key throws JSONException, caught below. Fields set
                                // before the missing key keep their new values, and url stays null
                                // if downloadurl was not reached, so isOk stays false.
                                if (json.getBoolean("result")) {
                                    journalqrdown.title = json.getString("title");
                                    journalqrdown.year = json.getString("year");
                                    journalqrdown.issue = json.getString("issue");
                                    journalqrdown.cam = json.getInt("cam");
                                    journalqrdown.block = json.getInt("block");
                                    journalqrdown.validity = json.getInt("validity");
                                    journalqrdown.password = json.getString("password");
                                    journalqrdown.url = json.getString("downloadurl");
                                    journalqrdown.filename = json.getString("filename");
                                    if (json.getString("filesize") != null) {
                                        journalqrdown.filesize = GeneralUtil.ParseInt(json.getString("filesize"));
                                    } else {
                                        journalqrdown.filesize = json.getInt("filesize");
                                    }
                                    TextView v = (TextView) journal_download_confirm.findViewById(R.id.title);
                                    // Fills the dialog title from the year/issue format string,
                                    // and the first radio button with the size as formatted by
                                    // Formatter.formatFileSize.
                                    v.setText(String.format(getResources()
                                            .getString(R.string.text_year_issue_formatter2), journalqrdown.title,
                                            journalqrdown.year, journalqrdown.issue));
                                    RadioButton rb0 = (RadioButton) journal_download_confirm.findViewById(R.id.radio0);
                                    rb0.setText(String.format(getResources().getString(R.string.text_download_caj),
                                            Formatter.formatFileSize(context, journalqrdown.filesize)));
                                    RadioButton button = (RadioButton) journal_download_confirm.findViewById(R.id.radio1);
                                    // The cover is a second download, started only after a
                                    // successful info reply.
                                    DownloadUtility down = new DownloadUtility(mHandler, DOWNLOAD_COVER);
                                    down.downloadToStream(json.getString("coverurl"));
                                } else {
                                    // On a false result the dialog is closed and the reply's Error
                                    // code is turned into a message.
                                    int errorcode = json.getInt("Error");
                                    journal_download_confirm_dlg.dismiss();
                                    showQrErrorMsg(errorcode);
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on mHandler after the cover download and draws it into the open dialog's cover view.
     */
    private void onDownloadCover(Object obj) {
        if (journal_download_confirm_dlg != null) {
            byte[] bytes = ((DownloadUtility) obj).getDownloadStream();
            if (bytes != null) {
                BitmapFactory.Options mOptions = new BitmapFactory.Options();
                // inScaled false keeps the decoded bitmap at its stored pixel size with no density
                // scaling; bytes that cannot be decoded give a null bitmap, which leaves the view
                // empty.
                mOptions.inPurgeable = true;
                mOptions.inScaled = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mOptions);
                ImageView v = (ImageView) journal_download_confirm.findViewById(R.id.cover);
                v.setImageBitmap(bitmap);
            }
        }
    }

    private void showQrErrorMsg(int errorCode) {
        // A resource id of 0 means no message is mapped for the code, so no dialog is shown.
        int resId = MessageHolder.qrErrorMsgId(errorCode);
        if (resId != 0) {
            new AlertDialog.Builder(context).setTitle(R.string.text_prompt).setMessage(resId).setIcon(R.mipmap.reader)
                    .setPositiveButton(R.string.text_ok, null).create().show();
        }
    }

    private boolean isLegalUrl(String url) {
        return url != null && url.length() != 0 && url.startsWith("cnkird://");
    }

    //扫码下载的期刊信息
    public class JournalQrDown {
        /**
         * Fields are filled from the info JSON keys of the same names, except url, which comes
         * from downloadurl; id comes from the scanned link.
         */
        public int block;
        public int cam;
        public String filename;
        public int filesize;
        public String id;
        public String issue;
        public String password;
        public String title;
        public String url;
        public int validity;
        public String year;

        public boolean isOk() {
            // Ready to queue once a download URL has been read; the other fields are not checked.
            return url != null;
        }
    }
}
