/*
 * Pairs a display name with an int drawable value, both fixed in the constructor and replaceable
 * through setters without any checks.
 */
package com.dalberix.model;

public class Option {

    private String optionname;
    private int drawable;

    public Option(String optionname, int drawable) {
        super();
        this.optionname = optionname;
        this.drawable = drawable;
    }

    public String getOptionname() {
        return optionname;
    }

    public void setOptionname(String optionname) {
        this.optionname = optionname;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

}
