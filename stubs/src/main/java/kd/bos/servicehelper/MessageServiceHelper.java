// Stand-in for the host platform's message centre: records each message sent (receivers, sender, title, content).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public final class MessageServiceHelper {
    private MessageServiceHelper() {
    }

    public static void sendMessage(List<Long> receivers, Long senderId, String title, String content) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("receivers", new ArrayList<>(receivers));
        message.put("sender", senderId);
        message.put("title", title);
        message.put("content", content);
        Host.record("messages", message);
    }
}
