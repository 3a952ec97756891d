/*
 * Defines the abstract contract that a host text field implements so the speech core can read and
 * edit its text, selection, focus and undo state. Each instance pairs a GUID with a native peer
 * object created at construction.
 */
package com.ixnotec.speechanywhere.internal.core;

public abstract class TextControlAdapter {
    public TextControlAdapter(String guid, boolean enabled) {
        _guid = guid;
        // InitializeNative runs in this constructor, before any subclass constructor body, so
        // subclass fields are still unset when it executes.
        _native = InitializeNative();
        Enabled = enabled;
    }

    public String GetGuid() { return _guid; }
    public abstract String GetConceptName();
    public abstract String GetParagraphFormatString();
    public abstract String GetNewlineFormatString();
    public abstract String GetDocumentFieldId();
    public abstract Selection GetSelection();
    public abstract void SetSelection(int start, int length);
    public abstract void SetText(int start, int length, String text);
    public abstract boolean IsFocused();
    public abstract boolean IsAttached();
    public abstract boolean IsUndoCapable();
    public abstract String GetText(int operationStartPosition, int operationLength);

    public abstract void SetFocus();
    public abstract void Undo();
    public abstract void Redo();


    public long getNative() {
        return _native;
    }

    public long _native;
    public boolean Enabled;


    /**
     * A value pair of start offset and length. Equality and hashing use only those two fields, so
     * a Selection can be compared or used as a map key.
     */
    public static class Selection {
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Selection)) return false;
            Selection sel2 = (Selection)obj;
            return this.start == sel2.start &&
                this.length == sel2.length;
        }

        @Override
        public int hashCode() {
            // For example, start 2 and length 3 give 31 * 2 + 3 = 65.
            return 31 * this.start + this.length;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("start=");
            sb.append(this.start);
            sb.append(", length=");
            sb.append(this.length);
            return sb.toString();
        }

        public int start;
        public int length;

        public Selection(int start, int length) {
            this.start = start;
            this.length = length;
        }
    }

    public final String _guid;

    private native long InitializeNative();
    private native void ReleaseNative(long object);

}
