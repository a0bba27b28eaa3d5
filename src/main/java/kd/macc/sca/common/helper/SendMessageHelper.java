/*
 * Sends a message-center notice about an automatic scheme run to the given users, with a localized
 * fixed title and the current request user as sender.
 */
package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MessageServiceHelper;

/**
 * 自动执行方案：向用户发送消息中心消息
 */
public class SendMessageHelper {

    public static void sendMCMessage(List<Long> userIds, String content) {
        String title = ResManager.loadKDString("自动执行方案执行结果", "SendMessageHelper_0", "macc-sca-form", new Object[0]);
        MessageServiceHelper.sendMessage(userIds, RequestContext.get().getCurrUserId(), title, content);
    }
}
