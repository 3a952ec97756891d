/*
 * Logger for the empty level that discards every message and exception. MdaSdkLogger installs it
 * when constructed and when the level is set to LogLevel.empty.
 */
package com.zenvovo.imda.sdk.utils.logger;

public class EmptyMdaSdkLogger implements IMdaSdkLogger {
    @Override
    public LogLevel getLogLevel() {
        return LogLevel.empty;
    }

    @Override
    public void e(String logMsg) {
        // Do nothing
    }

    @Override
    public void i(String logMsg) {
        // Do nothing
    }

    @Override
    public void w(String logMsg) {
        // Do nothing
    }

    @Override
    public void x(String logMsg, Throwable ex) {
        // Do nothing
    }

    /**
     * This class overrides the single-argument exception form too, so both exception forms are
     * dropped.
     */
    @Override
    public void x(Throwable ex) {
        // Do nothing
    }
}
