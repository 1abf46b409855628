package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a delete icon at its right end while it holds text; touching the icon
 * clears the text. Works through onTouchEvent, so an OnTouchListener set by the screen that
 * returns false still lets it run.
 */
public class EditTextWithDelete extends EditText
{
	protected Drawable deleteDrawable;

	public EditTextWithDelete(Context context)
	{
		super(context);
		Init();
	}

	public EditTextWithDelete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public EditTextWithDelete(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	protected void Init()
	{
		deleteDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		deleteDrawable.setBounds(0, 0, deleteDrawable.getIntrinsicWidth(), deleteDrawable.getIntrinsicHeight());
		UpdateDeleteIcon();
	}

	protected void UpdateDeleteIcon()
	{
		// onTextChanged already runs from the EditText constructor, before Init.
		if (deleteDrawable == null)
			return;

		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? deleteDrawable : null, drawables[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		UpdateDeleteIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - deleteDrawable.getBounds().width())
		{
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
