/*
 * Runs after a photo is captured and lets the user pick a photo type, add a note and store the
 * image. onCreate reads the types from the database and narrows them by the static gpsType mode,
 * which callers set through the static setters before launching. It fills hashMap and the parallel
 * phoStrings/photo_ids arrays. The chosen index then selects an id. On save, savePictureData
 * watermarks the image at the "url" extra, compresses it to JPEG, Base64-encodes it and inserts a
 * CUSTOMER_PHOTO row. onDestroy resets the static mode so the next launch starts as NORMAL.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.camera.BitmapUtil;
import selbeRex.mobile.android.apis.camera.ImageMarkerUtils;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.apis.util.StringUtil;
import selbeRex.mobile.android.application.App;
import selbeRex.mobile.android.control.Base64;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * @描述 拍照时选择照片类型
 * 1.添加照片描述
 *
 */
public class PhotoType extends Activity {
    private static final String TAG = "PhotoType";
    /**
     * Mode codes held in gpsType; they pick which branch of filterPhotoType narrows the type list.
     */
    private static final byte DEVIATION = 1;
    private static final byte UNUSUAL = 2;
    private static final byte NORMAL = 0;
    private static final byte BADGPS = 3;  //无GPS信号
    private static final byte CONFIGURABLE = 4;

    /**
     * Keys are display names and values are type ids, so two database rows with the same name keep
     * only the later id. The LinkedHashMap keeps first-insertion order, which fixes the order of
     * phoStrings and of the dialog items.
     */
    private HashMap<String, String> hashMap = new LinkedHashMap<String, String>(); //保存照片类型和对应的id。

    private String selectedPhotoType_ID;

    private byte[] photoData;

    private String description;

    /**
     * Set from the model checkbox at save time; when true, older photos of the same visit and type
     * lose their model flag.
     */
    private boolean isModel;
    /**该拍照是否为弹出*/
    public static boolean isObligedPhoto = false;

    /**
     * Type ids allowed in CONFIGURABLE mode; replaced by reference in setToConfigurable and kept
     * across launches because it is static.
     */
    private static  ArrayList<String> photoTypeIds = new ArrayList<String>();

    /**
     * Static, so a mode set before the activity starts survives into onCreate; resetPhotoType puts
     * it back to NORMAL.
     */
    public static  int gpsType = NORMAL;  //默认为0

    private RadioGroup radioGroup;

    AlertDialog.Builder itemSelectDialog;

    EditText sel_photo_type;
    String[] phoStrings;
    String[] photo_ids;

    /**
     * Position of the chosen type in phoStrings; -1 means nothing chosen yet, which blocks saving.
     */
    int index = -1;
    
	Uri mUri = null;
	
	String url;
	

