// Stand-in for the sibling costing app's progress helper: runs a task in the background behind a modal progress page,
// whose closing calls the plug-in back; errors shown on that page are recorded.
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.ThreadPoolsHost;

public final class ProgressHelper {
    private ProgressHelper() {
    }

    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack closeCallBack) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("progress");
        page.setCaption(caption);
        page.setCustomParam("progressId", progressId);
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCloseCallBack(closeCallBack);
        view.showForm(page);
        ThreadPoolsHost.submit(task);
    }

    public static void showError(String progressId, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("progressId", progressId);
        error.put("message", message);
        Host.record("progressErrors", error);
    }
}
