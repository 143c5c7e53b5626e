/*
 * Collects name, code and address filters and opens VisitLine with them as a non-plan search. The
 * left button opens CustomerOperate to add a customer instead. The canVisit flag from the starting
 * intent is passed on unchanged. A noCustomer flag shows a no-results toast when the screen opens.
 */
package selbeRex.mobile.android.query;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.visit.VisitLine;

import java.util.ArrayList;

/**
 * 客户查询：按名称、编号、地址查找客户，结果在VisitLine中显示
 */
public class CustomerQuery extends Activity implements View.OnClickListener {

	private boolean canVisit;
	private EditText nameEdit, codeEdit, addressEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_query);

		((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.customer_query_title);
		((ImageButton) findViewById(R.id.common_next_id)).setVisibility(View.INVISIBLE);
		findViewById(R.id.common_back_id).setOnClickListener(this);
		findViewById(R.id.left_id).setOnClickListener(this);
		findViewById(R.id.right_id).setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.query_name_id);
		codeEdit = (EditText) findViewById(R.id.query_code_id);
		addressEdit = (EditText) findViewById(R.id.query_address_id);

		// Both extras are false when absent.
		canVisit = getIntent().getBooleanExtra("canVisit", false);
		if (getIntent().getBooleanExtra("noCustomer", false)) {
			Toast.makeText(this, R.string.query_noresults, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_back_id:
			finish();
			break;
		case R.id.left_id:
			Intent add = new Intent(this, CustomerOperate.class);
			add.putExtra("isAdd", true);
			startActivity(add);
			break;
		case R.id.right_id:
			// The filters go in a fixed order, name, code, address, each trimmed, so an empty
			// field arrives as an empty string rather than being left out.
			ArrayList<String> args = new ArrayList<String>();
			args.add(nameEdit.getText().toString().trim());
			args.add(codeEdit.getText().toString().trim());
			args.add(addressEdit.getText().toString().trim());
			Intent intent = new Intent(this, VisitLine.class);
			intent.putExtra("isPlan", false);
			intent.putExtra("canVisit", canVisit);
			intent.putStringArrayListExtra("args", args);
			startActivity(intent);
			// The query screen finishes once the results open, so going back from VisitLine does
			// not return here.
			finish();
			break;
		}
	}
}
