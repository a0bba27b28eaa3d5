// Stand-in for the host platform's combo item: a caption and a value.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Items are equal when they show the same caption for the same value. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ComboItem && java.util.Objects.equals(value, ((ComboItem) o).value)
            && java.util.Objects.equals(text(caption), text(((ComboItem) o).caption));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    private static String text(LocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
