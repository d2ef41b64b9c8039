/*
 * Shows one periodical's details, including cover, title, newest issue date and sponsor, and lists
 * the articles of one issue, which the reader can switch with year and issue pickers. onCreate
 * runs initView to bind views and create the lists, then initData, which fills the header from the
 * PagerBean in the launching intent and starts two requests. The handler reply fills Year and
 * issueList, which feed the pickers. The articleHandler reply fills articleList, which backs
 * MenuAdapter, and tapping a row opens PagerDetailInfoActivity. A single PopupWindow, pw, serves
 * both pickers, and picking an issue clears articleList and requests that issue's articles.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.data.PagerDetailsData;
import com.drarorel.android.agencylibrary.home.adapter.PagerGridViewAdapter;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.PagerDirectorBean;
import com.drarorel.android.agencylibrary.home.bean.PagerDirector_lBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 期刊详情;
 *
 */
public class PaperDetailActivity extends Activity implements View.OnClickListener{

    /**
     * Set in onCreate before any other use; used to inflate views, build the adapter and create
     * intents.
     */
    private Context context;
    private ImageView back;
    private LinearLayout back1;
    private RelativeLayout paper;
    private ImageView iv;
    private TextView zhuban;
    private TextView zhouqi;
    private TextView title;
    private TextView date;
    private ListView list_tt;
    private LinearLayout year;
    private ImageView iv1;
    private LinearLayout month;
    private ImageView iv2;
    private TextView year_tv;
    private TextView month_tv;
    /**
     * Created empty in initView; showPW gives it new content and a new dismiss listener each time
     * it opens.
     */
    private PopupWindow pw;
    private LinearLayout ll;

    private ArrayList<String> list;

    /**
     * Distinct years in the order first seen in the handler reply; the year picker shows this
     * list.
     */
    private ArrayList<String> Year;
    /**
     * Rebuilt on every month click from issueList, keeping only issues whose year equals year_tv's
     * text.
     */
    private ArrayList<String> Issue;
    private ArrayList<String> YearIssue;
    private ArrayList<String> monthList;

    /**
     * One entry per row of the handler reply, holding that row's Year, Issue and YearIssue cells.
     */
    private ArrayList<PagerDirectorBean> issueList;
    /**
     * Rows of the issue now shown; MenuAdapter and the row click listener both index into it.
     */
    private ArrayList<PagerDirector_lBean> articleList;

    private TextView tv_contents;
    private ArrayList<BookListBean.BookBean> bookBean;

    private MenuAdapter mAdapter;

    /**
     * Read from the "pager" extra in initData; its id is the key of every request this screen
     * makes.
     */
    PagerBean bean;

    ProgressBar pro;

