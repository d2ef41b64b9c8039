/*
 * Search screen for one content category at a time: the label in classify decides which hot words
 * are fetched, which local history is listed, where a typed keyword is recorded and which list
 * activity opens for it. initView wires the views, fills the history from storage and then calls
 * initData, which maps the label to a server tag for getData. getData fills up to five hot-word
 * labels from a ';'-separated string. A popup opened from item_choose switches the category, after
 * which changeText rebuilds the history list. The search button doubles as cancel:
 * afterTextChanged sets its text and onClick reads that text back.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.adapter.SearchRecordAdapter;
import com.drarorel.android.agencylibrary.home.utils.SearchRecordUtil;
import com.drarorel.android.agencylibrary.home.view.ViewUtils;
import com.drarorel.android.data.ServerAddr;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:home页搜索
 */
public class SearchActivity extends Activity implements View.OnClickListener, TextWatcher {
    //热搜地址
    private final String ROOT_URL =ServerAddr.URL_USER_TOKEN_CLOUD + "/hotword/get?";


    /**
     * Row that anchors the category popup; tapping it opens the popup just below it.
     */
    private RelativeLayout item_choose;
    /**
     * cancle_search shows either 取消 (cancel) or 搜索 (search), and onClick chooses the action by
     * comparing that text; classify holds the current category label that every lookup keys on.
     */
    private TextView cancle_search,classify;
    private ImageView clear;
    private EditText search_et;
    private Context context;
    /**
     * Created empty in initView; its content and size are set only the first time showPW runs,
     * which is also when tv1 to tv5 are assigned.
     */
    private PopupWindow pw;
    //分类选择条目
    private TextView tv1,tv2,tv3,tv4,tv5;
    /**
     * Arrow beside the category label; it points up while the popup is open and the popup's
     * dismiss listener turns it back down.
     */
    private ImageView sign;
    //历史记录
    private ListView list_record;
    private LinearLayout clear_record;
    private SearchRecordAdapter adapter;
    /**
     * History behind the adapter; it is replaced together with the adapter whenever the category
     * changes, so a row position in the click listener indexes this list.
     */
    private ArrayList<String> list;
    //热搜
    private TextView hot_tv1,hot_tv2,hot_tv3,hot_tv4,hot_tv5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homesearch);
        context=this;
        initView();
    }

    /**
     * 页面初始化数据
     */
    private void initView() {
        //软键盘顶起页面,而不会改变页面ui显示，保持原样
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        item_choose = (RelativeLayout) findViewById(R.id.item_choose);
        search_et = (EditText) findViewById(R.id.search_et);
        clear = (ImageView) findViewById(R.id.clear);
        cancle_search = (TextView) findViewById(R.id.cancle_search);
        classify = (TextView) findViewById(R.id.classify);
        //热搜
        hot_tv1= (TextView) findViewById(R.id.hot_tv1);
        hot_tv2= (TextView) findViewById(R.id.hot_tv2);
        hot_tv3= (TextView) findViewById(R.id.hot_tv3);
        hot_tv4= (TextView) findViewById(R.id.hot_tv4);
        hot_tv5= (TextView) findViewById(R.id.hot_tv5);
        hot_tv1.setOnClickListener(this);
        hot_tv2.setOnClickListener(this);
        hot_tv3.setOnClickListener(this);
        hot_tv4.setOnClickListener(this);
        hot_tv5.setOnClickListener(this);

        //主要内容提供的数据
        String extra = getIntent().getStringExtra("classify");
        // The label must be set from the intent before getListByName and initData run below, since
        // both read classify to choose the history list and the hot-word tag; without the extra,
        // the layout's own label is used.
        if(extra!=null){
            classify.setText(extra);
        }

        sign = (ImageView) findViewById(R.id.sign);
        //搜索历史记录
        list_record = (ListView) findViewById(R.id.list_record);
        clear_record = (LinearLayout) findViewById(R.id.clear_record);

        //分类的弹窗
        pw=new PopupWindow(context);

        item_choose.setOnClickListener(this);
        clear.setOnClickListener(this);
        cancle_search.setOnClickListener(this);
        clear_record.setOnClickListener(this);
        search_et.addTextChangedListener(this);

        //历史记录
        list=new ArrayList<>();
        // The category picks the storage key; a label outside the five known ones yields an empty
        // list.
        list = getListByName(classify.getText() + "");
        adapter = new SearchRecordAdapter(context, list);
        list_record.setAdapter(adapter);
        list_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-running a past search does not record it again, unlike the search button,
                // which calls putDataByName first.
                String search = list.get(position);
                String name = classify.getText().toString();
                startActivityByName(name,  search);
            }
        });
        //拿热搜
        initData();
    }

    /**
     * 拿热搜
     */
    private void initData() {
        // 热搜随当前分类
        String name = classify.getText().toString();
        // A label matching none of these four, including 图书 (books), falls through to
        // YNKX_BOOKINFO, so books is the default for hot words.
        if ("期刊".equals(name)) {
            getData("YNKX_CACMINFO");
        } else if ("视频".equals(name)) {
            getData("YNKX_CACV");
        } else if ("图片".equals(name)) {
            getData("YNKX_PICINDEX");
        } else if ("问答".equals(name)) {
            getData("YNKX_OHTWCLASS");
        } else {
            getData("YNKX_BOOKINFO");
        }
    }

    /**
     * 通过标记拿数据
     */
    private void getData(String param) {
        // The tag is appended directly after the '?' that ends ROOT_URL.
        String url = ROOT_URL+param;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            // On failure nothing changes, so the five labels keep whatever words they showed
            // before.
            @Override
            public void onFailure(HttpException error, String msg) {

            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // All five labels are cleared first so that words from an earlier category or
                // request do not survive when the new list is shorter.
                hot_tv1.setText("");
                hot_tv2.setText("");
                hot_tv3.setText("");
                hot_tv4.setText("");
                hot_tv5.setText("");
                String result = responseInfo.result;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String words = (String) jsonObject.get("data");
                    // Example: data "a;b;c" fills hot_tv1 to hot_tv3 and leaves hot_tv4 and
                    // hot_tv5 empty; segments beyond the fifth match no index below and are
                    // ignored.
                    String[] arr = words.split(";");
                    for (int i = 0; i < arr.length; i++) {
                        if(i==0){
                            hot_tv1.setText(arr[i]);
                        }else if(i==1){
                            hot_tv2.setText(arr[i]);
                        }else if(i==2){
                            hot_tv3.setText(arr[i]);
                        }else if(i==3){
                            hot_tv4.setText(arr[i]);
                        }else if(i==4){
                            hot_tv5.setText(arr[i]);
                        }
                    }

                } catch (JSONException e) {
                    // A missing or malformed data field leaves all five labels empty, because they
                    // were cleared before parsing.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each hot-word case ignores a tap on an empty label, which is the state after a short or
        // unparsable response.
        switch (v.getId()) {
            case R.id.cancle_search://取消搜索或搜索
                // Comparing with the button text relies on afterTextChanged keeping it in step
                // with the field: empty input shows 取消 and closes the screen, any input shows 搜索
                // and searches.
                if ("取消".equals(cancle_search.getText())) {
                    finish();
                }else{
                    // The keyword is trimmed, saved to the current category's history, then opened
                    // in that category's list activity.
                    String search = search_et.getText().toString().trim();
                    String name = classify.getText().toString();
                    putDataByName(name, search);
                    startActivityByName(name,  search);
                    break;
                }
                break;
            case R.id.item_choose:
                showPW();
                // The arrow flips up here; the dismiss listener set in showPW flips it back.
                sign.setBackgroundResource(R.drawable.arrow_up);
                break;
            case R.id.clear:
                // Clearing the text triggers afterTextChanged, which hides this icon and turns the
                // button back into 取消.
                search_et.setText("");
                break;
            case R.id.hot_tv1:
                String name1 = classify.getText().toString();
                String tv1 = hot_tv1.getText().toString();
                if(!tv1.isEmpty()){
                    startActivityByName(name1,  tv1);
                }
                break;
            case R.id.hot_tv2:
                String name2 = classify.getText().toString();
                String tv2 = hot_tv2.getText().toString();
                if(!tv2.isEmpty()){
                    startActivityByName(name2,  tv2);
                }
                break;
            case R.id.hot_tv3:
                String name3 = classify.getText().toString();
                String tv3 = hot_tv3.getText().toString();
                if(!tv3.isEmpty()){
                    startActivityByName(name3,  tv3);
                }
                break;
            case R.id.hot_tv4:
                String name4 = classify.getText().toString();
                String tv4 = hot_tv4.getText().toString();
                if(!tv4.isEmpty()){
                    startActivityByName(name4,  tv4);
                }
                break;
            case R.id.hot_tv5:
                String name5 = classify.getText().toString();
                String tv5 = hot_tv5.getText().toString();
                if(!tv5.isEmpty()){
                    startActivityByName(name5,  tv5);
                }
                break;
            case R.id.clear_record:
                // A fresh adapter over an empty list empties the visible history at once; the
                // stored history is then cleared through SearchRecordUtil.
                adapter=new SearchRecordAdapter(context,new ArrayList<String>());
                list_record.setAdapter(adapter);
                SearchRecordUtil.clearRecord(context);
                break;
            // These ids belong to the popup, so these cases can run only after showPW has created
            // it. Each item loads its own hot-word tag and switches the category.
            case R.id.tv1:
                getData("YNKX_CACMINFO");
                changeText(this.tv1);
                break;
            case R.id.tv2:
                getData("YNKX_CACV");
                changeText(this.tv2);
                break;
            case R.id.tv3:
                getData("YNKX_PICINDEX");
                changeText(this.tv3);
                break;
            case R.id.tv4:
                getData("YNKX_OHTWCLASS");
                changeText(this.tv4);
                break;
            case R.id.tv5:
                getData("YNKX_BOOKINFO");
                changeText(this.tv5);
                break;
        }
    }

    /**
     * Builds the popup content only while pw has no content view, so the five category labels are
     * inflated and given listeners once and then reused on later opens.
     */
    private  void showPW(){
        View contentView = pw.getContentView();
        if (contentView == null) {
            View view = View.inflate(context, R.layout.pw_search, null);
            tv1= (TextView) view.findViewById(R.id.tv1);
            tv2= (TextView) view.findViewById(R.id.tv2);
            tv3= (TextView) view.findViewById(R.id.tv3);
            tv4= (TextView) view.findViewById(R.id.tv4);
            tv5= (TextView) view.findViewById(R.id.tv5);
            tv1.setOnClickListener(this);
            tv2.setOnClickListener(this);
            tv3.setOnClickListener(this);
            tv4.setOnClickListener(this);
            tv5.setOnClickListener(this);

            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sign.setBackgroundResource(R.drawable.arrow_down);
                }
            });
            pw.setContentView(view);
            // Width is 70 converted by ViewUtils.dip2px; height wraps the content.
            pw.setWidth(ViewUtils.dip2px(context, 70));
            pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            pw.setFocusable(true);
            // With a background set and focus enabled, a touch outside or the Back key can dismiss
            // the popup, which runs the listener above.
            pw.setBackgroundDrawable(new BitmapDrawable());
        }
        // getHeight returns the height set above, WRAP_CONTENT, which is -2, so the dropdown is
        // placed 2 pixels above the bottom edge of item_choose.
        int yOff = pw.getHeight();
            pw.update();
            //y为正则下移，为负则上移

        pw.showAsDropDown(item_choose,0,yOff);
    }
    /**
     * Dismisses the popup only if it is showing, and then sets pw to null.
     */
    public void isPopupWindowMiss() {
        if (pw != null &&  pw.isShowing()) {
            pw.dismiss();
            pw = null;
        }
    }

    /**
     * Called by the popup items: copies the chosen label into classify, closes the popup and
     * reloads history for that label; the caller fetches hot words separately with its own tag.
     */
    private void changeText(TextView tv) {
        String tText = tv.getText() + "";
        classify.setText(tText);
        pw.dismiss();
        list = getListByName(tText);
        adapter = new SearchRecordAdapter(context, list);
        list_record.setAdapter(adapter);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field directly rather than s; after a change both hold the same text.
        String text = search_et.getText() + "";
        // Example: typing "a" shows the clear icon and turns the button into 搜索; deleting back to
        // empty hides the icon and restores 取消.
        if (text.length() == 0) {
            clear.setVisibility(View.GONE);
            cancle_search.setText("取消");
        } else {
            clear.setVisibility(View.VISIBLE);
            cancle_search.setText("搜索");
        }


    }


    /**
     * 通过类名选择跳转
     *
     * @param name   类名
     * @param data   数据关键字
     */
    private void startActivityByName(String name,  String data) {
        // Each of the five labels opens its own list activity with the keyword under the extra
        // "search"; any other label starts nothing.
        if ("图书".equals(name)) {
            Intent intent = new Intent(context, BooksListActivity.class);
            intent.putExtra("search", data);
            startActivity(intent);
        } else if ("期刊".equals(name)) {
            Intent intent = new Intent(context, PagerListActivity.class);
            intent.putExtra("search", data);
            startActivity(intent);
        } else if ("视频".equals(name)) {
            Intent intent = new Intent(context, VideoListActivity.class);
            intent.putExtra("search", data);
            startActivity(intent);
        } else if ("图片".equals(name)) {
            Intent intent = new Intent(context, PhotoListActivity.class);
            intent.putExtra("search", data);
            startActivity(intent);
        } else if ("问答".equals(name)) {
            Intent intent = new Intent(context, AnswerListActivity.class);
            intent.putExtra("search", data);
            startActivity(intent);
        }
    }

    /**
     * 通过列表名拿本地记录的数据
     *
     * @param name 列表名
     */
    private ArrayList<String> getListByName(String name) {
        // Each label has a fixed storage key passed to SearchRecordUtil; an unknown label gets a
        // new empty list instead of stored data.
        if ("图书".equals(name)) {
            return SearchRecordUtil.getRecord(context, "tushu");
        } else if ("期刊".equals(name)) {
            return SearchRecordUtil.getRecord(context, "qikan");
        } else if ("视频".equals(name)) {
            return SearchRecordUtil.getRecord(context, "shipin");
        } else if ("图片".equals(name)) {
            return SearchRecordUtil.getRecord(context, "tupian");
        } else if ("问答".equals(name)) {
            return SearchRecordUtil.getRecord(context, "wenda");
        }
        return new ArrayList<String>();
    }

    /**
     * 记录数据到本地
     *
     * @param name 列表名
     */
    private void putDataByName(String name, String data) {
        // Uses the same label-to-key mapping as getListByName, so a search saved here is read back
        // there; an unknown label saves nothing.
        if ("图书".equals(name)) {
            SearchRecordUtil.putRecord(context, "tushu", data);
        } else if ("期刊".equals(name)) {
            SearchRecordUtil.putRecord(context, "qikan", data);
        } else if ("视频".equals(name)) {
            SearchRecordUtil.putRecord(context, "shipin", data);
        } else if ("图片".equals(name)) {
            SearchRecordUtil.putRecord(context, "tupian", data);
        } else if ("问答".equals(name)) {
            SearchRecordUtil.putRecord(context, "wenda", data);
        }
    }

}
