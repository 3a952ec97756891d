package com.zenvovo.imda.sdk.utils.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the built-in loggers: formats stack traces, and logs a bare exception through
 * x(String, Throwable) unless a logger has its own.
 */
public abstract class BaseMdaSdkLogger implements IMdaSdkLogger {
    @Override
    public void x(Throwable ex) {
        x(ex.getMessage(), ex);
    }

    public String getStackTraceAsString(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
