/*
 * Keeps a scan history in memory as a map from time text to a bean and its type, and saves it to
 * or loads it from an XML file on external storage. Each bean is Java-serialized, read as
 * ISO-8859-1 text and URL-encoded so it fits inside an XML text node. Loading reverses these steps
 * and accepts only the listed bean classes. addRecord and clear pass the live map to the listener,
 * and getInstance gives one shared instance built lazily.
 */
package com.drarorel.android.agencylibrary.base.scanrecord;

import android.os.Environment;
import android.util.Xml;

import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.ParentBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.util.MyLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 保存和读取保存路径始终为   Environment.getExternalStorageDirectory() + /TTKN/AgencyLibrary/ScanHistory/files.plist
 * 且在读取和保存之前需调用readRecord读取已存文件到内存
 * 添加一条历史记录必须调用addRecord方法
 * data数据结构为      每一项  yyyy-MM-dd HH:mm:ss分根据时间次序  键值对模型 <时间,objct>
 */

public class Scanrecord {
    /**
     * Keys sort as plain strings. The fixed-width yyyy-MM-dd HH:mm:ss form makes that order
     * chronological, and a key with a suffix sorts right after its bare time.
     */
    private TreeMap<String, MapCell> mData;
    private OnDataChangeListener mListener;
    private static String TAG = "Scanrecord";
    private static String Record = "Record";
    private static String item = "item";
    private static String dict = "dict";
    private static String time = "time";
    private static String type = "type";
    /**
     * Every class descriptor read by unSerialize must be in this list. A bean that holds a field
     * of any other object class therefore fails to load.
     */
    private static final List<String> BEANS = Arrays.asList(ParentBean.class.getName(),
            BooksBean.class.getName(), PagerBean.class.getName(), VideoBean.class.getName(),
            PhotoBean.class.getName(), AnswerBean.class.getName());


    public Scanrecord() {
        mData = new TreeMap<String, MapCell>(new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    /**
     * 历史数据增加一条记录
     *
     * @param bean
     * @param type
     */
    public void addRecord(ParentBean bean, TYPE type) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        MapCell mapCell = new MapCell(bean, type);
        String time = df.format(new Date());
        String key = time;
        // 同一秒内的多条记录加序号，不覆盖前一条
        for (int i = 1; mData.containsKey(key); i++) {
            key = time + "." + i;
        }
        mData.put(key, mapCell);
        if (mListener != null) {
            // The listener receives the live map rather than a copy.
            mListener.OnDataChanged(mData);
        }
    }

    public void clear() {
        mData.clear();
        if (mListener != null) {
            mListener.OnDataChanged(mData);
        }
    }

    /**
     * 获取按时间排序的历史纪录
     *
     * @return
     */
    public TreeMap<String, MapCell> getHistory() {
        // Returns the live map, so any change the caller makes alters the history itself.
        return mData;
    }

    public void setOnDataChangedListener(OnDataChangeListener lis) {
        mListener = lis;
    }

    /**
     * 保存到文件
     */
    public void saveRecord() {

        String s = Environment.getExternalStorageDirectory() + "/TTKN/AgencyLibrary/ScanHistory";

        File filep = new File(s);
        if (!filep.exists()) {
            filep.mkdirs();
        }
        File file = new File(s, "files.plist");
        File fileBackup = new File(s, "files.bak.plist");
        if (fileBackup.exists()) {
            fileBackup.delete();
        }
        file.renameTo(fileBackup);

        try {

            OutputStream outStream = new FileOutputStream(file);
            //创建xml序列化器
            XmlSerializer xmlSerializer = Xml.newSerializer();
            //初始化序列化器
            xmlSerializer.setOutput(outStream, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, Record);

            Iterator<String> iterator = mData.keySet().iterator();
            while (iterator.hasNext()) {
                String date = iterator.next();
                xmlSerializer.startTag(null, item);
                xmlSerializer.attribute(null, time, date);
                //保存 对象属性 type
                xmlSerializer.attribute(null, type, mData.get(date).second.name());
                // serialize returns URL-encoded ASCII text, so the raw object bytes never reach
                // the XML directly.
                xmlSerializer.text(serialize(mData.get(date).first));
                xmlSerializer.endTag(null, item);
            }
            xmlSerializer.endTag(null, Record);

            xmlSerializer.endDocument();
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            MyLog.v("savefile", "error = " + e.getMessage());
        }
    }

    /**
     * Parses files.plist back into the map. START_DOCUMENT clears the map, and each item element
     * becomes a MapCell built from its attributes and its text. A missing file throws before the
     * clear and leaves the map unchanged. Any later error stops the read and is only logged,
     * keeping the items already put.
     */
    public void readRecord() {

        String s = Environment.getExternalStorageDirectory() + "/TTKN/AgencyLibrary/ScanHistory";

        File filep = new File(s);
        if (!filep.exists()) {
            filep.mkdirs();
        }
        File file = new File(s, "files.plist");

        try {
            FileInputStream inStream = new FileInputStream(file);

            //创建xml解析器
            XmlPullParser xmlPullParser = Xml.newPullParser();
            //初始化解析器
            xmlPullParser.setInput(inStream, "UTF-8");//1、读源  2、编码
            //获取事件的类型
            int eventType = xmlPullParser.getEventType();
            String tag = null;
            MapCell mc = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {//不是文档的末尾

                tag = xmlPullParser.getName();
                MyLog.i(TAG, tag + "====>");

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        mData.clear();
                        break;
                    case XmlPullParser.START_TAG:
                        if (item.equals(tag)) {
                            String time1 = null;
                            String type1 = null;
                            // Attributes are read by position, so time must be first and type
                            // second, as saveRecord writes them. Otherwise the key or type stays
                            // null, and valueOf or put throws, which ends the read.
                            String attrname = xmlPullParser.getAttributeName(0);
                            if (attrname.equals(time)) {
                                time1 = xmlPullParser.getAttributeValue(0);
                            }
                            if (xmlPullParser.getAttributeName(1).equals(type)) {
                                type1 = xmlPullParser.getAttributeValue(1);
                            }
                            // nextText moves the parser to the item's end tag, so the next() below
                            // continues after that item.
                            String first = xmlPullParser.nextText();
                            mc = new MapCell((ParentBean) unSerialize(first), TYPE.valueOf(type1));
                            mData.put(time1, mc);
                        }
                        break;
                }
                eventType = xmlPullParser.next();//进入下一个元素并触发相应事件
            }

        } catch (Exception e) {
            e.getStackTrace();
            MyLog.v(TAG, e.getMessage());
        }
    }


