/*
 * A jiLogger that prints each message as a line to a PrintWriter, followed by the stack trace when
 * a throwable is given.
 */
package app.streamer.servlet;

import java.io.PrintWriter;

import ji.logging.jiLogger;

class WriterLogger implements jiLogger {

    PrintWriter writer;

    WriterLogger(PrintWriter writer) {
        this.writer = writer;
    }

    public void log(String message, Throwable e) {
        writer.println(message);
        // This overload needs a non-null throwable.
        e.printStackTrace(writer);
    }

    public void log(String message) {
        writer.println(message);
    }
}
