/*
 * A row layout that reports checked state through the child CheckedTextView with id text1. It lets
 * list views treat the whole row as checkable. The child is found in onFinishInflate, so the
 * Checkable methods require inflation to have finished first.
 */
package de.ixsatro.slf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable{
	public CheckableLinearLayout(Context context) {
		this(context, null);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CheckedTextView checkedTextView;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkedTextView = (CheckedTextView) findViewById(android.R.id.text1);
	}


	@Override
	public void setChecked(boolean checked) {
		checkedTextView.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return checkedTextView.isChecked();
	}

	@Override
	public void toggle() {
		checkedTextView.toggle();
	}
}