    /**
     * Cell names matched in articleHandler to pick each article's title and summary.
     */
    String Title = "Title@CN";
    String Summary = "Summary@CN";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run first: initData writes into the bound views and starts requests whose
        // replies fill lists created there.
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_paper_detail);
        initView();
        initData();

    }

    boolean isFrist=true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    private void initView() {

        Year = new ArrayList<>();
        Issue = new ArrayList<>();
        YearIssue = new ArrayList<>();

        back = (ImageView) findViewById(R.id.back);
        back1 = (LinearLayout) findViewById(R.id.back1);
        paper = (RelativeLayout) findViewById(R.id.paper);

        ll = (LinearLayout) findViewById(R.id.ll);
        year_tv = (TextView) findViewById(R.id.year_tv);
        month_tv = (TextView) findViewById(R.id.month_tv);

        year = (LinearLayout) findViewById(R.id.year);
        month = (LinearLayout) findViewById(R.id.month);
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv = (ImageView) findViewById(R.id.iv);
        zhuban = (TextView) findViewById(R.id.zhuban);
        zhouqi = (TextView) findViewById(R.id.zhouqi);
        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);

        list_tt = (ListView) findViewById(R.id.list_tt);


        mAdapter = new MenuAdapter();
        // Created before setAdapter, because the list may ask getCount, which reads articleList,
        // as soon as it has an adapter.
        articleList = new ArrayList<>();

        list_tt.setAdapter(mAdapter);

        list_tt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes articleList, the same list that backs MenuAdapter.
                PagerDirector_lBean bean = articleList.get(i);
                Intent intent=new Intent(context,PagerDetailInfoActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("pager2",bean);
                intent.putExtras(mBundle);

                startActivity(intent);
            }
        });
        issueList = new ArrayList<>();
        back1.setOnClickListener(this);
        paper.setOnClickListener(this);
        year.setOnClickListener(this);
        month.setOnClickListener(this);

        // No content yet; showPW sets it before the window is shown.
        pw = new PopupWindow(context);
    }

    /**
     * getNewYearIssue must have at least six characters. The first four are the year and the next
     * two the month. For example, "201803" sets year_tv to "2018" and month_tv to "03", and date
     * reads "创刊时间：2018.03".
     */
    private void initData() {

        try {
            bean = (PagerBean) getIntent().getParcelableExtra("pager");

            title.setText(bean.getTitle());

            String nian = bean.getNewYearIssue().substring(0, 4);

            year_tv.setText(nian);
            String yue = bean.getNewYearIssue().substring(4, 6);
            date.setText("创刊时间："+nian+"."+yue);

            month_tv.setText(yue);
            zhuban.setText("主办："+bean.getId());
            zhouqi.setText("周期: "+bean.getSpecialCode());

            String url="http://covers.example/ynkx/CACM/fm/small/"+bean.getId()+"/"+bean.getId()+bean.getNewYearIssue()+".jpg";
            ImageLoad.newInstance(getApplicationContext()).displayImage(url,iv);

            // The full issue list goes to handler, which fills Year and issueList for the two
            // pickers.
            PagerDetailsData.getPagerDetailData(handler,bean.getId());

            // Year and month are concatenated into the key of the newest issue, e.g. "2018"+"03"
            // gives "201803". articleHandler fills the list with that issue's articles.
            PagerDetailsData.getPagerDetailData(articleHandler,bean.getId(),nian+yue);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }



    @Override
    public void onClick(View view) {
        // back1 closes the screen; the year and month areas each open the picker for their own
        // label.
        switch (view.getId()){
            case R.id.back1:
                finish();
                break;
            case R.id.year:
                // The drawable under the label marks the open picker. The dismiss listener and a
                // picked item both remove it again.
                Drawable drawable = getResources().getDrawable(R.mipmap.iv_pw);
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                year_tv.setCompoundDrawables(null, null, null, drawable);
                // A negative padding pulls the marker up toward the label's text.
                year_tv.setCompoundDrawablePadding(-17);
                showPW(ll,year_tv,iv1,Year);
                // Turned back to arrow_down by the dismiss listener that showPW attaches.
                iv1.setBackgroundResource(R.drawable.arrow_up);
                break;
            case R.id.month:
                Drawable drawable1 = getResources().getDrawable(R.mipmap.iv_pw);
                // 这一步必须要做,否则不会显示.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),drawable1.getMinimumHeight());
                month_tv.setCompoundDrawables(null, null, null, drawable1);
                month_tv.setCompoundDrawablePadding(-17);
                // Cleared first so issues of a year picked earlier don't stay in the list. If the
                // handler reply hasn't arrived yet, issueList is empty and so is the picker.
                Issue.clear();
                String year = year_tv.getText().toString();
                for (PagerDirectorBean p:issueList){
                    if (year.equals(p.getYear())){
                        Issue.add(p.getIssue());
                    }
                }
                showPW(ll,month_tv,iv2,Issue);
                iv2.setBackgroundResource(R.drawable.arrow_up);

                break;
        }

    }

    /**
     * Inflates a fresh grid for list on each call. Picking an entry writes it into tv. If the
     * entry is an issue, the article list is also reloaded for the year shown in year_tv. iv is
     * the arrow to reset when the window closes.
     */
    private void showPW(LinearLayout ll,final TextView tv, final ImageView iv, final ArrayList<String> list) {
        View contentView = pw.getContentView();
        contentView = View.inflate(context, R.layout.pw_paper_detail,null);
        GridView gridView= (GridView) contentView.findViewById(R.id.pw_gridview);
        PagerGridViewAdapter adapter=new PagerGridViewAdapter(context,list);
        gridView.setAdapter(adapter);
        LinearLayout bottom= (LinearLayout) contentView.findViewById(R.id.bottom);
        // The bottom strip of the popup closes it without picking anything.
        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();;
                year_tv.setCompoundDrawables(null,null,null,null);
                month_tv.setCompoundDrawables(null,null,null,null);
            }
        });

        // Replaced on each call, so the arrow reset is always the one passed with the picker
        // opened last.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override

            public void onDismiss() {
                iv.setBackgroundResource(R.drawable.arrow_down);
                year_tv.setCompoundDrawables(null,null,null,null);
                month_tv.setCompoundDrawables(null,null,null,null);
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String string = list.get(position);
                // Only two-character entries, the issues, trigger a reload. For example, picking
                // "05" while year_tv shows "2018" requests "201805". An entry of any other length,
                // such as a four-character year, only changes the label, and the articles stay as
                // they were until an issue is picked.
                if (string.length()==2) {
                    String nian = year_tv.getText().toString();
                    try {
                        System.out.println("3333333"+nian+"444444444"+string);
                        // Cleared before the request, and the list told, so no row of the old
                        // issue is shown or tapped while the reply is on its way.
                        articleList.clear();
                        mAdapter.notifyDataSetChanged();
                        PagerDetailsData.getPagerDetailData(articleHandler, bean.getId(), nian+string);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                // tv is the label of the picker that opened this popup, so year and issue picks
                // each land on their own label.
                tv.setText(string);
                year_tv.setCompoundDrawables(null,null,null,null);
                month_tv.setCompoundDrawables(null,null,null,null);
                pw.dismiss();
            }
        });
        // 设置弹出窗体的内容
        pw.setContentView(contentView);
        // 设置弹出窗体的宽和高
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可获取焦点
        pw.setFocusable(true);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // getHeight returns the value just set, MATCH_PARENT, which is -1, so the popup is dropped
        // below ll one pixel higher.
        int heightAmount = pw.getHeight();
        pw.update();
        pw.showAsDropDown(ll,0,heightAmount);
    }



    /**
     * Created with the no-argument constructor while the activity is built, so it exists before
     * initData passes it on, and it runs on the thread that created it. It reads the "result"
     * string from the message bundle and parses it with Gson. A null parse result is skipped.
     */
    private Handler handler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            System.out.println("ttttttttttt"+result);
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            if (bookListBean != null) {
                bookBean = bookListBean.Rows;
                for (BookListBean.BookBean i : bookBean) {
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    PagerDirectorBean bean=new PagerDirectorBean();
                    for (BookListBean.BookInfo b : bookInfo) {
                        if ("Year".equals(b.Name)){
                            bean.setYear(b.Value);
                            // The contains check keeps Year free of repeats: twelve rows all with
                            // Year "2018" add "2018" once.
                            if (!Year.contains(b.Value))
                                Year.add(b.Value);
                        }else if ("Issue".equals(b.Name)){
                            bean.setIssue(b.Value);
                        }else if ("YearIssue".equals(b.Name)){
                            bean.setYearIssue(b.Value);
                            YearIssue.add(b.Value);

                        }
                    }
                    // issueList is only appended to. It is filled once, from the request in
                    // initData.
                    issueList.add(bean);

                    System.out.println("666666"+issueList.get(0));

                }
            }
        }
    };
    /**
     * Parses the "result" string the same way as handler. Each row's cells are matched by name to
     * title, FileName, summary, Creator and PublishDate. Other names are ignored, and a missing
     * cell leaves that field unset.
     */
    private Handler articleHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            System.out.println("zzzzzzzzz"+result);
            Gson gson = new Gson();
            BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
            // Each reply replaces articleList: replies come in the order of the requests, so
            // the issue picked last is the one shown.
            if (bookListBean != null) {
                // Cleared only when the reply parses; a null result leaves the current rows in
                // place.
                articleList.clear();
                bookBean = bookListBean.Rows;
                for (BookListBean.BookBean i:bookBean){
                    ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
                    PagerDirector_lBean bean=new PagerDirector_lBean();
                    for (BookListBean.BookInfo b : bookInfo){
                        if (Title.equals(b.Name)){
                            bean.setTitle(b.Value);

                        }else if ("FileName".equals(b.Name)){
                            bean.setFileName(b.Value);

                        }else if (Summary.equals(b.Name)){
                            bean.setSummary(b.Value);
                        }else if ("Creator".equals(b.Name)){
                            bean.setCreator(b.Value);
                        }else if ("PublishDate".equals(b.Name)){
                            bean.setPublishDate(b.Value);
                        }

                    }
                    articleList.add(bean);
                }
                // The adapter reads articleList directly, so this refresh is what shows the new
                // rows.
                mAdapter.notifyDataSetChanged();
            }

            for (int i=0;i<articleList.size();i++){
                PagerDirector_lBean bean = articleList.get(i);

            }
        }
    };

    /**
     * 内容目录次级目录ListView
     */
    class MenuAdapter extends BaseAdapter{
        /**
         * Row count follows articleList, so the list changes only after notifyDataSetChanged.
         */
        @Override

        public int getCount() {
            return articleList.size();
        }

        @Override
        public PagerDirector_lBean getItem(int i) {
            return articleList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A new row view is inflated for every position, and the title comes straight from
         * articleList.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view1 = View.inflate(PaperDetailActivity.this.context, R.layout.title_list_item, null);

            TextView tv_title = (TextView) view1.findViewById(R.id.tv_ti);
            PagerDirector_lBean item = getItem(i);
            // Shows the value of the Title@CN cell; a row without that cell gets no title set.
            tv_title.setText(item.getTitle());
            return view1;
        }
    }
}
