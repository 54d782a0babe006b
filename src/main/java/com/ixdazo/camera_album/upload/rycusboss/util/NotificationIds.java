/*
 * Hands out small integer ids per class name from one shared instance. The first request for a
 * name takes the next counter value (1, 2, 3 ...), and later requests for that name reuse it.
 */
package com.ixdazo.camera_album.upload.rycusboss.util;

import java.util.HashMap;
import java.util.Map;

public class NotificationIds {
    private final Map<String, Integer> map = new HashMap<>();
    private int counter;

    public int getUniqueIdentifier(String className) {
        Integer id = map.get(className);
        if (id != null) {
            return id;
        }
        map.put(className, ++counter);
        return counter;
    }


    private static NotificationIds instance = new NotificationIds();

    public static NotificationIds getInstance() {
        return instance;
    }

}
