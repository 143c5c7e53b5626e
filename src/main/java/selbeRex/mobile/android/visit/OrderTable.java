/*
 * Runs the order-entry screen of a customer visit for one chain and supply pair: it loads or
 * creates that pair's CallOrder, builds an editable product table, lets the user narrow the shown
 * rows, and writes the cells back into the order's Product objects. loadData fills the CPR
 * configuration, the order and the product arrays, and setTable then turns them into column
 * headers, input types and one RowValue per product. The search box and two levels of popup menus
 * call the filter methods, which swap showRowValues and showProducts while allRowValues keeps
 * every row. copyValue copies the cells back before each filter and on back or next, and next then
 * opens CollectOrder or asks whether to add another order. Most shared state lives in the static
 * CallProcessControl.callProcessModel, so loadData must run before any table or filter method.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.camera.ObtainImageActivity;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.common.model.TableData.RowValue;
import selbeRex.mobile.android.apis.gui.InputTableView;
import selbeRex.mobile.android.apis.gui.TableView;
import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.control.CallProcessModel;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.Product;
import selbeRex.mobile.android.model.ProductWithGift;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 访问产品表
 */
public class OrderTable extends Activity {

	private static final String TAG = "OrderTable";
	/**
	 * Distinct tags that tell filterProduct(String, byte) which product attribute to compare;
	 * their numeric values only need to differ from each other.
	 */
	private static final byte PACKAGE = 66;
	private static final byte TASTE = 44;
	private static final byte VOLUME = 55;
	private static final byte CONCENTRATION = 77;
	/**
	 * Request code for PromotionTable; onActivityResult checks it to mark the remembered
	 * ownProduct as collected.
	 */
	public static final int REQUEST_GIFT_CODE = 17;

