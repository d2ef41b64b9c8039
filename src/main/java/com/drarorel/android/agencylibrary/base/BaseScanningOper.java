/*
 * Runs the browsing history screen. Records from the Scanrecord singleton are reduced to one per
 * item number, sorted newest first, and split by local calendar day into today, yesterday, the day
 * before, and earlier. Each group sits under a header that is hidden while its list is empty. The
 * constructor registers for change callbacks, but setContext and setRootView must be called before
 * init, because init binds the views that every later refresh and click relies on. Tapping a row
 * opens the detail screen for that record's type, and tapping a triangle collapses or expands its
 * list.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.MapCell;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.home.activity.AnswerDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.Book_detailsActivity;
import com.drarorel.android.agencylibrary.home.activity.PaperDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.PhotoDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.Video_detailActivity;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.ParentBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.util.MyLog;
import com.drarorel.android.data.BooksManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

/****
 * @describe: 浏览记录,供浏览记录相关类继承,公用
 */
public class BaseScanningOper implements View.OnClickListener, Scanrecord.OnDataChangeListener {
    private View mRootView;
    private Context mContext;  //显示浏览记录的Activity或Fragment的Context
    //四类文献
    private View mToday, mYesterday, mBeforeYesterday, mEarlier;
    //每类文献对应的列表
    private AgencyListView mTodayListView, mYesterdayListView, mBeforeYesterdayListView, mEarlierListView;
    //每种列表对应的Adapter
    private ListAdaterImpScan mTodayAdapter, mYesterdayAdapter, mBeforeYesterdayAdapter, mEarlierAdapter;
    private static final int REFRESH = 0;//更新UI
    //对应数据集合
    private List<MapCell> mTodayList = new ArrayList<MapCell>(), mYesterdayList = new ArrayList<MapCell>(), mBeforeYesterdayList = new ArrayList<MapCell>(), mEarlierList = new ArrayList<MapCell>();
    /**
     * These flags record whether each list is expanded, and only today starts open; onClick flips
     * one flag and derives both the triangle image and the list visibility from it.
     */
    private boolean today_open = true, yesterday_open = false, beforeyesterday_open = false, earlier_open = false;
    private ImageView mTodayTriangle, mYesterdayTriangle, mBeforeYesterdayTriangle, mEarlierTriangle;  //四类文献和开关
    private BooksManager mBooksManager = null;
    private Handler mHandler;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    break;
            }
        }
    };

    /**
     * Registers with the Scanrecord singleton as soon as the object exists, so a change callback
     * that arrives before init would reach refreshview while the header views are still null.
     */
    public BaseScanningOper() {
        Scanrecord.getInstance().setOnDataChangedListener(this);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setRootView(View rootView) {
        this.mRootView = rootView;
    }

    /**
     * Needs mRootView and mContext set first, because initView looks up every view in mRootView
     * and builds the adapters with mContext.
     */
    public void init() {
        mHandler = handler;
        initView();
    }


    private void initView() {
        //开始时只显示今日浏览
        mToday = mRootView.findViewById(R.id.s_today);
        mYesterday = mRootView.findViewById(R.id.s_yesterday);
        mBeforeYesterday = mRootView.findViewById(R.id.s_before_yesterday);
        mEarlier = mRootView.findViewById(R.id.s_earlier);
        mTodayListView = (AgencyListView) mRootView.findViewById(R.id.today_listview);
        mYesterdayListView = (AgencyListView) mRootView.findViewById(R.id.yesterday_listview);
        mBeforeYesterdayListView = (AgencyListView) mRootView.findViewById(R.id.berforeyesterday_listview);
        mEarlierListView = (AgencyListView) mRootView.findViewById(R.id.earlier_listview);

        mTodayListView.setOnItemClickListener(mTodayItemListener);
        mYesterdayListView.setOnItemClickListener(mYesterdayItemListener);
        mBeforeYesterdayListView.setOnItemClickListener(mBeforYesterdayItemListener);
        mEarlierListView.setOnItemClickListener(mEarlierListener);

        mTodayTriangle = (ImageView) mRootView.findViewById(R.id.today_triangle);
        mTodayTriangle.setOnClickListener(this);
        mYesterdayTriangle = (ImageView) mRootView.findViewById(R.id.yesterday_triangle);
        mYesterdayTriangle.setOnClickListener(this);
        mBeforeYesterdayTriangle = (ImageView) mRootView.findViewById(R.id.beforeyesterday_triangle);
        mBeforeYesterdayTriangle.setOnClickListener(this);
        mEarlierTriangle = (ImageView) mRootView.findViewById(R.id.earlier_triangle);
        mEarlierTriangle.setOnClickListener(this);
        mTodayAdapter = new ListAdaterImpScan(mContext, mTodayList);
        mYesterdayAdapter = new ListAdaterImpScan(mContext, mYesterdayList);
        mBeforeYesterdayAdapter = new ListAdaterImpScan(mContext, mBeforeYesterdayList);
        mEarlierAdapter = new ListAdaterImpScan(mContext, mEarlierList);
        mTodayListView.setAdapter(mTodayAdapter);
        mYesterdayListView.setAdapter(mYesterdayAdapter);
        mBeforeYesterdayListView.setAdapter(mBeforeYesterdayAdapter);
        mEarlierListView.setAdapter(mEarlierAdapter);

        // The adapters are attached before the first load so that the refreshview call below can
        // notify them, and refreshData must finish before refreshview so that header visibility
        // reflects the filled lists.
        Scanrecord.getInstance().readRecord();
        refreshData(Scanrecord.getInstance().getHistory());
        refreshview();
    }


    public void refreshview() {
        // A section header shows only when its list has at least one record, whether or not the
        // list itself is expanded.
        mToday.setVisibility((mTodayList.size() > 0) ? View.VISIBLE : View.GONE);
        mYesterday.setVisibility((mYesterdayList.size() > 0) ? View.VISIBLE : View.GONE);
        mBeforeYesterday.setVisibility((mBeforeYesterdayList.size() > 0) ? View.VISIBLE : View.GONE);
        mEarlier.setVisibility((mEarlierList.size() > 0) ? View.VISIBLE : View.GONE);
        // The adapters are notified after every regrouping because refreshData changes the lists
        // in place.
        mTodayAdapter.notifyDataSetChanged();
        mYesterdayAdapter.notifyDataSetChanged();
        mBeforeYesterdayAdapter.notifyDataSetChanged();
        mEarlierAdapter.notifyDataSetChanged();
    }


    /**
     * The record's type, stored in second, picks the class the bean in first is cast to, the
     * detail activity and the extra key used; a type with no case leaves intent null, so nothing
     * is started.
     */
    private void gotoDetail(List<MapCell> mList, int position) {
        Scanrecord.TYPE type = mList.get(position).second;
        Intent intent = null;
        Bundle mBundle = new Bundle();
        switch (type) {
            case BOOK:
                BooksBean bkb = (BooksBean) mList.get(position).first;
                intent = new Intent(mContext, Book_detailsActivity.class);
                mBundle.putParcelable("book", bkb);
                break;
            case MAGAZINE:
                PagerBean pgb = (PagerBean) mList.get(position).first;
                intent = new Intent(mContext, PaperDetailActivity.class);
                mBundle.putParcelable("pager", pgb);
                break;
            case IMAGE:
                PhotoBean ptb = (PhotoBean) mList.get(position).first;
                intent = new Intent(mContext, PhotoDetailActivity.class);
                mBundle.putParcelable("photo", ptb);
                break;
            case VIDEO:
                VideoBean vdb = (VideoBean) mList.get(position).first;
                intent = new Intent(mContext, Video_detailActivity.class);
                mBundle.putParcelable("video", vdb);
                break;
            case QUESTION:
                AnswerBean asb = (AnswerBean) mList.get(position).first;
                intent = new Intent(mContext, AnswerDetailActivity.class);
                mBundle.putParcelable("answer", asb);
                break;
        }
        if (intent != null) {
            // REORDER_TO_FRONT brings an already running instance of the detail activity to the
            // front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtras(mBundle);
            mContext.startActivity(intent);
        }
    }

    //点击三角开关,this
    @Override
    public void onClick(View view) {
        // Each case flips its flag, then shows triangle_up with the list visible when open, or
        // triangle_down with the list gone when closed.
        switch (view.getId()) {
            case R.id.today_triangle:
                today_open = !today_open;
                MyLog.v("download", "today_open = " + today_open);
                view.setBackgroundResource(today_open ? R.mipmap.triangle_up : R.mipmap.triangle_down);
                mTodayListView.setVisibility(today_open ? View.VISIBLE : View.GONE);
                break;
            case R.id.yesterday_triangle:
                yesterday_open = !yesterday_open;
                view.setBackgroundResource(yesterday_open ? R.mipmap.triangle_up : R.mipmap.triangle_down);
                mYesterdayListView.setVisibility(yesterday_open ? View.VISIBLE : View.GONE);
                break;
            case R.id.beforeyesterday_triangle:
                beforeyesterday_open = !beforeyesterday_open;
                view.setBackgroundResource(beforeyesterday_open ? R.mipmap.triangle_up : R.mipmap.triangle_down);
                mBeforeYesterdayListView.setVisibility(beforeyesterday_open ? View.VISIBLE : View.GONE);
                break;
            case R.id.earlier_triangle:
                earlier_open = !earlier_open;
                view.setBackgroundResource(earlier_open ? R.mipmap.triangle_up : R.mipmap.triangle_down);
                mEarlierListView.setVisibility(earlier_open ? View.VISIBLE : View.GONE);
                break;
        }
    }


    /**
     * Each row listener passes the list behind its own adapter, so the position indexes the same
     * list the row was drawn from.
     */
    AdapterView.OnItemClickListener mTodayItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gotoDetail(mTodayList, position);
        }
    };
    AdapterView.OnItemClickListener mYesterdayItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gotoDetail(mYesterdayList, position);
        }
    };

    AdapterView.OnItemClickListener mBeforYesterdayItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gotoDetail(mBeforeYesterdayList, position);
        }
    };

    AdapterView.OnItemClickListener mEarlierListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gotoDetail(mEarlierList, position);
        }
    };

    /**
     * @param :map scanrecore传递过来的浏览记录
     */
    private void refreshData(TreeMap<String, MapCell> map) {
        // The lists are cleared first so that a repeat call, such as one from OnDataChanged,
        // replaces the groups instead of adding to them.
        mTodayList.clear();
        mYesterdayList.clear();
        mBeforeYesterdayList.clear();
        mEarlierList.clear();
        Date date = new Date();
        //去重,对同一本书只取浏览时间最新的记录
        TreeMap<String, MapCell> resM = duplicateRemove(map);
        // resM iterates newest first, so each group list also ends up newest first.
        Iterator<String> it = resM.keySet().iterator();
        // The pattern must match the history keys; a key it cannot parse leaves mytime null and is
        // dropped below.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        while (it.hasNext()) {
            String s = it.next();
            Date mytime = null;
            try {
                mytime = formatter.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            MyLog.v("download", "mytime = " + mytime);
            if (mytime == null) {
                // The removal only affects resM, the map built by duplicateRemove, not the map
                // passed in.
                it.remove();
                continue;
            }
            // Local days between the record and now, so that Dec 31 is yesterday on Jan 1.
            long days = (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 86400000L
                    - (mytime.getTime() + TimeZone.getDefault().getOffset(mytime.getTime())) / 86400000L;
            // days counts local day boundaries crossed, not 24-hour spans: a record at 23:30 on
            // day index 19000, with now at 00:10 on index 19001, gives days 1 and goes under
            // yesterday after only 40 minutes. A negative result, meaning a record time after now,
            // matches no branch, so that record is not shown.
            if (days == 0) {
                mTodayList.add(resM.get(s));   //今天
            } else if (days == 1) {
                mYesterdayList.add(resM.get(s));  //昨天
            } else if (days == 2) {
                mBeforeYesterdayList.add(resM.get(s));  //前天
            } else if (days > 2) {
                mEarlierList.add(resM.get(s));  //更早
            }
        }
    }

    //分类前去掉重复的项目,对同一本书(期刊,文库..)只取浏览时间最新的记录
    private TreeMap<String, MapCell> duplicateRemove(TreeMap<String, MapCell> map) {
        Iterator<String> it = map.keySet().iterator();
        // Records count as the same item when their beans' getNO values compare equal; the type
        // takes no part in the comparison.
        TreeMap<ScanMap, String> tmp = new TreeMap<ScanMap, String>(new Comparator<ScanMap>() {
            public int compare(ScanMap map1, ScanMap map2) {
                return map1.obj.getNO().compareTo(map2.obj.getNO());
            }
        });

        tmp.clear();
        while (it.hasNext()) {
            String time = it.next();
            MapCell mc = map.get(time);
            // For an item number already in tmp, put replaces its time with this one, so the time
            // kept is the last one met in the input map's iteration order; with ascending time
            // keys, that is the newest.
            ScanMap sm = new ScanMap(mc.second, mc.first);
            //tmp中自动去重
            tmp.put(sm, time);
        }
        // Reversing String.compareTo sorts keys newest first, which works because zero-padded
        // yyyy-MM-dd HH:mm:ss text orders the same way as the times; for example, a key ending
        // 10:05:00 comes before one ending 09:59:59 on the same day.
        TreeMap<String, MapCell> resMap = new TreeMap<String, MapCell>(new Comparator<String>() {
            public int compare(String str1, String str2) {
                int t = str1.compareTo(str2);

                if (t < 0) {
                    return 1;
                } else if (t > 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        resMap.clear();
        Iterator<ScanMap> iter = tmp.keySet().iterator();
        while (iter.hasNext()) {
            ScanMap mcl = iter.next();
            String time = tmp.get(mcl);
            // Each surviving item is rebuilt as a MapCell and keyed by the time string kept for
            // it.
            MapCell mcel = new MapCell(mcl.obj, mcl.type);
            resMap.put(time, mcel);
        }
        return resMap;
    }

    /**
     * Pairs a record's type and bean so that duplicateRemove can key its item-number TreeMap on
     * them.
     */
    public class ScanMap {
        public Scanrecord.TYPE type;
        public ParentBean obj;

        public ScanMap(Scanrecord.TYPE atype, ParentBean aobj) {
            this.type = atype;
            this.obj = aobj;
        }
    }

    // 浏览记录发生改变,OnDataChanged回调
    @Override
    public void OnDataChanged(TreeMap<String, MapCell> map) {
        // Regroups the new history and then redraws; the refreshview step needs the views bound by
        // init.
        refreshData(map);
        MyLog.v("scanrecord", "datachanged");
        refreshview();

    }


}
