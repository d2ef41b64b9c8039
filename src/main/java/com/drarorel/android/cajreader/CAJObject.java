/*
 * Wraps one document that is open either through native ReaderExLib handles or as an ePub Book,
 * and offers page drawing, text search and selection, catalog, page-size and size queries on it.
 * Most methods that pass the file handle to the native library take the shared ReentrantLock and
 * release it in a finally, so these calls run one at a time across threads. Page count, page size,
 * page preparation and completion checks call the library without the lock. The file and error
 * handles are released by close, and the XML handle by CloseXML.
 */
package com.drarorel.android.cajreader;

import com.drarorel.android.cajreader.utils.GeneralUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.geometerplus.fbreader.book.Book;

public class CAJObject implements Serializable {
    /**
     * Whether the download complete message has been sent
     */
    private boolean sendCompleteMessage = false;
    
	//file handle
	protected long fileHandle = 0;
    /**
     * Released by close through ReleaseErrorObject; getErrorCode checks this before the book's
     * rights error code.
     */
    protected long errorHandle = 0;
    /**
     * Set by OpenXML and zero when none is open; DrawPageSlice2 and GetPageSize1 pass it to the
     * native library.
     */
    protected long autoXMLHandle = 0;
    
    //file path name
    private String pathName;
    /**
     * Keeps the name as given, while pathName may be replaced by the path read back from the
     * handle.
     */
    private String fileName;
    
    //whether is a net file
    private boolean netFile = false;
    
    //reentrant lock for thread safe
    Lock reentrantLock = new ReentrantLock();
    
    //for cache
    private int cachedFileSize = 0;
    
    //for ePub
    private Book book = null;
    
    //for Book Open Listener
    private OpenListener openListener = null;
	
    /**
     * Returns null when the handle is 0 or the native info for code 13 is null. Otherwise it
     * returns that info, decoded as UTF-8.
     */
    static public String getPathByHandle( long handle ) 
    {
    	String path = null;
    	if( handle != 0){
	    	byte[] pathBytes = ReaderExLib.GetDocInfoEx(handle, 13);
	    	try
	    	{
	    		if( pathBytes != null )
	    			path = new String(pathBytes,0,pathBytes.length,"UTF-8");
	    	} 
	    	catch (UnsupportedEncodingException e)
	    	{
	    		// Every Java platform must support UTF-8, so in practice this branch is not
	    		// reached and path stays as decoded.
	    		e.printStackTrace();
	    	}
    	}
    	return path;
    }
    
    public CAJObject( String fileName, long fileHandle, long errorHandle){
        this.fileHandle = fileHandle;
        this.errorHandle = errorHandle;
        this.fileName = fileName;
        pathName = fileName;
        if(fileName.startsWith("cnki://") ||fileName.startsWith("CNKI://")
        		|| fileName.startsWith("http://") || fileName.startsWith("HTTP://"))
        {
        	// The assignment sets netFile to true, so this test always passes and every name with
        	// one of the four prefixes is marked as a net file. The path is then read from the
        	// handle only when the handle is nonzero and gives one.
        	if( netFile = true ){
        		if( fileHandle != 0 )
        			pathName = getPathByHandle(fileHandle);
        		// Keeps pathName non-null when the handle is zero or yields no path.
        		if( pathName == null )
        			pathName = fileName;
        	}
        }
    }
    
	/**
	 * Leaves every native handle at zero, so isOpened and getErrorCode fall back to the Book.
	 */
	public CAJObject( String fileName, Book book){
    	this.fileName = fileName;
    	this.pathName = fileName;
    	this.book = book;
    }
    
    public void CloseXML(){
        if(autoXMLHandle != 0 ){
            // Zeroing the handle afterwards makes a second CloseXML call do nothing.
            ReaderExLib.CloseXML(autoXMLHandle);
            autoXMLHandle = 0;
        }
    }

    public PixmapObject DrawPageSlice1(int pageIndex, int x1, int y1, int zoomPercent, int reserved1, int reserved2, int width, int height, int dpi)
    {
        lock();
        try{
            return ReaderExLib.DrawPageSlice1(getFileHandle(), pageIndex, x1, y1, zoomPercent, reserved1, reserved2, width, height, 0, 0, dpi);
        }
        finally{
            unlock();
        }
    }

    public PixmapObject DrawPageSlice2(int pageIndex, int x1, int y1, int zoomPercent, int reserved1, int reserved2, int width, int height, int dpi)
    {
        lock();
        try{
        // Needs OpenXML to have succeeded first; otherwise the XML handle passed is zero.
        return ReaderExLib.DrawPageSlice2(getFileHandle(), getAutoXMLHandle(), pageIndex, x1, y1, zoomPercent, reserved1, reserved2, width, height, 0, 0, dpi);
        }
        finally{
            unlock();
        }
    }

    public byte[] FindAll(String oneLineText, TextFindListener textFindListener) {
        lock();
        try{
            return ReaderExLib.FindAll(getFileHandle(), oneLineText, textFindListener);
        }
        finally{
            unlock();
        }
    }

    public byte[] GetCatalogXML() {
        lock();
        try{
            return ReaderExLib.GetCatalogXML(getFileHandle());
        }
        finally{
            unlock();
        }
    }

    public int GetPageCount(){
        return ReaderExLib.GetPageCount(getFileHandle());
    }

    public int[] GetPageSize(int pageIndex){
        return ReaderExLib.GetPageSize(getFileHandle(), pageIndex);
    }

