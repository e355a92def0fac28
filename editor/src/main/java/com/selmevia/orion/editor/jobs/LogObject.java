/*
 * Appends time-stamped lines to one log file per job, opening and closing the file for each line.
 */
package com.selmevia.orion.editor.jobs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/** The log of one background job: lines with a time stamp in <dir>/<name>.log. */
public class LogObject {

    private static final Logger logger = Logger.getLogger(LogObject.class);

    private final File file;

    /** append=false starts the log afresh. */
    public LogObject(String dir, String name, boolean append) {
        // A null dir means the working directory. mkdirs creates any missing folders and does
        // nothing when they exist.
        File d = new File(dir == null ? "." : dir);
        d.mkdirs();
        file = new File(d, name + ".log");
        if (!append && file.exists()) file.delete();
    }

    public synchronized void log(String message) {
        // Opened in append mode on every call, so lines from several instances on the same file
        // add up; synchronized keeps each of this instance's lines whole.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            // A new SimpleDateFormat is made on every call because that class is not thread-safe.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + message);
        } catch (IOException e) {
            // A write failure is only logged, so the job goes on without its line.
            logger.error("cannot write " + file, e);
        }
    }

    public File getFile() {
        return file;
    }
}
