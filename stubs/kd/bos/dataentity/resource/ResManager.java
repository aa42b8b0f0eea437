// Stand-in for the host platform's resource manager: the text itself, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return MessageFormat.format(text, args);
    }
}
