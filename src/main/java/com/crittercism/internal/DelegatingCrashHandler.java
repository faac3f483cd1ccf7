package com.crittercism.internal;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * A special case of Thread.UncaughtExceptionHandler that makes sure
 * that errors from underlying logic (other than ThreadDeath) are caught and never passed up
 * the stack to prevent an overly-aggressive exception handler
 * from modifying the normal exception flow of the app.
 * 
 * It distinguishes itself from other Thread.UncaughtExceptionHandlers by also
 * maintaining a reference to a previous handler that can modify the exception flow.
 */
public abstract class DelegatingCrashHandler implements UncaughtExceptionHandler {
    private UncaughtExceptionHandler previousHandler;
    
    public DelegatingCrashHandler(UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            // try to handle the exception ourselves as delegating handler
            handleException(ex);
        } catch (ThreadDeath t) {
            // this is an exception that is thrown when Thread.stop() is called,
            // rethrow so the Thread can stop properly
            throw t;
        } catch (Throwable t) {
            // don't modify the exception flow at all
            InternalLogger.log("Unable to send crash", t);
            return;
        } finally {
            // finally, notify the other exception handler
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    public abstract void handleException(Throwable ex);
}
