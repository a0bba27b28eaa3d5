// Stand-in for the host platform's open style of a form: how and where it shows.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** The tab the form opens in: the stand-in shows no tabs. */
    public void setTargetKey(String targetKey) {
    }
}
