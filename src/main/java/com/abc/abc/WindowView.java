/*
 * A plain View subclass whose only member passes its Context upward.
 */
package com.abc.abc;

import android.content.Context;
import android.view.View;

public class WindowView extends View {

	public WindowView(Context context) {
		super(context);
	}
}
