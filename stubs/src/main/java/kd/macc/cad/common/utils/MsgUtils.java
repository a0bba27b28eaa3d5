// Stand-in for the sibling costing app's message helper: messages gathered by kind (one per line), shown after a background job, then the list refreshed.
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public final class MsgUtils {
    private MsgUtils() {
    }

    public static void putMsg2Map(String kind, String msg, Map<String, String> msgs) {
        msgs.merge(kind, msg, (a, b) -> a + "\n" + b);
    }

    /** Errors as an error notification, the other kinds as a message; then the list refreshes. */
    public static void showMsgAndRefresh(Map<String, String> msgs, IFormView view, BillList billList) {
        if (msgs.get("error") != null && !msgs.get("error").isEmpty()) {
            view.showErrorNotification(msgs.get("error"));
        }
        for (Map.Entry<String, String> e : msgs.entrySet()) {
            if (!"error".equals(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                view.showMessage(e.getValue());
            }
        }
        billList.refresh();
    }
}
