/*
 * Stand-in for the host platform's LogFactory: a Log that java.util.logging writes.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return Logger.getLogger(type.getName())::info;
    }
}