    /**
     * 对话框事件，选择照片类型的功能
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        // which is the position in phoStrings, so it can be reused directly as index into the id
        // array built from the same map.
        public void onClick(DialogInterface dialog, int which) {
            sel_photo_type.setText(phoStrings[which]);
            index = which;
            dialog.dismiss();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_type);

        // A missing extra still yields a parsed Uri, so mUri is never null after this point.
        url = getIntent().getStringExtra("url");
        if(url != null){
        	mUri = Uri.parse(url);
        }else{
        	mUri = Uri.parse("");
        }
        

        //从数据库中获取照片的类型列表
        getPhotoType();
        // With no types left after filtering, the activity ends at once with RESULT_OK, so the
        // caller carries on as if the step finished.
        if (hashMap.size() <= 0) {
            setResult(RESULT_OK);
            Toast.makeText(PhotoType.this, R.string.photo_type_notype, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            TextView photoTypeName = (TextView) findViewById(R.id.commontitle_name_id);
            photoTypeName.setText(R.string.photo_type_title);

            ImageButton okBtn = (ImageButton) findViewById(R.id.common_next_id);
            okBtn.setOnClickListener(listener);

            ImageButton cancelBtn = (ImageButton) findViewById(R.id.common_back_id);
            cancelBtn.setOnClickListener(listener);

            Button right_btn = (Button) findViewById(R.id.right_id);
            right_btn.setText(R.string.GENERAL_SAVE);
            right_btn.setOnClickListener(listener);

            sel_photo_type = (EditText) findViewById(R.id.photo_type);
            sel_photo_type.setOnClickListener(listener);
            // A single available type is preselected, so the user can save without opening the
            // chooser.
            if (phoStrings.length == 1) {
                index = 0;
                sel_photo_type.setText(phoStrings[index]);
            }

            // The model checkbox stays in its layout default unless this is not an obliged photo.
            if (!isObligedPhoto) {
                findViewById(R.id.model_check).setVisibility(View.VISIBLE);
            }
        }
    }

    /**动态添加单选框，用于照片类型的选择*/
    private void loadPhotoType() {
        // Builds one radio button per type, tagging each with its id, and checks the first. An
        // empty group ends the activity the same way onCreate does.
        radioGroup = (RadioGroup) findViewById(R.id.phototpye_group_id);

        Set<String> keys = hashMap.keySet();
        for (String key : keys) {
            RadioButton radio = new RadioButton(this);
            radio.setText(key);
            radio.setTextColor(Color.BLACK);
            radio.setTag(hashMap.get(key));
            radio.setTextColor(Color.BLACK);
            radioGroup.addView(radio);
        }
        RadioButton firstRadio = (RadioButton) radioGroup.getChildAt(0);
        if (firstRadio == null) {
            setResult(RESULT_OK);
            Toast.makeText(PhotoType.this, R.string.photo_type_notype, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            firstRadio.setChecked(true);
            radioGroup.setSelected(true);
        }
    }

    /**
     * 初始化对话框，选择照片类型
     */
    private void initPhotoTypes(int which) {
        // Passing the current index preselects that item; with -1 no item is checked.
        itemSelectDialog = new AlertDialog.Builder(this);
        itemSelectDialog.setTitle(("照片类型")).setSingleChoiceItems(phoStrings, which, dialogListener).show();
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Empty on purpose in effect: the back key does nothing, so the screen can only be left
     * through its own buttons.
     */
    public void onBackPressed() {

    }

    /**
     * 事件监听
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The next and save buttons share one path: save only once a type is chosen, otherwise
            // show a tip dialog.
            if (v.getId() == R.id.common_next_id || v.getId() == R.id.right_id) {

                if (index >= 0) {
                    EditText text = (EditText) findViewById(R.id.photo_note);
                    Log.v(TAG, "text = " + text.getText().toString());
                    description = text.getText().toString();

                    //过滤"\n",解决描述换行上传导致参数判定错误
                    description = StringUtil.filterString(description, "\n");

                    //获取到id
                    String[] photo_ids = new String[hashMap.size()];
                    // The ids come from the same map as phoStrings, and the map has not changed
                    // since, so index points to the id of the name shown.
                    hashMap.values().toArray(photo_ids);
                    selectedPhotoType_ID = photo_ids[index];
                    // On failure the activity stays open so the user can retry.
                    if (!savePictureData()) {
                        Toast.makeText(PhotoType.this, R.string.CAMERA_TAKE_PICTURE_FAIL, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isObligedPhoto) {
                        Log.v(TAG, "this is result_ok");
                        isObligedPhoto = false;
                    }


                    // Only in CONFIGURABLE mode is a broadcast sent after a successful save.
                    if (gpsType == CONFIGURABLE) {
                        Intent intent = new Intent();
                        intent.setAction("com.kpi.captured");
                        sendBroadcast(intent);
                    }

                    setResult(RESULT_OK);

                    Toast.makeText(PhotoType.this, R.string.PHOTO_SAVE_SUCCESS, 1000).show();
                    finish();
                } else {
                    itemSelectDialog = new AlertDialog.Builder(PhotoType.this);
                    itemSelectDialog.setTitle(R.string.GENERAL_TIP).
                            setMessage(R.string.photo_type_tip).setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
                }

            } else if (v.getId() == R.id.common_back_id) {
                // For an obliged photo, leaving needs confirmation, because it also clears the
                // call process state.
                if (isObligedPhoto) {
                    new AlertDialog.Builder(PhotoType.this)
                            .setMessage(R.string.GENERAL_CONFIRM_BACK)
                            .setPositiveButton(R.string.GENERAL_YES, backDialogListener)
                            .setNegativeButton(R.string.GENERAL_NO, backDialogListener)
                            .show();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else if (v.getId() == R.id.photo_type) {
                initPhotoTypes(index);
            }
        }

    };
    /**
     * 对话框事件，确认返回按钮事件
     */
    private DialogInterface.OnClickListener backDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface Dialog, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE, so only "Yes" clears the process and cancels;
            // "No" just closes the dialog.
            if ( -1 == which) {
                CallProcessControl.clear();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    /**
     * 从数据库中读取支持的照片类型
     */
    private void getPhotoType() {
        // Column 0 is the type id and column 1 the display name.
        SQLiteCursor cursor = DBManager.getPhotoType();
        while (cursor.moveToNext()) {
            String photoTypeID = cursor.getString(0);
            String photoTypeName = cursor.getString(1);
            hashMap.put(photoTypeName, photoTypeID);
        }
        cursor.close();

        filterPhotoType();
        // Both arrays are taken from the filtered map in the same iteration order, so
        // phoStrings[i] and photo_ids[i] describe the same type.
        phoStrings = new String[hashMap.size()];
        hashMap.keySet().toArray(phoStrings);
        photo_ids = new String[hashMap.size()];
        hashMap.values().toArray(photo_ids);
    }

    /**按当前拍照类型过滤照片类型*/
    private void filterPhotoType(){
        // Special types are matched by their localized display names, not by id, so these strings
        // must equal the names stored in the database.
        String devaition = getString(R.string.photo_type_devaition);
        String noGps = getString(R.string.photo_type_nogps);
        String unusual = getString(R.string.photo_type_unusual);

        switch (gpsType) {
        // In NORMAL mode the three special types are hidden and every other type stays.
        case NORMAL:
            if(hashMap.containsKey(devaition)){
                hashMap.remove(devaition);
            }

            if(hashMap.containsKey(noGps)){
                hashMap.remove(noGps);
            }

            if(hashMap.containsKey(unusual)){
                hashMap.remove(unusual);
            }

            break;
            // The special modes keep only their matching type. If it is absent, the full list is
            // left unchanged instead of being emptied.
            case DEVIATION:
                if(hashMap.containsKey(devaition)){
                    String value = hashMap.get(devaition);
                    hashMap.clear();
                    hashMap.put(devaition,value);
                }
                break;
            case UNUSUAL:
                //只显示门店异常照片
                if(hashMap.containsKey(unusual)){
                    String value = hashMap.get(unusual);
                    hashMap.clear();
                    hashMap.put(unusual,value);
                }
                break;
            case BADGPS:
                //只显示没有GPS信号照片类型
                if(hashMap.containsKey(noGps)){
                    String value = hashMap.get(noGps);
                    hashMap.clear();
                    hashMap.put(noGps,value);
                }
                break;
            case CONFIGURABLE:
                // Keeps each type whose id appears in photoTypeIds; names sharing an id are all
                // kept. A plain HashMap is used here, so the display order follows hashing rather
                // than database order.
                HashMap<String,String> newHashMap = new HashMap<String,String>();
                Set<String> keys = hashMap.keySet();
                for(String typeID : photoTypeIds){
                    Log.v(TAG,"typeID " + typeID);
                    for(String key :keys){
                        String value = hashMap.get(key);
                        if(value.equals(typeID)){
                            newHashMap.put(key,typeID);
                        }
                    }
                }

                hashMap.clear();
                hashMap = null;
                hashMap = newHashMap;
                break;
            default:
                break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();

        // Clears the static mode and obliged flag so they do not leak into the next photo.
        resetPhotoType();
    }
    
    public static void resetPhotoType() {
        gpsType = NORMAL;
        isObligedPhoto = false;
    }

    /**
     * 设置为偏差类型
     */
    public static void setToDeviatedType() {
        gpsType = DEVIATION;
    }

    /**
     * 设置为门店关闭
     */
    public static void setToClosedType() {
        gpsType = UNUSUAL;
    }

    /**
     * 设置为GPS无信号的时候调用
     */
    public static void setToNoSignalType() {
        gpsType = BADGPS;
    }

    /**
     * 设置正常类型
     */
    public static void setNormalType() {
        gpsType = NORMAL;
    }
    
    /**
     * 如果为可配置的照片类型
     */
    public static void setToConfigurable(ArrayList<String> photoTypeIDs) {
        // A null or empty list leaves gpsType unchanged, so the previous mode still applies.
        if(photoTypeIDs!=null && photoTypeIDs.size() >0){
            gpsType = CONFIGURABLE;
            photoTypeIds = photoTypeIDs;
        }
    }

    /**
     * 保存照片; false when no picture could be read from the url, and nothing was written.
     */
    private boolean savePictureData() {
    	// Without an active call process nothing is written and the method still reports success.
    	if (CallProcessControl.callProcessModel != null) {
    		String customer_id = CallProcessControl.callProcessModel.selectCustomer.customerID;
    		 String visit_id = CallProcessControl.callProcessModel.visitID;
    		 String customerName = CallProcessControl.callProcessModel.selectCustomer.customerName;
    		 String userName = App.getLastUser().userName ;
    		 // Fills photoData as a side effect; it stays null when the image could not be
    		 // decoded, which is the failure case here.
    		 addPhotoMarker(customerName,userName);
    		 if (photoData == null) {
    		     return false;
    		 }
 	        String photoDataStr = Base64.encode(photoData);
 	        String personID = GlobalInfo.user.EmployeeID;
 	        // The timestamp uses the same "yyyy-MM-dd HH:mm:ss" pattern as Photo_Date in the
 	        // insert.
 	        String photo_date = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");

 	        isModel = ((CheckBox) findViewById(R.id.model_check)).isChecked();// 是否为标准
 	        String s = isModel ? "1" : "0";// 是否为标准

 	        // Order must match the ten placeholders in insertCustomerPhoto: user, customer, visit,
 	        // type, memo, content, date, user code, person, model flag.
 	        Object[] objs = {GlobalInfo.user.UserID, customer_id, visit_id, selectedPhotoType_ID, description, photoDataStr, photo_date, GlobalInfo.user.userName, personID, s};

 	        // The old flag is cleared before the insert, so the new row ends up as the only
 	        // flagged photo for this visit and type among the existing rows.
 	        if (isModel) {
 	            Object[] model_objs = {visit_id, selectedPhotoType_ID};
 	            removeModelPhotoFlag(model_objs);
 	        }

 	        insertCustomerPhoto(objs);
 	        // Released after the insert, so a second save does not reuse the previous image bytes.
 	        photoData = null;
    	}
       return true;
    }

    /**
     * 构造照片水印（时间、门店ID、用户名），给url对应的图片加水印并压缩为JPEG数据
     */
    private void addPhotoMarker(String customerID,String userID){
        // The watermark text reads "yyyyMMdd HHmmss,customerID,userName". Each part after the time
        // is added only when its source object exists.
        StringBuffer markerStr = new StringBuffer();
        markerStr.append(DateUtil.getFormatTime("yyyyMMdd HHmmss")).append(",");
        if(CallProcessControl.callProcessModel!=null){
            markerStr.append(CallProcessControl.callProcessModel.selectCustomer.customerID).append(",");
            }
        if(GlobalInfo.user != null){
            markerStr.append(GlobalInfo.user.userName);
        }
    	
    	Bitmap photo = null;
    	if(mUri!=null){
    		photo = BitmapUtil.getBitmap(mUri,this);
    	}
		if(photo!=null){

			// The copy is mutable in RGB_565, so the marker can draw on it.
			photo = photo.copy(Bitmap.Config.RGB_565,true);
			ImageMarkerUtils util = new ImageMarkerUtils(photo,markerStr.toString());
			util.setTextColor(new int[] {Color.WHITE,Color.parseColor("#FF0000")});
			// The watermark is drawn in white and red with alpha 40.
			util.setTextAlpha(40);
			
	        photo = util.markBitmap();//得到处理后的bitmap
	        
	        
	        ByteArrayOutputStream streamm = new ByteArrayOutputStream();
            // Quality 80 JPEG; the bytes become photoData, and the bitmap and marker helper are
            // released right after.
            photo.compress(Bitmap.CompressFormat.JPEG, 80, streamm);
            photoData = streamm.toByteArray();
            photo.recycle();
            util.release();
            
            try {
                streamm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
    }
    
    /**
     * 在设置为标准照片后，若有其他照片为标准照片，将其标准照片属性消去，在此消去
     */
    private void removeModelPhotoFlag(Object[] objs) {
        String sql = "update customer_photo set isModel =0 where  visit_id=? and PHOTO_TYPE_ID=? ";
        // Binds visit_id and PHOTO_TYPE_ID in that order from objs.
        GlobalInfo.DataProvider.execute(sql, objs);
    }

    /**
     * 保存照片信息到数据库
     */
    private void insertCustomerPhoto(Object[] objs) {
        String uuid = StringUtil.getUUID();
        // Dirty is written as 1, the UUID is built into the SQL text, and ID is passed as NULL;
        // the other ten values come from objs.
        String sql = "INSERT INTO CUSTOMER_PHOTO(USER_ID, CUSTOMER_ID, VISIT_ID, PHOTO_TYPE_ID, PHOTO_MEMO," +
                "PHOTO_CONTENT, Photo_Date,User_code,PERSON_ID,isModel, Dirty,UUID, ID) VALUES" +
                "(?,?,?,?,?,?,?,?,?,?,1,'"+uuid+"',NULL)";
        GlobalInfo.DataProvider.execute(sql, objs);
    }

}
