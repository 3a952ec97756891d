/*
 * Wraps a caller-supplied ITextControl so the core can read and edit it like any other text
 * control. While attached, selection, text, focus and edit calls are forwarded to the control;
 * once detached they fall back to the BaseTextControlAdapter implementations. The control's id is
 * remembered at construction so that rebind can later attach a new control instance with the same
 * id, while the setters ending in For match by object identity instead.
 */
package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.custom.ITextControl;
import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;

public class CustomControlAdapter extends BaseTextControlAdapter
{
	public String conceptName;
	public String documentFieldId;
	public ITextControl control;
	
	public String newlineFormat;
	public String paragraphFormat;
	
	public String controlId;
	public boolean attached;
	
	@Override
    public String GetConceptName()
    {
        return conceptName;
    }

	@Override
    public String GetDocumentFieldId()
    {
        return documentFieldId;
    }

	@Override
    public String GetNewlineFormatString()
    {
        return newlineFormat;
    }

	@Override
    public String GetParagraphFormatString()
    {
        return paragraphFormat;
    }

	@Override
    public TextControlAdapter.Selection GetSelection()
    {
        // The control's getSelection is called twice, once for each field.
        return IsAttached()
        	? new TextControlAdapter.Selection(control.getSelection().start, control.getSelection().length)
		    : super.GetSelection();
    }

	@Override
    public String GetText(int start, int length)
    {
        if (IsAttached())
        	return control.getText(start, length);
        else
        	return super.GetText(start, length);
    }

	@Override
    public boolean IsAttached()
    {
        return attached;
    }

	@Override
    public boolean IsFocused()
    {
        if (IsAttached())
        	return control.isFocused();
        else
        	return super.IsFocused();
    }

	@Override
    public boolean IsUndoCapable()
    {
        // Reported as not undo-capable, while Undo and Redo below still forward to the base class.
        return false;
    }

	@Override
    public void Redo()
    {
        super.Redo();
    }

	@Override
    public void SetFocus()
    {
        if (IsAttached())
        	control.setFocused();
        else
        	super.SetFocus();
    }

	@Override
    public void SetSelection(int start, int length)
    {
        if (IsAttached())
        	control.setSelection(new ITextControl.Selection(start, length));
        else
        	super.SetSelection(start, length);
    }

	@Override
    public void SetText(int start, int length, String newText)
    {
        if (IsAttached())
        	control.replaceText(start, length, newText);
        else
        	super.SetText(start, length, newText);
    }

	@Override
    public void Undo()
    {
        super.Undo();
    }

    ////////////////////////////////////////////////////
    // non-interface methods
    ////////////////////////////////////////////////////

    public void setConceptName(String concept)
    {
        this.conceptName = concept;
    }

    public boolean rebind(ITextControl control)
    {
    	Logger.info("Android", toString() + "my id is " + controlId + ", ITextControl.getId()=" + control.getId());
    	// Matching is by id string, so a new instance of the same logical control is accepted; on
    	// a match the control reference is replaced, attached is set and onReattached runs, in
    	// that order.
    	if (control.getId().equals(controlId))
    	{
    		Logger.debug("Android", toString() + "found its view by id=" + controlId + ": it is " + control.toString());
    		this.control = control;
    		this.attached = true;
			onReattached();
    		return true;
    	}
    	else return false;
    }
    
    
    public boolean setConceptNameFor(ITextControl control, String concept)
    {
        // Compares references, not ids: after rebind has swapped in a new instance, only that new
        // instance matches here.
        if (this.control == control)
        {
            setConceptName(concept);
            return true;
        }
        return false;
    }

    public void setDocumentFieldId(String documentFieldId)
    {
        this.documentFieldId = documentFieldId;
    }

    public boolean setDocumentFieldIdFor(ITextControl control, String newDocumentFieldId)
    {
        if (this.control == control)
        {
            setDocumentFieldId(newDocumentFieldId);
            return true;
        }
        return false;
    }

    public void attach()
    {
    	// Unlike rebind, this only sets the flag; no reattach hook runs and the control reference
    	// stays as it was.
    	this.attached = true;
    }

    public void detach()
    {
    	// onDetaching runs while attached is still true, so the hook still sees IsAttached()
    	// report true.
    	onDetaching();
        this.attached = false;
    }

    ////////////////////////////////////////////////////
    // factory method
    ////////////////////////////////////////////////////

    public CustomControlAdapter(ITextControl control, String guid, boolean enabled)
    {
    	super(guid, enabled);
        Logger.debug("Android", "CustomControlAdapter constructor: guid=" + guid + ", customControl=" + control.toString() + ", id=" + control.getId() + ", enabled=" + enabled);
        this.control = control;
        this.controlId = control.getId();
        this.attached = true;
        this.conceptName = "";
        this.documentFieldId = "";
        this.paragraphFormat = this.control.getParagraphFormatString();
        this.newlineFormat = this.control.getNewlineFormatString();
        // Null or empty formats from the control fall back to real newline characters: one for a
        // line break, two for a paragraph.
        if (paragraphFormat == null || paragraphFormat.isEmpty()) paragraphFormat = "\n\n";
        if (newlineFormat == null || newlineFormat.isEmpty()) newlineFormat = "\n";
        // The cache is created last, after every field above is set, and is handed this adapter.
        this.setCache(new TextControlCache(this));
    }
    
    public static CustomControlAdapter create(ITextControl control, boolean enabled)
    {
    	// The guid is "tca_" followed by the control id, so id "notes" gives "tca_notes".
    	return new CustomControlAdapter(control, "tca_" + control.getId(), enabled);
    }

	public ITextControl getControl()
	{
		return control;
	}
}
