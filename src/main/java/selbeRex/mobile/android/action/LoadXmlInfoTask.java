/*
 * Parses an XML resource of column definitions off the main thread and hands the result to a
 * listener. execute takes the resource id, and doInBackground fills columnList with one Column per
 * column element. onPostExecute then passes that list to the listener given at construction, on
 * the main thread. A progress dialog can be built on demand with getProgressDialog.
 */
package selbeRex.mobile.android.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 读取xml资源文件异步任务
 * 
 */
public class LoadXmlInfoTask extends AsyncTask<Integer, Void, String> {

    private static final String TAGNAME = "column";
    private static final String attr_isdate = "isdate";

    /**
     * Filled by readXml and handed whole to the listener. Repeated readXml calls append to the
     * same list.
     */
    List<Column> columnList = new ArrayList<Column>();

    private Context mContext;
    OnProgressFinishedListener finishListener;
    ProgressDialog progress;

    public LoadXmlInfoTask(Context context, OnProgressFinishedListener onfinished) {
        this.mContext = context;
        this.finishListener = onfinished;
    }

    public void setProgressDialog(ProgressDialog pd) {
        progress = pd;
    }

    /**
     * Builds a non-cancelable dialog on the first call and returns that same dialog afterwards,
     * unless setProgressDialog has replaced it.
     */
    public ProgressDialog getProgressDialog() {
        if (progress == null) {
            progress = new ProgressDialog(mContext);
            progress.setMessage("正在加载数据");
            progress.setCancelable(false);
        }

        return progress;
    }

    @Override
    protected String doInBackground(Integer... params) {
        // Only the first id is used. The result is always null because the data is delivered
        // through columnList.
        readXml(params[0]);
        return null;
    }

    public void readXml(Integer id) {
        XmlResourceParser xrp = mContext.getResources().getXml(id);

        try {
            // Each pass checks the current event and then next() advances, so the loop ends once
            // END_DOCUMENT is reached.
            while ((xrp.getEventType()) != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    String tagname = xrp.getName();
                    if (TAGNAME.equals(tagname)) {
                        // Attributes are read by position. The first is the display text and the
                        // second is the column index, with 0 as the default for the integer read.
                        String c_name_str = xrp.getAttributeValue(0);
                        int col_num = xrp.getAttributeIntValue(1, 0);
                        Column col = new Column(c_name_str, col_num);
                        // isdate is looked up by name with no namespace, and only when a third
                        // attribute exists. Any value other than true, ignoring case, leaves the
                        // column marked as not a date.
                        if (xrp.getAttributeCount() > 2) {
                            String isDate = xrp.getAttributeValue(null, attr_isdate);
                            col.setDate("true".equalsIgnoreCase(isDate));
                        }

                        columnList.add(col);

                    }
                }
                xrp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on every path, including after an error.
            xrp.close();
        }
    }

    /**
     * Non-static, so each Column holds a reference to the task that created it.
     */
    public class Column {
        private String displayText;
        private int col_num;
        private String date_format;
        private boolean isDate = false;

        public Column(String displayText, int col_num) {
            this.displayText = displayText;
            this.col_num = col_num;
        }

        public String getDisplayText() {
            return displayText;
        }

        public void setDisplayText(String displayText) {
            this.displayText = displayText;
        }

        public int getCol_num() {
            return col_num;
        }

        public void setCol_num(int col_num) {
            this.col_num = col_num;
        }

        public String getDate_format() {
            return date_format;
        }

        public void setDate_format(String date_format) {
            this.date_format = date_format;
        }

        public boolean isDate() {
            return isDate;
        }

        public void setDate(boolean isDate) {
            this.isDate = isDate;
        }

    }

    public interface OnProgressFinishedListener {

        public void displayData(List<Column> columnList);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread, so the listener may update views.
        finishListener.displayData(columnList);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
