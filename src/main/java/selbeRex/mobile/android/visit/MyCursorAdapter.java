package selbeRex.mobile.android.visit;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The route list adapter of VisitLine. The rows are bound by the ViewBinder VisitLine sets.
 */
public class MyCursorAdapter extends SimpleCursorAdapter {

	public MyCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
