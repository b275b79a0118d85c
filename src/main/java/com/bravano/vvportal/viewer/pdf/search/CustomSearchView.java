/*
 * An EditText that shows a clear icon at its right end while it has focus and holds text, and
 * empties itself when that icon is tapped. It registers itself as its own focus listener and text
 * watcher, and those callbacks decide when the icon appears. A touch test on the icon's strip
 * drives clearing. An optional listener hears about both text edits and clearing.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.R;

public class CustomSearchView extends EditText implements View.OnFocusChangeListener, TextWatcher {

	private Drawable clearIcon;
	private OnSearchTextListener listener;
	private boolean focused;
	
	private Context context;

	public CustomSearchView(Context context) {
		this(context, null);
		this.context = context;
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
		this.context = context;
	}

	public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		// Index 2 of the compound drawables is the right-hand one. A right drawable set in the
		// layout is reused as the clear icon; otherwise the bundled icon is loaded.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(
					R.mipmap.ic_search_delete);
		}

		// setCompoundDrawables draws a drawable within its own bounds, so the icon is given its
		// intrinsic size before it is ever shown.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
				clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	public void afterTextChanged(Editable arg0) {
	}

	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	public void onFocusChange(View v, boolean hasFocus) {
		this.focused = hasFocus;
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}

	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Edits made while unfocused, such as setText from code before the view gains focus,
		// neither show the icon nor reach the listener.
		if (focused) {
			setClearIconVisible(s.length() > 0);

			if(listener != null){
				listener.onSearchTextChanged();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				// The hit zone lies between the text area's right edge and the right padding,
				// which is where the right drawable sits. Taps elsewhere fall through to normal
				// EditText handling. The listener is told of the clear before setText(""), so if
				// the view is focused, onTextChanged then also fires with empty text.
				boolean touchable = event.getX() > (getWidth()
						- getTotalPaddingRight())
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (touchable) {
					if(listener != null){
						listener.onSearchCleared();
					}
					setText("");
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	protected void setClearIconVisible(boolean visible) {
		// Passing null for the right slot hides the icon while the left, top and bottom drawables
		// stay as they were.
		Drawable tmp = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], tmp, getCompoundDrawables()[3]);
	}
	
	/**
	 * Set search text listener
	 * @param listener
	 */
	public void setSearchTextListener(OnSearchTextListener listener){
		this.listener = listener;
	}

	public interface OnSearchTextListener{
		void onSearchCleared();
		void onSearchTextChanged();
	}
}
