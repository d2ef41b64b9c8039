/*
 * Drives lookups for one sentence. getSegmentation fetches a segmentation of the sentence on a new
 * HttpGetThread, and its callback parses the reply into the shared Words cache before notifying
 * the user listener; getDictionary fetches one word's entry the same way. The index-based methods
 * read the word list built from segmentation replies, so they find words only after such a reply
 * has been parsed.
 */
package com.drarorel.android.util.words;

import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.HttpGetThread;

import java.util.List;

public class WordsTool {

	private String mSentence;
	private int mPos;
	private Words mWords;
	
	/**
	 * Both callbacks receive the raw reply after it has been parsed into the cache.
	 */
	public interface SegWordsListener
	{		
		void getDictionary(String word, String xml);
		void getSegWords(String xml);
	}	
	
	public WordsTool(String sentence, SegWordsListener listener){
		mSentence = sentence;
		
		mUserSegWordsListener = listener;
		mWords = new Words();
	}
	
	/**
	 * Starts true so getDictionary(int) is allowed before any segmentation reply; each reply then
	 * sets it to its parse result.
	 */
	private boolean mSegRequest = true;
	private HttpGetThread.HttpGetListener mSegWordsListener = new HttpGetThread.HttpGetListener(){
		@Override
		public void getHttpResult(String result) {
			// Parsing runs before the user callback, so the listener can already read the updated
			// word list.
			mSegRequest = mWords.readData(result);			
			mUserSegWordsListener.getSegWords(result);
		}
	};	
	
	
	private SegWordsListener mUserSegWordsListener;

	
	public void setSentence(String sentence){
		mSentence = sentence;
	}
	
	public String getSentence(){
		return mSentence;
	}
	
	public String getSegmentationUrl(int pos){
		String url = "http://dictionary.example/swords/default.aspx?r=SWORDSSEG&words=" + DataQueryWebApi.urlEncodeToUTF8ForChinese(mSentence) + "&index=" + pos;
		return url;
	}
	
	public String getWord(){
		
		// The single character at the last requested position, or null outside the sentence; with
		// a sentence of length 4, pos 4 gives null.
		return (mPos < mSentence.length() && mPos >= 0) ? mSentence.substring(mPos, mPos+1) : null;
	}
	
	public void setOnWordsListener(SegWordsListener listener){
		mUserSegWordsListener = listener;
	}
	
	public int getPos(){
		return mPos;
	}
	
	public int size(){
		return mSentence.length();
	}
	
	public void getSegmentation(int pos){
		mPos = pos;
		String url = getSegmentationUrl(pos);
		// Each call starts a new thread. mPos holds the latest requested position even if an
		// earlier reply arrives later.
		HttpGetThread thread = new HttpGetThread(mSegWordsListener, url);
		thread.start();
	}
	
	private class DictionaryListener implements HttpGetThread.HttpGetListener{
		
		/**
		 * Each listener keeps its own word, so replies to overlapping lookups are stored under the
		 * word that was requested.
		 */
		public String mWord;
		
		DictionaryListener(String word){
			mWord = new String(word);			
		}
		
		@Override
		public void getHttpResult(String result) {
			mWords.readInterpretation(mWord, result);			
			mUserSegWordsListener.getDictionary(mWord, result);
		}
	};


	private String getDictionaryUrl(String word){
		String url = "http://dictionary.example/link/redirect.aspx?r=SWORDS&cls=A001&words=" + DataQueryWebApi.urlEncodeToUTF8ForChinese(word);
		return url;
	}
	
	public boolean getDictionary(String sWord){
		String url = getDictionaryUrl(sWord);	
		HttpGetThread thread = new HttpGetThread(new DictionaryListener(sWord), url);
		thread.start();
		
		return true;
	}		
	
	/**
	 * Returns false when the last segmentation parse failed or n is past the end of the word list;
	 * otherwise it starts the lookup for the word at n.
	 */
	public boolean getDictionary(int n){
		if (mSegRequest == false){
			return mSegRequest;
		}
		List<String> words = mWords.getWordsList();
		if (n >= words.size()){
			return false;
		}
		String word = words.get(n);
		return getDictionary(word);		
	}		
	
	public List<String> getWordsList(){
		return mWords.getWordsList();
	}
	
	
	public String getInteretation(int n){
		List<String> words = mWords.getWordsList();
		if (n >= words.size()){
			return null;
		}
		String word = words.get(n);
		return mWords.getInteretationXml(word);
	}	
	
	/**
	 * True once the word at index n has at least one parsed interpretation; an n past the end
	 * gives false.
	 */
	public boolean interetationIsRequest(int n){
		List<String> words = mWords.getWordsList();
		if (n >= words.size()){
			return false;
		}
		String word = words.get(n);
		
		return interetationIsRequest(word);
	}
	
	public boolean interetationIsRequest(String sWord){
		Word word = mWords.getWord(sWord);
		return (word.size() > 0);
	}
}