    public int[] GetPageSize1(int pageIndex){
        return ReaderExLib.GetPageSize1(getAutoXMLHandle(), pageIndex);
    }

    public PageTextObject GetTextInfo( int pageIndex ){
        lock();
        try{
            return ReaderExLib.GetTextInfo(getFileHandle(), pageIndex);
        }
        finally{
            unlock();
        }
    }

    public boolean IsFileComplete()
    {
        return ReaderExLib.IsFileComplete(getFileHandle());
    }

    public boolean OpenXML(String xmlFile){
        // Returns true only when the library hands back a nonzero handle.
        autoXMLHandle = ReaderExLib.OpenXML(xmlFile);
        return (autoXMLHandle != 0);
    }

    public int PreparePage(int page, boolean waitForCompleted){
        return ReaderExLib.PreparePage(getFileHandle(), page, waitForCompleted);
    }

    public TextBlock SelectTextEx(int pageIndex, int row1, int col1, int row2, int col2, int highLightColor){
        lock();
        try{
            return ReaderExLib.SelectTextEx(getFileHandle(), pageIndex, row1, col1, row2, col2, highLightColor);
        }
        finally{
            unlock();
        }
    }

    public void close(){
    	// Holding the lock while releasing means no locked native call can be using the handle
    	// while it is closed.
    	lock();
        if( fileHandle != 0 ){
            ReaderExLib.CloseEx(fileHandle, 1);
            fileHandle = 0;
        }

        if(errorHandle != 0 ){
            ReaderExLib.ReleaseErrorObject(errorHandle);
            errorHandle = 0;
        }
        unlock();
        
        if( book != null )
        	book = null;
    }

    @Override
	public boolean equals(Object o){
    	// Compares file handles only, so two ePub objects, both with handle zero, are equal.
    	return (  o != null 
    			&&((CAJObject)o).getFileHandle() == this.getFileHandle() );
    }
    
    public long getAutoXMLHandle(){
        return autoXMLHandle;
    }
    
    public Book getBook(){
    	return this.book;
    }
    
    /**
     * Get current size of the document
     * @return the size
     */
    public int getCurSize() {
    	// Unlike getFileSize this is not cached: each call queries info code 11 again and returns
    	// 0 if the handle is zero or no data comes back.
    	int size = 0;
    	if( getFileHandle() != 0 ){
    		lock();
	    	byte[] data = ReaderExLib.GetDocInfoEx(
	    									getFileHandle(), 
	    									11);
	    	if( data != null )
	    		size = GeneralUtil.byte2int(data, 0);
	    	unlock();
    	}
    	return size;
    }
    
    public int getErrorCode(){
    	// The native error object takes priority; an ePub object reports its book's rights error;
    	// anything else reports 0.
    	if( errorHandle != 0 )
    		return ReaderExLib.GetErrorCode(errorHandle);
    	else if( book != null ){
    		return book.getRightsErrorCode();
    	}
    	else
    		return 0;
    }

    public long getErrorHandle(){
        return errorHandle;
    }

    public long getFileHandle(){
        return fileHandle;
    }
    
    public String getFileName(){
    	return this.fileName;
    }
    
    /**
     * Get file size, cached after the first successful query.
     * @return the file size
     */
    public int getFileSize(){
    	// For example, if the first call gets null data, the cache stays 0 and 0 is returned; a
    	// later call that gets data with an int of 5000 stores 5000, and further calls return 5000
    	// without locking.
    	int size = 0;
    	if( getFileHandle() != 0 ){
	    	if( cachedFileSize == 0 ){
	    	   	lock();
	        	byte[] data = ReaderExLib.GetDocInfoEx(
	        											getFileHandle(), 
	        											10);
	    
	    		if( data != null )
	    			cachedFileSize = GeneralUtil.byte2int(data, 0);
	    		unlock();
	    	}
	    	size = cachedFileSize;
    	}	
        return size;
    }
    
    public OpenListener getOpenListener(){
    	return this.openListener;
    }
  
    public String getPathName(){
    	return this.pathName;
    }
    
    @Override
    public int hashCode(){
        // Casting keeps only the low 32 bits of the handle; objects that are equal share a handle,
        // so their hash codes still match.
        return (int)this.getFileHandle();
    }
    
    public boolean isDownloadComplete() {
    	// Local files and objects without a file handle count as complete; only an open net file
    	// asks the library.
    	return !isNetFile() || getFileHandle() == 0 || IsFileComplete();
    }
    
    public boolean isEpub() {
    	return book != null;
    }
    
    public boolean isNetFile(){
    	return this.netFile;
    }
    
    public boolean isOpened(){
    	// An ePub object counts as open only while its book reports bookIsOk.
    	return fileHandle != 0 || ( book != null && book.bookIsOk());
    }
    
	/**
     * Whether the download complete message has been sent
     * @return the sendComplleteMessage
     */
    public boolean isSendComplleteMessage() {
    	return sendCompleteMessage;
    }
    
    public void lock(){
    	// The lock is reentrant, so a thread that already holds it can call the other locked
    	// methods. Each lock must be matched by unlock on the same thread, or unlock throws
    	// IllegalMonitorStateException.
    	reentrantLock.lock();
    }
    
    public void setOpenListener(OpenListener oListener ){
    	this.openListener = oListener;
    }
    
    /**
     * Marks the download complete message as sent
     */
    public  void setSendCompleteMessaeg() {
    	// Once set, the flag is never cleared by any method of this class.
    	sendCompleteMessage = true;
    }
    
    public void unlock(){
    	reentrantLock.unlock();
    }
    
}
