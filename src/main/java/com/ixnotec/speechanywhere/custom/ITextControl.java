package com.ixnotec.speechanywhere.custom;

/**
 * A text control that is not an Android View, speech-enabled through custom.VuiController.
 */
public interface ITextControl {

    /**
     * A selection: its start and its length in characters.
     */
    class Selection {
        public int start;
        public int length;

        public Selection(int start, int length) {
            this.start = start;
            this.length = length;
        }
    }

    String getId();
    Selection getSelection();
    String getText(int start, int length);
    boolean isFocused();
    void setFocused();
    void setSelection(Selection selection);
    void replaceText(int start, int length, String text);
    String getParagraphFormatString();
    String getNewlineFormatString();
}
