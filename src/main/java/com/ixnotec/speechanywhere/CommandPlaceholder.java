/*
 * Stores a placeholder's id, label, its accepted values and their spoken forms.
 */
package com.ixnotec.speechanywhere;

import java.util.ArrayList;

public class CommandPlaceholder {

    public String id;
    public String label;
    public ArrayList<String> values;
    public ArrayList<String> spokenForms;

    public CommandPlaceholder(String id, String label) {
        this.id = id;
        this.label = label;
        this.values = new ArrayList<>();
        this.spokenForms = new ArrayList<>();
    }

    public void clearValues() {
        values.clear();
        spokenForms.clear();
    }

    /**
     * Appends to both lists without clearing them, so call clearValues first to replace the
     * values; the two arrays' lengths are not checked against each other.
     */
    public void setValues(String[] vals, String[] spoken) {
        for (String val : vals) {
            values.add(val);
        }
        for (String spoke : spoken) {
            spokenForms.add(spoke);
        }
    }
}
