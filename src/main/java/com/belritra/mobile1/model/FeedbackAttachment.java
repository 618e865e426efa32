/*
 * Wraps a file path given for a feedback attachment and exposes the file's name and whether it
 * exists.
 */
package com.belritra.mobile1.model;

import java.io.File;

public class FeedbackAttachment {

    public FeedbackAttachment(String source) {
        this.source = new File(source);
        // The name is the last path segment, e.g. "/logs/app.txt" gives "app.txt".
        this.name = this.source.getName();
    }

    private final String name;
    private final File source;

    public String getName() {
        return name;
    }

    public File getSource() {
        return source;
    }

    public boolean exists() {
        // Checked on each call, so the answer reflects the file system at that moment.
        return this.source.exists();
    }
}
