/*
 * Shows the full text of one answer. It reads the AnswerBean passed under "answer", shows its name
 * as the heading, and requests the detail from BookListData using the bean's code with '#' and '$'
 * removed and a '?' added. mHandler is given to that request and parses the "result" string of
 * each message it gets. The Rows/Cells JSON in that string becomes the answer text, and tapping
 * back1 closes the screen.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.cajcloud.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnswerDetailActivity extends BaseActivity implements View.OnClickListener{

	private ImageView mBack;
	private LinearLayout back1;
	private TextView question_nameTv;
	private AnswerBean mAnswerBean;
	private String code;
	private String title;

	/**
	 * Holds the text built from replies, one cell value per line. It is created in intData only
	 * after the request is sent; mHandler runs on the main thread, so no reply is handled before
	 * intData returns.
	 */
	private StringBuffer content;
	/*处理主题*/
	private Handler mHandler  = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String result =  msg.getData().getString("result");
			parserData(result);
		}
	};
	private TextView answerTv;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_detail);
		answerTv =(TextView)findViewById(R.id.answer_detail_txt);
		question_nameTv =(TextView)findViewById(R.id.qustion_name);
		back1 = (LinearLayout)findViewById(R.id.back1);
		back1.setOnClickListener(this);

		intData();
	}

	/*初始化数据*/
	public void intData(){
		try{
			mAnswerBean = (AnswerBean)getIntent().getParcelableExtra("answer");
			// If the "answer" extra is missing, this throws; the catch below then skips the
			// request and the heading stays empty.
			code =  mAnswerBean.getCODE();
			title = mAnswerBean.getNAME();
			question_nameTv.setText(title);
			code = code.replace("#", "").replace("$", "");
			BookListData.getAnswerDetailDataSecond(mHandler, code+"?");
		}catch(Exception e){
			e.printStackTrace();
		}


		content =new StringBuffer();
		content.setLength(0);
	}


	private void parserData(String result){
		if(result!=null&&!result.isEmpty()){
			try {
				JSONTokener jsonTokener = new JSONTokener(result);
				JSONObject json =(JSONObject)jsonTokener.nextValue();
				if(json!=null){
					JSONArray row =json.getJSONArray("Rows");	
					for(int i=0;i<row.length();i++){
						JSONArray cell = ((JSONObject)row.get(i)).getJSONArray("Cells");

						for(int j=0;j<cell.length();j++){
							JSONObject item = (JSONObject) cell.get(j);
							// A cell without Name throws JSONException, which ends parsing. Text
							// appended up to that point is still shown by the setText after the
							// catch.
							String s = item.getString("Name");
							// Values are kept in cell order. For example, cells NAME="Q1" then
							// ArticleContent="A" give "Q1\nA\n". Cells with any other Name are
							// ignored.
							if(s.equals("ArticleContent")){
								content.append(item.getString("Value")).append("\n");
							}
							if(s.equals("NAME")){
								content.append(item.getString("Value")).append("\n");
							}
						}
					}
				}
			} catch (JSONException e) {

			} 
			answerTv.setText(content);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back1:
			finish();
			break;
		default:
			break;
		}
	}

}
