/*
 * Stand-in for the host platform's Log: what the services write to the log.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);
}