	/** 窗口更新处理 */
	final Handler handler = new Handler() {

		// Every message runs on the UI thread: 1 swaps the progress text for the save-error text,
		// 2 closes the progress dialog, 3 builds the table after a posted load and then closes the
		// dialog, and 0 stops the timer that startAlarm started.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressDialog.setMessage(getResources().getString(R.string.ORDERTABLE_SAVE_ERR));
			} else if (msg.what == 2) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else if (msg.what == 3) {
				setTable();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else if (msg.what == 0) {
				if (timer != null) {
					timer.cancel();
				}
			}
		}
	};

	/** 通用返回设置项 */
	private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

		// -1 is DialogInterface.BUTTON_POSITIVE, so only "yes" clears the shared call process and
		// closes the screen; "no" only dismisses the dialog.
		public void onClick(DialogInterface dialog, int which) {
			if (-1 == which) {
				CallProcessControl.clear();
				OrderTable.this.finish();
			}
		}
	};

	/** 前提条件 */
	private CallProcessModel callProcessModel;

	/** 返回& 下一步事件监听器 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.common_back_id:

				// With a single chain and no measure list, leaving this screen ends the call
				// process, so the user has to confirm it first; otherwise edits are copied and
				// saved, and the screen only closes.
				if (!CallProcessControl.callProcessModel.hasMeasureList && chainSize == 1) {
					new AlertDialog.Builder(OrderTable.this).setMessage(R.string.GENERAL_CONFIRM_BACK)
							.setPositiveButton(R.string.GENERAL_YES, normalBackDialogListener).setNegativeButton(R.string.GENERAL_NO,
									normalBackDialogListener).show();
				} else {
					// Copies the cells into the Product objects before the CPR details are saved,
					// so the save sees the latest edits; a failed copy is only printed and the
					// screen still closes.
					try {
						copyValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallProcessControl.callProcessModel.saveCprDetailLastTime();
					OrderTable.this.finish();
				}

				break;
			case R.id.common_next_id:
				// 过滤录入的异常信息，并弹出对话框
				inputTableView.filterValue();
				// Shows the shared progress dialog that onCreateDialog returns for save_dialog_id;
				// it is dismissed by message 2 from the worker thread.
				showDialog(save_dialog_id);

				// copyValue runs off the UI thread, and every view or dialog change goes back
				// through the handler, either as a message or as a posted Runnable.
				Thread thread = new Thread() {

					@Override
					public void run() {
						try {
							copyValue();

						} catch (Exception e) {
							e.printStackTrace();
							// On a failure the queue gets message 1, then the error alert, then
							// message 2 from the finally block, so the dialog text changes, the
							// alert opens and the progress dialog closes in that order; no
							// navigation happens.
							handler.sendEmptyMessage(1);
							OrderTable.this.handler.post(new Runnable() {

								@Override
								public void run() {
									new AlertDialog.Builder(OrderTable.this).setMessage(R.string.ORDERTABLE_SAVE_ERR)
											.setPositiveButton(R.string.GENERAL_CONFIRM, null).show();
								}
							});
							return;
						} finally {
							// A finally block also runs after the return in the catch block, so
							// the progress dialog is closed on success and on failure.
							handler.sendEmptyMessage(2);
						}
						OrderTable.this.handler.post(new Runnable() {

							@Override
							public void run() {
								// With several chains the user picks between closing this screen,
								// so the order stays in callOrderMap, and going on to collect the
								// orders.
								if (chainSize > 1) {

									new AlertDialog.Builder(OrderTable.this).setMessage(R.string.ADD_OR_COLLECT_ORDER).setPositiveButton(
											R.string.GENERAL_YES, dialogListener).setNegativeButton(R.string.GENERAL_NO, dialogListener).show();
								} else {
									// CollectOrder learns through these two extras which quantity
									// columns this screen showed.
									Intent intent = new Intent(OrderTable.this, CollectOrder.class);
									intent.putExtra("hasCase", hasCase);
									intent.putExtra("hasBottle", hasBottle);
									startActivity(intent);
									if (CallProcessControl.callProcessModel.hasMeasureList&&chainSize>1) {
										OrderTable.this.finish();
										}
									
								}
							}
						});

					}
				};
				thread.start();
				break;
			}
		}
	};

	private CallOrder callOrder;

	private int num;

	/**
	 * Number of chain IDs in the current call; it is set in onCreate after the data load and
	 * decides both the back confirmation and the flow after next.
	 */
	int chainSize;
	private EditText searchEdt;
	ProgressDialog progressDialog;
	String[] viewOptions;

	private InputTableView inputTableView;
	/** 所有产品 */
	private Product[] products;

	/** 产品ID索引,只显示在历史记录中产品 */
	private ArrayList showProductList;

	String chain_id;
	Product ownProduct;
	View searchview;
	private PopupWindow menuPop;
	private PopupWindow contentPop;
	private View menuView;
	private View contentView;
	GridView menuGridView;
	GridView itemGidView;
	private String allproduct;
	private String mainPushProduct;
	private String concentration;
	private String tasteStr;
	private String volumeStr;
	private String packageStr;
	private String camera;
	private String status;
	private String more;
	/**
	 * The same Set object as callProcessModel.disProductIDs, which loadData assigns here;
	 * copyValue adds every product that has a case or bottle quantity, and a set ignores IDs that
	 * are added twice.
	 */
	private Set<Long> disProductIDs;
	private String[] itemvalues;
	/**
	 * Dialog ID for showDialog; onCreateDialog answers it with the shared progressDialog.
	 */
	private int save_dialog_id = 1;
	String supply_id;

	private String customer_pdtlist_ID = "";

	/** CPR各字段的录入类型 */
	private HashMap<String, Integer> cprInfo = new LinkedHashMap<String, Integer>();
	/**
	 * Names of CPR fields whose review flag is "True"; loadCprProperty fills it and initProduct
	 * hands it to every product.
	 */
	private ArrayList<String> reviewCPR = new ArrayList<String>();
	/**
	 * These three column switches start true and nothing in this class changes them, so setTable
	 * always adds the promotion, normal-return and overstock-return columns.
	 */
	private boolean hasPromotion = true;
	private boolean hasReturnBottle = true;
	private boolean hasExchangeBottle = true;

	String historyCounts;
	/**
	 * Names of products flagged new or required; setTable appends to these lists and
	 * InputTableView receives them to mark those rows.
	 */
	ArrayList<String> newProductList = new ArrayList<String>();
	ArrayList<String> requisiteProductList = new ArrayList<String>();

	HashMap<String, String> categorys = null;
	HashMap<String, String> brands = null;
	HashMap<String, String> forms = null;
	/**
	 * Code-to-name maps taken from the call model in onCreate; the second-level menus show the
	 * values and turn a tapped position back into the key.
	 */
	HashMap<String, String> volumes = null;
	HashMap<String, String> tastes = null;
	HashMap<String, String> packages = null;
	HashMap<String, String> concentrations = null;
	private TableData.RowValue[] allRowValues; // 存有所有的值的对象
	private TableData.RowValue[] showRowValues; // 表格要显示的值对象
	private Product[] showProducts; // 表格要显示的Product对象
	private TableData tableData;

	private LoadDataTask loadDataTask;
	private boolean hasCase = false;
	private boolean hasBottle = false;
	/**
	 * Request code for the camera intent; onActivityResult continues with ObtainImageActivity when
	 * it returns RESULT_OK.
	 */
	private int EXCEPTION_REQUEST_TAKE_PICTURE = 12;
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_Default);
		// 添加表格样式
		setTheme(R.style.product_Feature);
		Log.v(TAG, "start to load " + System.currentTimeMillis());
		// 布局
		setContentView(R.layout.ordertable);
		Log.v(TAG, "onCreate");
		if (CallProcessControl.callProcessModel != null) {
			customer_pdtlist_ID = CallProcessControl.callProcessModel.selectCustomer.customer_product_list_id;
		}
		// Holds a reference to the shared model; the rest of the class reads
		// CallProcessControl.callProcessModel directly.
		if (callProcessModel == null) {
			callProcessModel = CallProcessControl.callProcessModel;
		}

		((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.order_table_title);
		// inputTableView重新封闭，进用于产品信息表格的展示
		inputTableView = (InputTableView) this.findViewById(R.id.inputtableid);
		// Kept hidden until setTable has data to show, which can be after onCreate returns when
		// the load is posted.
		inputTableView.setVisibility(View.GONE);

		chain_id = this.getIntent().getStringExtra("chain_id");
		supply_id = this.getIntent().getStringExtra("supply_id");
		TextView chainName = (TextView) this.findViewById(R.id.chainName);
		String sel_chainName = DBManager.getChainName(chain_id);
		chainName.setText("经销商：" + sel_chainName);
		TextView supplyName = (TextView) this.findViewById(R.id.supplyName);
		String sel_supply = DBManager.getSupplyName(supply_id);
		// The supplier line stays hidden unless the database returns a non-empty name for
		// supply_id.
		if (sel_supply != null && !"".equals(sel_supply)) {
			supplyName.setText("分销商：" + sel_supply);
			supplyName.setVisibility(View.VISIBLE);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getResources().getString(R.string.ORDERTABLE_SAVE));

		// With more than 300 products the load is posted to the handler, so it runs after onCreate
		// returns. Message 3 then builds the table and closes the dialog.
		if (CallProcessControl.callProcessModel.getProductNum() > 300) {
			if (progressDialog != null) {
				progressDialog.show();
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadData();
					handler.sendEmptyMessage(3);
				}
			});
		} else {
			loadData();
			setTable();
		}

		// Read here, after the data load, because setTable does not need it; only the back and
		// next handlers read it.
		chainSize = CallProcessControl.callProcessModel.chainIds.size();

		// 返回按钮
		ImageButton back = (ImageButton) findViewById(R.id.common_back_id);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(listener);
		// 下一步按钮
		ImageButton next = (ImageButton) findViewById(R.id.common_next_id);
		next.setOnClickListener(listener);
		// 查询框编辑
		searchEdt = (EditText) findViewById(R.id.search_edit);
		// 查询按钮
		Button searchBtn = (Button) findViewById(R.id.search_botton_id);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				viewOptions = OrderTable.this.getResources().getStringArray(R.array.viewoptions);

				// An empty box does nothing; any other text goes to filterProductByCondition,
				// where text equal to a viewoptions entry acts as that option instead of a name
				// search.
				if (searchEdt != null) {
					String s = "";
					if (searchEdt.getText() == null) {
						s = "";
					} else {
						s = searchEdt.getText().toString();
					}
					if (s.length() > 0) {
						filterProductByCondition(s);
					}

				}

			}
		});

		// 更多过滤查询参数设置
		if (CallProcessControl.callProcessModel != null) {
			// Keys are attribute codes and values are display names; the menu listeners depend on
			// both coming from these same unchanged maps.
			volumes = CallProcessControl.callProcessModel.codeVolumeStr;
			packages = CallProcessControl.callProcessModel.codePackageStr;
			tastes = CallProcessControl.callProcessModel.codeTasteStr;
			concentrations = CallProcessControl.callProcessModel.codeConcentrationStr;

		}

		// 全部产品
		allproduct = getString(R.string.ORDERTABLE_ALL_PRODUCT);
		// 主推产品
		mainPushProduct = getString(R.string.ORDERTABLE_MAIN_PRODUCT);
		// 浓度
		concentration = getString(R.string.ORDERTABLE_CONCENTRATION);
		// 口味
		tasteStr = getString(R.string.ORDERTABLE_TASTE);
		// 体积
		volumeStr = getString(R.string.ORDERTABLE_VOLUME);
		// 包装
		packageStr = getString(R.string.ORDERTABLE_PACKAGE);
		// 拍照
		camera = getString(R.string.GENERAL_CAMERA);
		// 状态
		status = getString(R.string.ORDERTABLE_STATUS);
		// 更多
		more = getString(R.string.ORDERTABLE_MORE);

		// 一级菜单数据类
		itemvalues = new String[] { allproduct, mainPushProduct, concentration, tasteStr, volumeStr, packageStr, camera, status, more };

		// menu菜单popwindow
		menuView = View.inflate(this, R.layout.gridview_menu, null);
		// The order of itemvalues fixes the positions 0 to 8 that ItemClickListener switches on.
		menuGridView = (GridView) menuView.findViewById(R.id.gridview);
		menuGridView.setAdapter(getMenuAdapter(itemvalues));
		menuGridView.setOnItemClickListener(new ItemClickListener());
		// 二级菜单popwindow
		contentView = View.inflate(this, R.layout.gridview_item, null);
		itemGidView = (GridView) contentView.findViewById(R.id.gridview);
		// The second-level grid starts with the top-level labels; ItemClickListener replaces its
		// adapter and listener before each popup is opened.
		itemGidView.setAdapter(getContentAdapter(itemvalues));
		itemGidView.setOnItemClickListener(new ItemClickListener());

		// 照相文件
		cameraFile = ObtainImageActivity.sdCardExists() ? new File(Environment.getExternalStorageDirectory(), "camera.jpg") : new File(
				getFilesDir(), "camera.jpg");
	}

	/**
	 * Builds the bottom menu popup once and reuses it; onKeyDown calls this before every toggle,
	 * so menuPop is never null after the first menu key press.
	 */
	private void initMenuPopWindow() {
		if (menuPop == null) {
			// 创建一个PopupWindow:menuView为popwindow中的布局view;
			menuPop = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			menuPop.setFocusable(true);
			menuPop.setOutsideTouchable(true);
			menuPop.setTouchable(true);
			menuPop.setFocusable(true);
			menuPop.update();
			// A fully transparent background, so only the grid is visible inside the popup.
			ColorDrawable dw = new ColorDrawable(0x00000000);
			menuPop.setBackgroundDrawable(dw);
			menuView.setFocusableInTouchMode(true);
			// With the popup focused, the key goes to menuView instead of the activity, so this
			// listener closes the popup on a second menu key press.
			menuView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MENU)) {
						menuPop.dismiss();
						return true;
					} else {
						return false;
					}
				}
			});
			// 如果触摸位置在窗口外面则销毁
			menuView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						menuPop.dismiss();
					}
					return false;
				}
			});
		}

	}

	/**
	 * Unlike the menu popup, this builds a new 450 by 800 pixel popup on every call and shows it
	 * at the center of the screen, replacing the reference held in contentPop.
	 */
	private void initItemPopWindow() {

		// 创建一个PopupWindow:contentView为popwindow中的布局view;
		contentPop = new PopupWindow(contentView, 450, 800);
		// The popup is shown first and then set to focusable and outside-touchable, and update()
		// applies those settings to the window already on screen.
		contentPop.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		contentPop.setFocusable(true);
		contentPop.setOutsideTouchable(true);
		contentPop.update();
		contentPop.setTouchable(true);
		contentPop.setFocusable(true);
		ColorDrawable itemdw = new ColorDrawable(0x00000000);
		contentPop.setBackgroundDrawable(itemdw);
		contentView.setFocusableInTouchMode(true);

		contentView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MENU)) {
					contentPop.dismiss();
					return true;
				} else {
					return false;
				}
			}
		});

		// 如果触摸位置在窗口外面则销毁
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					contentPop.dismiss();
				}
				return false;
			}
		});
	}

	/**
	 * Wraps each name in a map under the key "ItemText", which SimpleAdapter binds to the ItemText
	 * view of item_menu; the list positions follow the array order.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", menuNameArray[i]);
			data.add(map);
		}

		SimpleAdapter simperAdapter = new SimpleAdapter(this, data, R.layout.item_menu, new String[] { "ItemText" },
				new int[] { R.id.ItemText });

		return simperAdapter;
	}

	/**
	 * Same mapping as getMenuAdapter but with the item_content row layout.
	 */
	private SimpleAdapter getContentAdapter(String[] contentNameArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < contentNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", contentNameArray[i]);
			data.add(map);
		}

		SimpleAdapter simperAdapter = new SimpleAdapter(this, data, R.layout.item_content, new String[] { "ItemText" },
				new int[] { R.id.ItemText });

		return simperAdapter;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rDialog = null;
		// Activity caches a dialog per ID, so this runs only for the first showDialog call; the
		// progress dialog is made non-cancelable so the user cannot dismiss it while copyValue
		// runs.
		if (save_dialog_id == id) {
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		rDialog = super.onCreateDialog(id);
		return rDialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");

	}

	/**
	 * Restarts a one-shot countdown: with time set to 1, the first tick one second later drops it
	 * to 0 and sends message 0, whose handler cancels the timer.
	 */
	private void startAlarm() {
		if (timer != null) {
			timer.cancel();
		}
		time = 1;
		timer = new Timer(true);
		TimerTask tast = new TimerTask() {

			@Override
			public void run() {
				time--;
				Log.i("xx", "time:" + time);
				if (time <= 0) {
					handler.sendEmptyMessage(0);
				}
			}
		};
		// A daemon Timer thread runs the task, which is why the task only posts a message instead
		// of touching the timer state on the UI thread.
		timer.schedule(tast, 1000, 1000);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		Log.i("xx", "onContextMenuClosed");
		super.onContextMenuClosed(menu);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.i("xx", "onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Every key first reaches inputTableView; the menu key then toggles the popup, and the back
	 * key returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		inputTableView.onKeyDown(keyCode, event);
		Log.i("xx", "onKeyDown");
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Builds the popup on the first press; the check below then shows it or hides it when
			// it is already open.
			initMenuPopWindow();
			Log.i("xx", "KEYCODE_MENU");
			if (menuPop != null && menuPop.isShowing()) {
				menuPop.dismiss();// 存在则关闭
			} else {
				menuPop.showAtLocation(menuView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);// 不存在则显示
			}
			isKeyDown = super.onKeyDown(keyCode, event);
			break;
		// Not calling super here means Activity never starts its own back handling, so the
		// on-screen back button is the way out and it runs the copy and confirmation logic.
		case KeyEvent.KEYCODE_BACK:
			// 返回键不交给系统处理
			break;
		default:
			isKeyDown = super.onKeyDown(keyCode, event);
		}

		return isKeyDown;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A global quit flag set elsewhere closes this screen whenever it comes back to the front.
		if (GlobalInfo.isQuitCall) {
			OrderTable.this.finish();
		}

	}

	/**
	 * Rebuilds the header list, the matching input-type list and one row per product, then hands
	 * all of it to inputTableView; products must already be loaded and cprInfo filled.
	 */
	private void setTable() {
		inputTableView.setVisibility(View.VISIBLE);
		String csName = DBManager.getUMOSDescriptionByCode("CS");
		String pcName = DBManager.getUMOSDescriptionByCode("PC");
		// The case and bottle columns exist only when the unit code has a non-empty description in
		// the database.
		if (csName.length() > 0) {
			hasCase = true;
		}
		if (pcName.length() > 0) {
			hasBottle = true;
		}
		ArrayList<String> headName = new ArrayList<String>();
		headName.add(getString(R.string.ORDERTABLE_PDT_NAME)); // 产品名称
		ArrayList<Integer> inputType = new ArrayList<Integer>();
		// Across this method, type 8 marks read-only cells and type 4 marks numeric cells; each
		// header gets its type in the same position of inputType.
		inputType.add(8);
		if (hasCase) { // CS
			headName.add(csName);
			inputType.add(4); // 数字键盘
		}
		if (hasBottle) { // PC
			headName.add(pcName); // 瓶
			inputType.add(4);
		}
		String historyCountsName = getString(R.string.ORDERTABLE_HISTORY_COUNTS);
		headName.add(historyCountsName);
		inputType.add(8); // 不可编辑
		if (hasPromotion) { // 促销
			headName.add(getString(R.string.promotion_col_name));
			inputType.add(8);
		}
		if (hasReturnBottle == true) { // 正常退瓶
			headName.add(getString(R.string.return_bottle_col_name));
			inputType.add(4);
		}
		if (hasExchangeBottle == true) { // 积压退瓶
			headName.add(getString(R.string.exchange_bottle_col_name));
			inputType.add(4);
		}
		// CPR fields always come after the fixed columns, which is the position copyValue expects
		// them at.
		setCprProperty(headName, inputType);

		tableData = new TableData(headName);
		int len = products.length;
		allRowValues = new RowValue[len];
		// allRowValues follows the order of products, and each RowValue carries the product _id as
		// its row ID, which every filter uses to match rows with products.
		for (int i = 0; i < len; i++) {
			if (products[i] instanceof ProductWithGift) {
				allRowValues[i] = new RowValue(products[i]._id, ((ProductWithGift) products[i]).getRowValue(true, true, hasCase, hasBottle,
						hasPromotion));
			} else {
				allRowValues[i] = new RowValue(products[i]._id, products[i].getRowValue(true, true, hasCase, hasBottle, hasPromotion));
			}
			allRowValues[i].uomNum = products[i].uomNum;
			if (products[i].newProduct == 1) {
				newProductList.add(products[i].name);
			}
			if (products[i].requisiteProduct == 1) {
				requisiteProductList.add(products[i].name);
			}
		}

		// On the first build only rows of last visit's products are shown; loadShowProduct left
		// exactly the matched IDs in showProductList, so the number of rows kept equals its size.
		if (showProductList != null && showProductList.size() > 0) {
			showRowValues = new RowValue[showProductList.size()];

			Vector<RowValue> vector = new Vector<RowValue>();
			for (RowValue rowValue : allRowValues) {
				if (showProductList.contains(String.valueOf(rowValue.getRowID()))) {
					vector.add(rowValue);
				}
			}
			// copyInto needs showRowValues to be at least as long as the vector, which holds
			// because the array was sized from showProductList.
			vector.copyInto(showRowValues);
		} else {
			showRowValues = allRowValues;
		}

		tableData.setRowvalues(showRowValues);
		tableData.setInputType(inputType);
		inputTableView.setTableData(tableData);
		inputTableView.setHasCashEach(hasCase, hasBottle);
		inputTableView.setProductFeature(newProductList, requisiteProductList);
		inputTableView.setSingleMutipleListener(mySingleListener);
		// Reset after use; loadShowProduct sets it again on every load.
		showProductList = null;
	}

	/**
	 * Called by the table when a choice cell is used; only rows whose product is a ProductWithGift
	 * open PromotionTable.
	 */
	private TableView.SingleChoiceAndMutipleListener mySingleListener = new TableView.SingleChoiceAndMutipleListener() {

		@Override
		public void action() {
			// The selected row index is used against showProducts, so this depends on showProducts
			// being in the same order as the shown rows.
			Product pro = showProducts[inputTableView.getIndexY()];

			if (pro != null && pro instanceof ProductWithGift) {
				ownProduct = pro;
				Intent intent = new Intent();
				intent.setClass(OrderTable.this, PromotionTable.class);
				// The chosen product is remembered in ownProduct so onActivityResult can mark it
				// after PromotionTable returns RESULT_OK.
				intent.putExtra("product_id", ((ProductWithGift) pro)._id);
				intent.putStringArrayListExtra("promotionIDs", (ArrayList<String>) ((ProductWithGift) pro).getPromotion_ids());
				intent.putExtra("chain_id", chain_id);
				intent.putExtra("supply_id", supply_id);
				startActivityForResult(intent, REQUEST_GIFT_CODE);
			}
		}
	};

	/**
	 * 初始化各产品的CPR信息
	 */
	private void initProduct() {
		// Runs only for a newly created order, after loadCprProperty has filled cprInfo and
		// reviewCPR, because initCpr receives both for each product.
		if (products == null) {
			products = CallProcessControl.callProcessModel.products;
		}
		// With no products there is nothing to order, so the screen closes at once.
		if (products == null || products.length <= 0) {
			finish();
		} else {
			int len = products.length;
			for (int i = 0; i < len; i++) {
				products[i].initCpr(cprInfo, CallProcessControl.callProcessModel.selectCustomer.customerID, reviewCPR,
						CallProcessControl.callProcessModel.isPending);
			}
		}
	}

	/**
	 * Marks the products the customer had last time with last_time_dis "Y" and makes them the
	 * starting view; when none of the listed IDs match a product, the view falls back to every
	 * product.
	 */
	public void loadShowProduct() {
		// 产品ID索引,只显示已经在历史记录中的产品
		showProductList = DBManager.getLastTimeProductList(CallProcessControl.callProcessModel.selectCustomer.customerID);

		ArrayList currentShowProductList = new ArrayList();
		int size = showProductList.size();
		if (size > 0) {
			Vector<Product> vector = new Vector<Product>();
			for (Product product : products) {
				// The database list holds IDs as strings, so each numeric _id is turned into a
				// string before the lookup.
				if (showProductList.contains(String.valueOf(product._id))) {
					product.last_time_dis = "Y";
					vector.add(product);
					currentShowProductList.add(String.valueOf(product._id));
				}
			}
			if (vector.size() > 0) {
				showProducts = new Product[vector.size()];
				vector.copyInto(showProducts);
				// Only the matched IDs are kept, so setTable can size its row array from this
				// list.
				showProductList = currentShowProductList;
			} else {
				showProductList = null;
				showProducts = products;
			}

		} else {
			showProductList = null;
			showProducts = products;
		}

	}

	/**
	 * 根据编码丶浓度丶口味丶体积丶包装过滤
	 *
	 * @param code
	 * @param type
	 */
	private void filterProduct(String code, byte type) {

		// Filters within the products already shown, comparing the trimmed attribute ID of each
		// with the selected code, so menu filters narrow the current view step by step.
		int num = showProducts.length;
		ArrayList<Product> arrayList = new ArrayList<Product>();
		for (int i = 0; i < num; i++) {
			switch (type) {
			case TASTE:
				if (code.equals(showProducts[i].getTaste_id().trim())) {
					arrayList.add(showProducts[i]);
				}
				break;
			case VOLUME:
				if (code.equals(showProducts[i].getVolume_id().trim())) {
					arrayList.add(showProducts[i]);
				}
				break;
			case PACKAGE:
				if (code.equals(showProducts[i].getPackage_id().trim())) {
					arrayList.add(showProducts[i]);
				}
				break;
			case CONCENTRATION:
				if (code.equals(showProducts[i].getConcentration_id().trim())) {
					arrayList.add(showProducts[i]);
				}
				break;
			// An unknown type adds nothing, which ends in the "no result" alert from commonFilter.
			default:
				break;
			}
		}
		commonFilter(arrayList);
	}

	/**
	 * 根据条形码过滤产品
	 *
	 * @param barCode
	 */
	private void filterProduct(String barCode) {
		// Looks up the scanned barcode among all products, but commonFilter keeps only rows that
		// are also shown now, so a match hidden by an earlier filter gives "no result".
		int length = products.length;
		ArrayList<Product> arrayList = new ArrayList<Product>();
		for (Product product : products) {
			if (barCode.equals(product.barCode)) {
				arrayList.add(product);
			}
		}
		commonFilter(arrayList);
	}

	/**
	 * 界面查询框,根据名称,查看,以及查询条件丶主推品种进行过滤
	 *
	 * @param con
	 */

	private void filterProductByCondition(String con) {
		// Cells are copied into the products first, so edits made in the current view are kept and
		// the filters below can read the entered quantities; a failed copy is only logged.
		try {
			copyValue();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("test", "", e);
		}
		// viewOptions must have been loaded from R.array.viewoptions before this call; the search
		// button and the menus do that. Indices 0 to 5 are checked in order, and anything else is
		// a name search.
		if (con.equals(viewOptions[0])) {
			showRowValues = allRowValues;
			showProducts = this.products;
			tableData.setRowvalues(showRowValues);
			inputTableView.setTableData(tableData);
		} else if (con.equals(viewOptions[1])) {
			// Products of the current order, matched against allRowValues, so this ignores any
			// earlier filter.
			Product[] pros = this.callOrder.getOrderProduct();
			commonFilter(pros);
		} else if (con.equals(viewOptions[2])) {
			ArrayList<Product> unDisProList = new ArrayList<Product>();
			for (Product pro : this.products) {
				// Keeps products where both quantities are empty strings, that is, rows with
				// nothing entered after the copy above.
				if (pro.orderBottle.equals("") && pro.orderCase.equals("")) {
					unDisProList.add(pro);
				}
			}
			commonFilter(unDisProList);
		} else if (con.equals(viewOptions[3])) {
			// Products that loadShowProduct marked as in last visit's list, matched against every
			// row.
			Product[] disPros = getDistributeProds();
			commonFilter(disPros);
		} else if (con.equals(viewOptions[4])) {
			ArrayList<Product> unDisProList = new ArrayList<Product>();
			for (Product pro : this.products) {
				// The opposite of option 3: products never marked, or marked "N".
				if (pro.last_time_dis == null || pro.last_time_dis.equals("N")) {
					unDisProList.add(pro);
				}
			}
			commonFilter(unDisProList);
		} else if (con.equals(viewOptions[5])) {
			ArrayList<Product> unDisProList = new ArrayList<Product>();
			ArrayList<String> showMainPushProductIdList = DBManager.getMainPushProductIdLists();
			int size = showMainPushProductIdList.size();
			// When the database lists no main-push products nothing happens, without the "no
			// result" alert.
			if (size > 0) {
				for (Product pro : this.products) {
					if (showMainPushProductIdList.contains(String.valueOf(pro._id))) {
						unDisProList.add(pro);
					}
				}
				commonFilterMainPush(unDisProList);

			}
		} else {
			// A case-sensitive substring match on the product name across all products, then
			// narrowed to the shown rows by commonFilter.
			ArrayList<Product> unDisProList = new ArrayList<Product>();
			for (Product pro : this.products) {
				if (pro.name.contains(con)) {
					unDisProList.add(pro);
				}
			}
			commonFilter(unDisProList);
		}
	}

	/**
	 * 在当前显示的行中过滤产品
	 */
	private void commonFilter(ArrayList<Product> arrayList) {
		// Keeps the shown rows whose ID matches a product in the list, checking every row against
		// every product, and builds showProducts in row order so row and product indices line up;
		// an empty list or no overlap only shows an alert and leaves the view as it was.
		int i = 0, k = 0;
		if (arrayList == null || arrayList.size() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.order_table_noresult).setPositiveButton(R.string.GENERAL_CONFIRM,
					null).show();
			return;
		}
		ArrayList<Product> tempList = new ArrayList<Product>();
		Vector<RowValue> rowValueList = new Vector<RowValue>();
		int showRow = showRowValues.length;
		int showPdtNum = arrayList.size();
		// Rows stay in their displayed order. For example, with shown rows for IDs 5, 9 and 12 and
		// a list holding 12 and 5, the result is rows 5 and 12 with products 5 and 12.
		for (k = 0; k < showRow; k++) {
			for (i = 0; i < showPdtNum; i++) {
				if (showRowValues[k].getRowID() == arrayList.get(i)._id) {
					rowValueList.add(showRowValues[k]);
					tempList.add(arrayList.get(i));
				}
			}
		}
		if (rowValueList.size() > 0) {
			showProducts = null;
			showProducts = new Product[tempList.size()];
			tempList.toArray(showProducts);
			showRowValues = new RowValue[rowValueList.size()];
			rowValueList.copyInto(showRowValues);
			tableData.setRowvalues(showRowValues);
			inputTableView.setTableData(tableData);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.order_table_noresult).setPositiveButton(R.string.GENERAL_CONFIRM,
					null).show();
		}
	}

	/**
	 * Same matching as commonFilter(ArrayList), but against allRowValues, so the main-push view
	 * does not depend on the current filter.
	 */
	private void commonFilterMainPush(ArrayList<Product> arrayList) {
		int i = 0, k = 0;
		if (arrayList == null || arrayList.size() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.order_table_noresult).setPositiveButton(R.string.GENERAL_CONFIRM,
					null).show();
			return;
		}
		ArrayList<Product> tempList = new ArrayList<Product>();
		Vector<RowValue> rowValueList = new Vector<RowValue>();
		int showRow = allRowValues.length;
		int showPdtNum = arrayList.size();
		for (k = 0; k < showRow; k++) {
			for (i = 0; i < showPdtNum; i++) {
				if (allRowValues[k].getRowID() == arrayList.get(i)._id) {
					rowValueList.add(allRowValues[k]);
					tempList.add(arrayList.get(i));
				}
			}
		}
		if (rowValueList.size() > 0) {
			showProducts = null;
			showProducts = new Product[tempList.size()];
			tempList.toArray(showProducts);
			showRowValues = new RowValue[rowValueList.size()];
			rowValueList.copyInto(showRowValues);
			tableData.setRowvalues(showRowValues);
			inputTableView.setTableData(tableData);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.order_table_noresult).setPositiveButton(R.string.GENERAL_CONFIRM,
					null).show();
		}
	}

	/**
	 * 根据规则过滤产品
	 */
	private void commonFilter(Product[] pros) {
		// Matches the given products against every row, not only the shown ones; the row order
		// follows allRowValues.
		int i = 0, k = 0;
		if (pros == null || pros.length == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.order_table_noresult).setPositiveButton(R.string.GENERAL_CONFIRM,
					null).show();
			return;
		}
		Vector<RowValue> rowValueList = new Vector<RowValue>();
		int showRow = allRowValues.length;
		int showPdtNum = pros.length;
		for (k = 0; k < showRow; k++) {
			for (i = 0; i < showPdtNum; i++) {
				if (allRowValues[k].getRowID() == pros[i]._id) {
					rowValueList.add(allRowValues[k]);
				}
			}
		}
		Log.v("test", "size:" + rowValueList.size());
		if (rowValueList.size() > 0) {
			showProducts = null;
			// showProducts takes the passed array as it is, rather than a list rebuilt during
			// matching.
			showProducts = pros;
			showRowValues = new RowValue[rowValueList.size()];
			rowValueList.copyInto(showRowValues);
			tableData.setRowvalues(showRowValues);
			inputTableView.setTableData(tableData);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.GENERAL_WARNING).setMessage(R.string.order_table_noresult).setPositiveButton(R.string.GENERAL_CONFIRM,
					null).show();
		}
	}

	/**
	 * Column index of the case quantity, or 0 when there is none; 0 can mean "absent" because
	 * column 0 is always the name.
	 */
	private int getCaseColNum() {
		int colNum = 0;
		if (hasCase) {
			colNum = 1;
		}
		return colNum;
	}

	/**
	 * Column index of the bottle quantity: 2 behind a case column, 1 without one, and 0 when there
	 * is no bottle column.
	 */
	private int getBottleNum() {
		int colNum = 0;
		if (hasCase) {
			if (hasBottle) {
				colNum = 2;
			}
		} else {
			if (hasBottle) {
				colNum = 1;
			}
		}
		return colNum;
	}

	/**
	 * Copies the table cells back into the Product objects of callOrder. It walks allRowValues
	 * rather than showRowValues, so edits in rows hidden by the current filter are copied too.
	 * Reading the return and exchange cells throws when a row is shorter than the layout, and
	 * every caller catches Exception.
	 */
	private void copyValue() throws Exception {
		// 表格里的
		String[] headNames = this.tableData.getHead();
		// These indices follow the layout setTable builds. The order is 0 name, then case and
		// bottle when present, history, promotion when on, normal return, overstock return, and
		// then the CPR fields.
		int colCaseNum = getCaseColNum();
		int colBottleNum = getBottleNum();
		// Worked example with case and bottle columns: case is 1, bottle is 2, and with promotion
		// on the normal return is max(1, 2) + 3 = 5 and overstock return is 6, after name 0,
		// history 3 and promotion 4. Without either quantity column, return is 0 + 3 = 3.
		int colReturnNum = Math.max(colCaseNum, colBottleNum) + (hasPromotion ? 3 : 2);

		for (RowValue rowValue : allRowValues) {
			// Linear search for the order's product with this row's ID; the break below stops at
			// the first match, and rows with no matching product are skipped.
			for (Product product : this.callOrder.products) {
				if (product._id != rowValue.getRowID()) {
					continue;
				}
				String[] values = rowValue.getValues();
				if (values != null) {
					if (colCaseNum != 0)
						product.orderCase = values[colCaseNum];
					if (colBottleNum != 0)
						product.orderBottle = values[colBottleNum];

					// A product counts as distributed once either quantity cell holds any text;
					// the ID is only ever added to the shared set here.
					if ((colCaseNum != 0 && values[colCaseNum].length() > 0) || (colBottleNum != 0 && values[colBottleNum].length() > 0)) {
						disProductIDs.add(product._id);
					}
					// 正常退瓶
					product.returnBottle = values[colReturnNum];
					// 积压退瓶
					product.exchangeBottle = values[colReturnNum + 1];
					// The start index is two past the return column, the first CPR column. It lines
					// up with headNames, so each result is keyed by its header text.
					for (int i = colReturnNum + 2; i < values.length; i++) {

						if ("CHECKED".equals(values[i])) {
							product.cprResult.put(headNames[i], "Y");
						} else if ("UNCHECKED".equals(values[i])) {
							product.cprResult.put(headNames[i], "N");
							// 未选中
							if (i == colReturnNum + 2) {
								// Only the first CPR column, two past the return column, clears
								// the distribution flag when it is unchecked.
								product.distribution = false;
							}
						} else {
							product.cprResult.put(headNames[i], values[i]);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Index of the promotion column as setTable lays it out; with case and bottle present it is 3
	 * + 1 = 4.
	 */
	private int getPromotionNum() {
		int ind = 0;
		if (hasCase) {
			if (hasBottle) {
				ind = 3;
			}
		} else {
			if (hasBottle) {
				ind = 2;
			}
		}
		if (hasPromotion) {
			ind++;
		}
		return ind;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 11 carries a scanned barcode in the "resultCode" extra, which is used as a
		// barcode filter.
		if (resultCode == 11) {
			String result = data.getStringExtra("resultCode");
			Log.v(TAG, "result = " + result);
			filterProduct(result);
		}
		if (requestCode == REQUEST_GIFT_CODE && resultCode == RESULT_OK) {
			((ProductWithGift) ownProduct).setHasCollected(true);
			// Writes a marker string into the selected cell of the shown row and reloads the
			// table; showRowValues holds the same RowValue objects as allRowValues, so the change
			// is seen by copyValue too.
			showRowValues[inputTableView.getIndexY()].getValues()[inputTableView.getIndexX()] = "δ";
			tableData.setRowvalues(showRowValues);
			inputTableView.setTableData(tableData);
		}
		// After the camera has written cameraFile, ObtainImageActivity is started with the
		// "camera" action under request 257, which none of these branches handles.
		if (requestCode == EXCEPTION_REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
			Intent intentPhoto = new Intent(this, ObtainImageActivity.class);
			intentPhoto.setAction("camera");
			startActivityForResult(intentPhoto, 257);
		}
	}

	/**
	 * 加载客户CPR各字段的属性
	 */
	private void loadCprProperty() {
		// Only logs heap figures before the configuration is read.
		Log.v(TAG, "free Memory " + Runtime.getRuntime().freeMemory());
		Log.v(TAG, "maxMemory " + Runtime.getRuntime().maxMemory());
		Log.v(TAG, "totalMemory " + Runtime.getRuntime().totalMemory());

		try {
			SQLiteCursor cursor = null;
			String orderKey = CallOrder.generateOrderKey(chain_id, supply_id);
			// With no order yet this reads the configured CPR fields; afterwards only the order
			// flagged isFirstCprConfig, the first one loadData created, reads them again, and
			// every other order reads the default set.
			if (CallProcessControl.callProcessModel.callOrderMap.size() == 0) {
				// 如果是第一次使用配置读取字段，如果不是读取存储的默认配置
				cursor = DBManager.getCprConfig();
			} else {
				CallOrder order = CallProcessControl.callProcessModel.callOrderMap.get(orderKey);
				if (order != null && order.isFirstCprConfig) {
					cursor = DBManager.getCprConfig();
				} else {
					cursor = DBManager.getDefaultCprConfig();
				}
			}
			// Cursor columns are read by position: 0 name, 1 input type, 2 review flag, 3 weekday,
			// 4 month day.
			while (cursor.moveToNext()) {
				String cprName = cursor.getString(0);
				Integer inputType = cursor.getInt(1);
				String reviewFlag = cursor.getString(2);
				Integer weekDay = cursor.getInt(3);
				Integer monthDay = cursor.getInt(4);
				// A field is used only when DateUtil accepts its weekday and month day for the
				// current date.
				if (DateUtil.compareWeekDayAndMonthDay(weekDay, monthDay)) {
					// cprInfo is a LinkedHashMap, so fields keep cursor order, and a repeated name
					// replaces the type but keeps its first position.
					cprInfo.put(cprName, inputType);
					if(inputType != 0) {
						if (inputType == 1) {
						}
					}

					// The review flag must be exactly "True"; any other value leaves the field out
					// of reviewCPR.
					if ("True".equals(reviewFlag)) {
						reviewCPR.add(cprName);
					}
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 设置CPR各字段属性
	 */
	private void setCprProperty(ArrayList<String> heads, ArrayList<Integer> inputTypes) {

		// Appends every CPR name and its input type in the same step, so the header list and the
		// type list stay index-aligned; copyValue later keys the results by these header texts.
		Set<String> cprNames = cprInfo.keySet();
		for (String name : cprNames) {
			heads.add(name);
			inputTypes.add(cprInfo.get(name));
		}
	}

	/**
	 * Copies the cells on a worker thread behind the progress dialog without leaving the screen;
	 * on failure message 1 changes the text and the finally block's message 2 still closes the
	 * dialog.
	 */
	private void saveValue() {
		showDialog(save_dialog_id);

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					copyValue();

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
					return;
				} finally {
					handler.sendEmptyMessage(2);
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The menu popup is closed whenever the screen loses the foreground.
		if (menuPop != null && menuPop.isShowing()) {
			menuPop.dismiss();// 存在则关闭
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are closed when the screen stops so none stays attached to a window that is no
		// longer shown.
		if (loadDataTask != null) {
			loadDataTask.dismissDialog();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Loads the data on a background thread behind its own non-cancelable dialog, then builds the
	 * table on the UI thread.
	 */
	class LoadDataTask extends AsyncTask<Object, Void, String> {

		ProgressDialog mDialog;
		Context context;

		private LoadDataTask(Context _context) {
			context = _context;
		}

		@Override
		protected String doInBackground(Object... arg0) {
			// loadData only reads and updates model objects; building the views is left to
			// onPostExecute.
			loadData();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (context != null) {
				mDialog = new ProgressDialog(context);
				mDialog.setMessage(OrderTable.this.getString(R.string.ORDERTABLE_WAIT));
				mDialog.setCancelable(false);
				mDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after loadData has finished, so setTable sees the loaded
			// products.
			setTable();
			inputTableView.invalidate();
			mDialog.dismiss();
		}

		/**
		 * Safe to call at any time from onStop because it checks that the dialog exists and is
		 * still showing.
		 */
		public void dismissDialog() {
			if (context != null && mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Finds or creates the order for this chain and supply pair in callOrderMap; reusing the
	 * stored order and its products keeps earlier edits when the screen is opened again.
	 */
	private void loadData() {
		loadCprProperty();
		String orderkey = CallOrder.generateOrderKey(chain_id, supply_id);
		if (CallProcessControl.callProcessModel.callOrderMap.get(orderkey) == null) {
			StringBuffer orderNumer;
			// The order number is the user ID, then the time as yyMMddHHmmss, then this instance's
			// counter and then chain_id when present; user 12, counter 1 and chain "C5" give "12",
			// twelve time digits, "1" and "C5".
			String orderNo = new StringBuilder(String.valueOf(GlobalInfo.user.UserID)).append(DateUtil.getFormatTime("yyMMddHHmmss")).toString();

			orderNumer = new StringBuffer(orderNo);
			if (products == null) {
				products = CallProcessControl.getProducts();
			}
			num++;
			orderNumer.append(num);
			if (chain_id != null) {
				orderNumer.append(chain_id);
			}

			callOrder = new CallOrder(orderNumer.toString(), products, chain_id, supply_id);
			callOrder.customer = CallProcessControl.callProcessModel.selectCustomer;
			// Checked before the put below, so only the first order of the call is flagged;
			// loadCprProperty later uses this flag to pick the configuration.
			if (CallProcessControl.callProcessModel.callOrderMap.size() == 0) {
				callOrder.isFirstCprConfig = true;
			}
			CallProcessControl.callProcessModel.callOrderMap.put(orderkey.toString(), callOrder);
			// Products are set up only for a new order; a reused order already carries its CPR
			// setup.
			initProduct();
		} else {
			callOrder = CallProcessControl.callProcessModel.callOrderMap.get(orderkey);
			products = callOrder.products;
		}
		// Shares the model's set, so products marked by copyValue are visible to the rest of the
		// call process.
		disProductIDs = CallProcessControl.callProcessModel.disProductIDs;
		CallProcessControl.setCallOrder(callOrder);
		// Must run after products is set, since it builds showProducts from it.
		loadShowProduct();

	}

	@Override
	protected void onDestroy() {
		// Stops the timer and drops the large arrays so they are not held after the screen is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
		try {
			products = null;
			showProducts = null;
			showRowValues = null;
			allRowValues = null;
		} catch (Exception e) {
			Log.e("error", "", e);
		}
		super.onDestroy();
	}

	/**
	 * Timer and countdown used by startAlarm; time is decremented on the timer thread.
	 */
	private Timer timer;
	private int time = 0;

	/**
	 * Returns the products that loadShowProduct marked with "Y", in product order, as an array
	 * sized to fit.
	 */
	public Product[] getDistributeProds() {
		List<Product> proList = new ArrayList<Product>();
		for (Product pro : this.products) {
			if (pro.last_time_dis != null && pro.last_time_dis.equals("Y")) {
				proList.add(pro);
			}
		}
		Product[] proArray = new Product[proList.size()];
		return proList.toArray(proArray);
	}

	/**
	 * Handles the top-level menu; positions follow itemvalues, and every branch closes the menu
	 * popup afterwards.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			switch (arg2) {
			case 0:// 全部产品
				viewOptions = OrderTable.this.getResources().getStringArray(R.array.viewoptions);
				int itemIndex = arg2;
				String selectCode = viewOptions[itemIndex].toString();
				filterProductByCondition(selectCode);
				menuPop.dismiss();
				break;
			case 1:// 主推产品
				viewOptions = OrderTable.this.getResources().getStringArray(R.array.viewoptions);
				// Main push is index 5 of viewoptions, not the menu position, so the index is
				// fixed here.
				int idex = 5;
				String sCode = viewOptions[idex].toString();
				filterProductByCondition(sCode);
				menuPop.dismiss();

				break;
			case 2:
				// Display names are gathered in keySet order; concentrationsItemsClickListener
				// walks the same keySet to turn the tapped position back into its code. With a
				// null map the popup opens with whatever adapter it had before.
				if (concentrations != null) {
					String[] concentrationsValues = new String[concentrations.size()];
					Set<String> keySet = concentrations.keySet();
					int i = 0;
					String name;
					for (String key : keySet) {
						name = concentrations.get(key);
						concentrationsValues[i] = name;
						i++;
					}
					itemGidView.setAdapter(getMenuAdapter(concentrationsValues));
					itemGidView.setOnItemClickListener(new concentrationsItemsClickListener());
				}
				// Tapping the item while its popup is open closes it; otherwise a new popup is
				// built and shown.
				if (contentPop != null && contentPop.isShowing()) {
					contentPop.dismiss();
				} else {
					initItemPopWindow();
				}
				menuPop.dismiss();
				break;
			case 3:
				if (tastes != null) {
					String[] tastesValues = new String[tastes.size()];
					Set<String> keySet = tastes.keySet();
					int i = 0;
					String name;
					for (String key : keySet) {
						name = tastes.get(key);
						tastesValues[i] = name;
						i++;
					}
					itemGidView.setAdapter(getMenuAdapter(tastesValues));
					itemGidView.setOnItemClickListener(new tastesItemsClickListener());
				}
				if (contentPop != null && contentPop.isShowing()) {
					contentPop.dismiss();
				} else {
					initItemPopWindow();
				}
				menuPop.dismiss();
				break;
			case 4:
				if (volumes != null) {
					String[] volumesValues = new String[volumes.size()];
					Set<String> keySet = volumes.keySet();
					int i = 0;
					String name;
					for (String key : keySet) {
						name = volumes.get(key);
						volumesValues[i] = name;
						i++;
					}
					itemGidView.setAdapter(getMenuAdapter(volumesValues));
					itemGidView.setOnItemClickListener(new volumesItemsClickListener());

				}

				if (contentPop != null && contentPop.isShowing()) {
					contentPop.dismiss();
				} else {
					initItemPopWindow();
				}
				menuPop.dismiss();
				break;
			case 5:
				if (packages != null) {
					String[] packagesValues = new String[packages.size()];
					Set<String> keySet = packages.keySet();
					int i = 0;
					String name;
					for (String key : keySet) {
						name = packages.get(key);
						packagesValues[i] = name;
						i++;
					}
					itemGidView.setAdapter(getMenuAdapter(packagesValues));
					itemGidView.setOnItemClickListener(new packagesItemsClickListener());
				}

				if (contentPop != null && contentPop.isShowing()) {
					contentPop.dismiss();
				} else {
					initItemPopWindow();
				}
				menuPop.dismiss();
				break;
			case 6:
				// A '2' in the second character of visitType blocks the photo with a warning; any
				// other value starts the camera with output to cameraFile.
				if (CallProcessControl.callProcessModel.visitType.charAt(1) == '2') {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(OrderTable.this);
					builder2.setTitle(R.string.GENERAL_TIP).setMessage(R.string.warn_photo).setPositiveButton(R.string.GENERAL_CONFIRM, null)
							.show();
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = Uri.fromFile(cameraFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, EXCEPTION_REQUEST_TAKE_PICTURE);
				}

				menuPop.dismiss();
				break;
			case 7:
				// The status list is the full viewoptions array, so statusItemsClickListener can
				// index viewOptions with the tapped position.
				viewOptions = OrderTable.this.getResources().getStringArray(R.array.viewoptions);
				if (viewOptions.length > 0) {
					String[] statusValues = new String[viewOptions.length];
					for (int i = 0, il = viewOptions.length; i < il; i++) {
						String name = viewOptions[i];
						statusValues[i] = name;
					}
					itemGidView.setAdapter(getMenuAdapter(statusValues));
					itemGidView.setOnItemClickListener(new statusItemsClickListener());

				}
				if (contentPop != null && contentPop.isShowing()) {
					contentPop.dismiss();
				} else {
					initItemPopWindow();
				}
				menuPop.dismiss();
				break;
			case 8:
				// Position 0 shows details of the selected row, and position 1 opens a search
				// dialog; viewOptions is loaded so a search can match an option.
				String[] moreitemvalues = new String[] { "查看", "查询" };
				viewOptions = OrderTable.this.getResources().getStringArray(R.array.viewoptions);
				itemGidView.setAdapter(getMenuAdapter(moreitemvalues));
				itemGidView.setOnItemClickListener(new moreItemsClickListener());
				if (contentPop != null && contentPop.isShowing()) {
					contentPop.dismiss();
				} else {
					initItemPopWindow();
				}
				menuPop.dismiss();
				break;
			}
		}

	}

	class concentrationsItemsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			int itemIndex = arg2;
			// Unchanged HashMap iteration order makes this index point at the key whose name was
			// shown at that position.
			String selectCode = concentrations.keySet().toArray()[itemIndex].toString();
			Log.v(TAG, "selectCode = " + selectCode);
			filterProduct(selectCode, CONCENTRATION);
			contentPop.dismiss();
		}

	}

	class tastesItemsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			int itemIndex = arg2;
			String selectCode = tastes.keySet().toArray()[itemIndex].toString();
			Log.v(TAG, "selectCode = " + selectCode);
			filterProduct(selectCode, TASTE);
			contentPop.dismiss();
		}

	}

	class volumesItemsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			int itemIndex = arg2;
			String selectCode = volumes.keySet().toArray()[itemIndex].toString();
			Log.v(TAG, "selectCode= " + selectCode);
			filterProduct(selectCode, VOLUME);
			contentPop.dismiss();
		}

	}

	class packagesItemsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			int itemIndex = arg2;
			String selectCode = packages.keySet().toArray()[itemIndex].toString();
			filterProduct(selectCode, PACKAGE);
			contentPop.dismiss();
		}

	}

	class statusItemsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			int itemIndex = arg2;
			// Uses the viewOptions array loaded in case 7, so the option text always matches one
			// of the branches in filterProductByCondition.
			String selectCode = viewOptions[itemIndex].toString();
			filterProductByCondition(selectCode);
			contentPop.dismiss();
		}

	}

	class moreItemsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			switch (arg2) {
			case 0:
				// Shows the name cell and row ID of the row at the table's current Y index.
				int indexY = inputTableView.getIndexY();
				RowValue row = showRowValues[indexY];
				if (row != null) {
					StringBuffer sb = new StringBuffer();
					sb.append(OrderTable.this.getString(R.string.prod_name_label)).append(":").append(row.getValues()[0]);
					sb.append("\r\n");
					sb.append(OrderTable.this.getString(R.string.prod_id_label)).append(":").append(String.valueOf(row.getRowID()));
					AlertDialog.Builder builder = new AlertDialog.Builder(OrderTable.this).setTitle(R.string.product_info).setMessage(
							sb.toString()).setNegativeButton(R.string.GENERAL_CONFIRM, queryProductDialog);
					builder.show();
				}
				break;
			case 1:
				// searchview is kept in a field because queryProductDialog reads the keyword from
				// it after the dialog closes.
				searchview = getLayoutInflater().inflate(R.layout.inputdialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderTable.this).setTitle(R.string.product_query).setView(searchview)
						.setPositiveButton(R.string.do_query, queryProductDialog).setNegativeButton(R.string.GENERAL_BACK, queryProductDialog);
				builder.show();
				break;
			}
			contentPop.dismiss();
		}

	}

	/**
	 * Shared by the product info dialog and the search dialog; only the positive button runs a
	 * search, and the info dialog only has a negative button, so it just closes.
	 */
	private DialogInterface.OnClickListener queryProductDialog = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A non-empty keyword goes through filterProductByCondition, the same path as the
			// search box.
			if (-1 == which) {
				EditText et = (EditText) searchview.findViewById(R.id.keyword);
				if (et != null) {
					String s = "";
					if (et.getText() == null) {
						s = "";
					} else {
						s = et.getText().toString();
					}
					if (s.length() > 0) {
						filterProductByCondition(s);
					}
				}
			}
			dialog.dismiss();
		}
	};

	/**
	 * Yes (-1) only closes this screen, leaving the order in callOrderMap; no opens CollectOrder
	 * with the column flags and then closes this screen.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (-1 == which) {
				OrderTable.this.finish();
			} else {
				Intent intent = new Intent(OrderTable.this, CollectOrder.class);
				intent.putExtra("hasCase", hasCase);
				intent.putExtra("hasBottle", hasBottle);
				startActivity(intent);
				OrderTable.this.finish();
			}

		}
	};



}