    /**
     * 读取对象
     *
     * @param serStr
     * @return
     * @throws Exception
     */
    public static Object unSerialize(String serStr) throws Exception {
        String redStr = java.net.URLDecoder.decode(serStr, "UTF-8");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                redStr.getBytes("ISO-8859-1"));
        ObjectInputStream objectInputStream = new ObjectInputStream(
                byteArrayInputStream) {
            // 只读取浏览记录的书目对象(ParentBean 及其子类)，文件在公共存储上，其他类一律拒绝
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!BEANS.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not a record bean");
                }
                return super.resolveClass(desc);
            }
        };
        Object obj = objectInputStream.readObject();
        objectInputStream.close();
        byteArrayInputStream.close();
        return obj;
    }


    /**
     * 保存对象
     *
     * @param obj
     * @return
     * @throws Exception
     */
    public static String serialize(Object obj) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                byteArrayOutputStream);

        try {
            objectOutputStream.writeObject(obj);
        } catch (Exception e) {
            MyLog.v("savefile", e.getMessage());
        }

        String serStr = byteArrayOutputStream.toString("ISO-8859-1");
        serStr = java.net.URLEncoder.encode(serStr, "UTF-8");
        objectOutputStream.close();
        byteArrayOutputStream.close();
        return serStr;
    }

    /**
     * Constants are saved by name() and read back with valueOf, so a renamed constant makes older
     * files fail to load.
     */
    public enum TYPE {
        BOOK, MAGAZINE, IMAGE, VIDEO, QUESTION
    }

    public interface OnDataChangeListener {
        void OnDataChanged(TreeMap<String, MapCell> data);
    }

    /**
     * The holder class is initialized on the first call, which creates the instance lazily and
     * only once under the class-loading rules. The public constructor can still make separate
     * instances.
     */
    public static Scanrecord getInstance() {
        return ScanrecordHolder.instance;
    }

    private static class ScanrecordHolder {
        private static final Scanrecord instance = new Scanrecord();
    }

    public class SerializableStub implements Serializable {
        private static final long serialVersionUID = 6735280268464489593L;

    }
}
