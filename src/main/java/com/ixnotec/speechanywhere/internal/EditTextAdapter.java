/*
 * Adapts an Android EditText to the core's text control interface: reading and replacing text
 * ranges, reading and moving the selection, and drawing a processing indicator inside the field.
 * Each operation works on the live view only while attached and otherwise falls back to the
 * NativelySupportedViewAdapter behavior. Out-of-range positions are clamped or answered with empty
 * strings, and view failures are logged and swallowed rather than thrown. After edits and
 * selection moves, refresh scrolls so the end of the text stays in view when the caret sits there.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.core.ProcessingIndicatorState;
import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;

public class EditTextAdapter extends NativelySupportedViewAdapter
{
	@Override
	public String GetNewlineFormatString()
	{
        // These are two-character sequences, a backslash followed by n, not newline characters.
        return "\\n";
	}

	@Override
	public String GetParagraphFormatString()
	{
        return "\\n\\n";
	}

	@Override
    public TextControlAdapter.Selection GetSelection()
    {
        TextControlAdapter.Selection selection = new TextControlAdapter.Selection(0, 0);
        if (this.IsAttached())
        {
	        EditText view = (EditText) this.view;
	        try
	        {
	        	// If a call throws, the fields keep whatever was set before the failure, starting
	        	// from 0 and 0.
	        	selection.start = view.getSelectionStart();
	        	selection.length = view.getSelectionEnd() - selection.start;
	        }
	        catch(Exception e)
            {
	        	Logger.verbose("Android", toString() + "EditText.getSelectionStart()/End() FAILED: " + e.toString());
            }
        }
        else
        	selection = super.GetSelection();
        
        Logger.info("Android", toString() + "GetSelection returning " + selection);
        return selection;
    }

	@Override
    public String GetText(int start, int length)
    {
		if (this.IsAttached())
		{
			EditText view = (EditText) this.view;
			Logger.info("Android", toString() + "GetText(start=" + start + ", length=" + length + ")");

			Editable text;
			try
			{
				text = view.getText();
			}
			catch (Exception e)
			{
				Logger.verbose("Android", toString() + "GetText: EditText.getText() FAILED. Returning empty string.");
				return "";
			}
			try
			{
				// With text "hello" of length 5: GetText(2, -1) gives "llo", GetText(3, 10) is cut
				// to "lo", and GetText(6, 1) gives "". A negative start makes subSequence throw,
				// which the catch below turns into "".
				if (start <= text.length())
				{
					if (length == -1)
						return text.subSequence(start, text.length()).toString();
					else if (start + length > text.length())
					{
						Logger.verbose("Android", toString() + "GetText start+length > text.length(). Returning till the end of the string.");
						return text.subSequence(start, text.length()).toString();
					}
					else
						return text.subSequence(start, start + length).toString();
				}
				else
				{
					Logger.verbose("Android", toString() + "GetText start > text.length(). Returning empty string.");
					return "";
				}
			}
			catch (Exception e)
			{
				Logger.verbose("Android", toString() + "GetText: something went wrong with the subSequence calls. Returning empty string.");
				return "";
			}
		}
		else
			return super.GetText(start, length);
    }

	public static boolean hasInputType(EditText v)
	{
		// TYPE_NULL marks a field that takes no soft-keyboard input, so such a field is not
		// treated as editable.
		return v.getInputType() != InputType.TYPE_NULL;
	}

	@Override
    public boolean IsUndoCapable() {
        return false;
    }

	public EditTextAdapter(String guid, EditText editText, int lastActivityId, boolean enabled)
	{
		// The editable flag passed to the base class requires the field to be enabled, to accept
		// input and not to be a password field.
		super(guid, editText, lastActivityId, editText.isEnabled() && hasInputType(editText) && isPlainTextInput(editText), enabled);
		Logger.debug("Android", "EditTextAdapter constructor: guid=" + guid + ", EditText=" + editText.toString() + ", viewId=" + lastActivityId + ", enabled=" + Enabled);
	}

	public static boolean isViewSupported(View view)
	{
		// A view without an id is rejected even when it is an EditText.
		return EditText.class.isInstance(view) 
				&& view.getId() != View.NO_ID; 
	}

	public static boolean isPlainTextInput(EditText editText)
	{
		// Class and variation are masked out of the input type separately; only the
		// number-password variation and three text-password variations return false, so every
		// other class, such as phone or datetime, counts as plain text.
		if ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER)
		{
			if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
				return false;
		}
		else if ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
		{
			if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
				return false;
			else if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
				return false;
			else if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) == 0xE0 /*TYPE_TEXT_VARIATION_WEB_PASSWORD*/)
				return false;
		}
		return true;
	}

	@Override
    public void Redo()
    {
    }

	@Override
    public void SetSelection(int start, int length)
    {
        if (this.IsAttached())
        {
	        EditText view = (EditText) this.view;
	        refresh();
	        Logger.info("Android", toString() + "SetSelection(start=" + start + ", length=" + length + ")");
            try {
                Editable text = view.getText();
                view.setText(text);

                int textLength = text.length();
                // Clamping keeps the selection inside the text: with length 5, SetSelection(3, 10)
                // becomes start 3, length 2, and SetSelection(7, 1) becomes start 5, length 0. If
                // reading the text throws, the unclamped values are used below.
                if (start > textLength) {
                    start = textLength;
                }
                if (length > textLength - start) {
                    length = textLength - start;
                }
            } catch (Exception e){
                //if something fails then we shouldn't care.
                Logger.warn("Android", toString() + "SetSelection: EditText.getText()/setText() FAILED: " + e.toString() + ". Not critical.");
            }

			try
			{
				// A non-empty selection is also sent as an accessibility set-selection action with
				// start and end offsets; setSelection below runs either way.
				if (length > 0)
				{
					Bundle arguments = new Bundle();
					arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start);
					arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, start + length);
					view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
				}
				
				view.setSelection(start, start + length);
			}
			catch (Exception e)
			{
				Logger.verbose("Android", toString() + "EditText.setSelection() FAILED: " + e.toString());
			}
        }
        else
        	super.SetSelection(start, length);
    }

	@Override
    public void SetText(int start, int length, String newText)
    {
        if (this.IsAttached())
        {
	        EditText view = (EditText) this.view;
	        Logger.info("Android", toString() + "SetText(start=" + start + ", length=" + length + ", newText is a " + newText.length() + " character long string.)");
	        Editable text = view.getText();
			// The selection is captured before the edit so it can be shifted afterwards.
			TextControlAdapter.Selection selection = GetSelection();
			Logger.info("Android", toString() + "SetText: selection before is at start=" + selection.start + ", length=" + selection.length);
			// A start past the end appends newText instead; because the old selection lies within
			// the text, the adjustment below then never applies for a non-negative length.
			if (start <= text.length())
	        {
	            if (start + length > text.length())
	            {
	            	length = text.length() - start;
	            	Logger.warn("Android", toString() + "SetText start+length > text.length(). length reduced to " + length);
	            }
				try
				{
					text.replace(start, start + length, newText, 0, newText.length());
				}
				catch (Exception e)
				{
					Logger.verbose("Android", toString() + "Editable.replace() FAILED: " + e.toString() + ". TEXT WAS NOT INSERTED.");
				}
				refresh();
	        }
	        else
	        {
	        	Logger.verbose("Android", toString() + "SetText start > text.length(). Text appended.");
	            text.append(newText);
	        }
			// Only an edit that ends strictly before the selection start shifts it, by the change
			// in length: with the selection at 10, replacing 3 characters at 2 with "abcde" moves
			// it by 2 to 12. Edits touching or after the selection start leave it alone.
			if (start + length < selection.start)
			{
				int move = newText.length() - length;
				Logger.info("Android", "SetText adjusting selection by " + move);
				selection.start += move;
				SetSelection(selection.start, selection.length);
			}
        }
        else
        	super.SetText(start, length, newText);
    }

	@Override
    public void Undo()
    {
    }

	////////////////////////////////////////////////
	// additional methods
	////////////////////////////////////////////////
	
	@Override
	public void setProcessingIndicator(final ProcessingIndicatorState state)
	{
        final View view = this.view;
        if (view != null)
        {
            // The change is posted to the view's thread, and any failure inside, such as a
            // drawable of an unexpected type, is logged there.
            view.post(new Runnable()
            {
                public void run()
                {
                	try
                	{
                    	EditText et = (EditText) EditTextAdapter.this.view;
                    	final Context context = et.getContext();
                    	// Off clears the drawables, and so does any state while suppressed is
                    	// false; only a suppressed adapter shows an indicator.
                    	if (state == ProcessingIndicatorState.Off || !suppressed)
                    	{
                            et.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    	}
                        else if (state == ProcessingIndicatorState.Busy)
                        {
                            AnimationDrawable r = (AnimationDrawable) context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_flameanimationdrawable_text);
                            et.setCompoundDrawablesWithIntrinsicBounds(null, null, r, null);
                            et.setCompoundDrawablePadding(-r.getIntrinsicWidth());
                            r.start();
                        }
                        else
                        {
                        	// Any state other than Off and Busy shows the static bitmap instead of
                        	// the animation.
                        	BitmapDrawable d = (BitmapDrawable) context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_flame);
                            et.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                            et.setCompoundDrawablePadding(-d.getIntrinsicWidth());
                        }
                	}
                	catch (Exception e)
                	{
                		Logger.warn("Android", "Exception in performSetIndicator: " + e.toString());
                	}
                }
            });
        }
	}
	
	@Override
	public void refresh()
	{
		try
		{
			int scroll = 5;
			Rect rect = new Rect();
			EditText edit = (EditText) this.view;
			edit.getDrawingRect(rect);
			// scroll*2/3 is integer math, 10/3 = 3. With line height 40, visible height 400 and 8
			// lines, (8+3)*40 = 440 >= 400, so when the caret is at or one before the end the
			// rectangle shrinks to its bottom 200 pixels, the last five lines.
			if ((edit.getLineCount() + scroll*2/3) * edit.getLineHeight() >= rect.height() && edit.getSelectionEnd() >= edit.getText().length() - 1)
			{
				rect.top = Math.max(rect.top, rect.bottom - edit.getLineHeight() * scroll);
			}
			edit.requestRectangleOnScreen(rect);
		}
		catch (Exception e)
		{
			Logger.warn("Android", "Exception in scrollHere: " + e.toString());
		}
	}
	
	@Override
	public String toString()
	{
		// Used as the prefix of this adapter's log messages, carrying its guid.
		return new StringBuilder().append("EditTextAdapter [").append(GetGuid()).append("] ").toString();
	}
}
