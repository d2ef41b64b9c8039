/*
 * Searches the open document's text for a keyword and lists the hits; tapping one returns its page
 * and position to the caller. The search button toggles: it either stops a running search or
 * clears the list and starts a SearchThread. That thread calls FindAll on the document object with
 * findListener, whose newResult posts each hit to the main thread and whose stop reports the stop
 * flag. When FindAll returns XML, fromXML turns it into results with rectangles that replace the
 * streamed list. stopSearch sets the flag and blocks until the thread ends, and onDestroy calls it
 * too.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajreader.utils.GeneralUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextSearchActivity extends Activity
{
	/**
	 * A "result" start tag creates a result for its page and appends it; "rect" and "text"
	 * elements then fill that result, so they must follow a "result" element because current
	 * starts out null.
	 */
	public static class SearchResultHandler extends DefaultHandler
	{
		private StringBuffer textBuffer = new StringBuffer();
		private SearchResult current;
		private List<SearchResult> results;
		public SearchResultHandler(List<SearchResult> results)
		{
			this.results = results;
		}
		@Override
		public void characters(char[] ch, int start, int length)
		{
			textBuffer.append(ch, start, length);
		}
		@Override
		public void endElement(String uri, String localName, String name)
		{
			if (name.equals("text"))
			{
				current.text = textBuffer.toString().trim();
			}
		}
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes)
		{
			textBuffer.delete(0, textBuffer.length());
			
			if (name.equals("rect"))
			{
				// All four coordinates are required; parseInt has no fallback for a missing
				// attribute.
				int left = Integer.parseInt(attributes.getValue("l"));
				int top = Integer.parseInt(attributes.getValue("t"));
				int right = Integer.parseInt(attributes.getValue("r"));
				int bottom = Integer.parseInt(attributes.getValue("b"));
				current.addRect(left, top, right, bottom);
			}else if(name.equals("result"))
			{
				current = new SearchResult(Integer.parseInt(attributes.getValue("page")), null);
				results.add(current);
			}
		}
	}
	private TextView resultCountView;
	private ListView resultList;
	private Handler handler;
	private boolean stopRequested = false;
	private EditText searchInput;
	private Button searchButton;
	private List<SearchResult> results;
	private Context context;
	private SwipeProgressBar progressBar;
	/**
	 * newResult runs on the search thread, so it posts through handler and the shared results list
	 * and the views are only touched on the main thread.
	 */
	TextFindListener findListener = new TextFindListener() {
		
		@Override
		public void newResult(final String line, final int pageidx) {
			
			handler.post(new Runnable() {	
				@Override
				public void run() {			
					SearchResult result = new SearchResult(pageidx, line);
					
					results.add(result);
					resultCountView.setText(String.format(getResources().getString(R.string.text_search_result_count), results.size()));
					
					((BaseAdapter)resultList.getAdapter()).notifyDataSetChanged();
				}
			});
			
		}
		
		@Override
		public boolean stop() {		
			return stopRequested;
		}
	};
	
	public class SearchThread extends Thread {
		
		public void run()
		{
			// The keyword is read when the thread runs, just after the click that started it.
			CAJObject file = PageRender.Instance().getFileObject();
			String key = searchInput.getText().toString();
			Log.d("TextSearchActivity", file.toString());
			byte[] result = file.FindAll(key, findListener);
			// A null reply keeps the results streamed through findListener, so the final post only
			// restores the button and progress bar.
			final List<SearchResult> found = result != null ? fromXML(result) : null;
			handler.post(new Runnable(){

				@Override
				public void run(){
					// 完整结果（含位置）替换列表所显示的结果
					if (found != null)
					{
						results.clear();
						results.addAll(found);
						((BaseAdapter)resultList.getAdapter()).notifyDataSetChanged();
					}
					// Runs whether or not XML came back, and also after a stop request, so the
					// button always goes back to its search label.
					searchButton.setText(R.string.text_search);
					progressBar.stop();
				}
				
			});
			
		}
	}
	
	/**
	 * Parse errors are printed and swallowed, so the list holds whatever results were parsed
	 * before the failure.
	 */
	public static List<SearchResult> fromXML(byte[] bytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		List<SearchResult> results = new ArrayList<SearchResult>();
		
		DefaultHandler handler = new SearchResultHandler(results);
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(bais, handler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return results;
	}
	
	/**
	 * Blocks the calling thread, the main thread in both callers, polling every 100 ms until
	 * FindAll notices the stop flag and returns.
	 */
	private void stopSearch()
	{
		if (searchThread != null && searchThread.isAlive())
		{
			stopRequested = true;
			while(searchThread.isAlive())
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {				
					e.printStackTrace();
				}
		}
	}
	
	private void returnResult(int page, int x, int y)
	{
		// Reuses the launching intent as the reply, with result code 1 and extras Page, X and Y.
		Intent i = getIntent();
		i.putExtra("Page", page);
		i.putExtra("X", x);
		i.putExtra("Y", y);
		this.setResult(1, i);
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.view_text_search);
		progressBar = (SwipeProgressBar)findViewById(R.id.swipeProgressBar1);
		
		// go back
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}						
		});
		
		// search text
		searchButton = (Button)findViewById(R.id.btn_text_search);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The same button acts as Stop while a search thread is alive.
				if (searchThread != null && searchThread.isAlive())
				{
					stopSearch();
				}else
				{
					if (searchInput.getText().toString().length() == 0)
					{						
						Toast.makeText(context, R.string.text_input_keyword, Toast.LENGTH_SHORT).show();
					}else
					{
						searchButton.setText(R.string.text_stop);
						// Resetting the flag before the new thread starts keeps the listener from
						// ending the new search at once.
						stopRequested = false;
						resultCountView.setText(String.format(getResources().getString(R.string.text_search_result_count), 0));
						// The list is emptied before the thread starts so streamed hits from the
						// new search are not mixed with old ones.
						results.clear();
						((BaseAdapter)resultList.getAdapter()).notifyDataSetChanged();
						
						searchThread = new SearchThread();
						searchThread.start();
						GeneralUtil.CloseSoftInput(context, searchInput);
						progressBar.start();
					}
				}
			}			
		});
		
		// search input control		
		searchInput = (EditText)findViewById(R.id.edit_search_text);
		resultCountView = (TextView)findViewById(R.id.tv_search_result);
		resultList = (ListView)findViewById(R.id.lv_search_result_list);
		
		results = new ArrayList<SearchResult>();		
		resultList.setAdapter(new TextSearchResultAdapter(this, results));
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Rect r = results.get(position).getBounds();
				// The position returned is the top-left corner of the result's bounds.
				returnResult(results.get(position).page, r.left, r.top);				
			}					
		});
		// Created on the main thread, so the runnables that the listener and search thread post
		// run there; no search can start before onCreate returns.
		handler = new Handler();
		
	}	
	@Override
	protected void onDestroy()
	{
		// Waits for a running search to finish before the activity is torn down.
		stopSearch();
		super.onDestroy();
	}
	private SearchThread searchThread;
}
