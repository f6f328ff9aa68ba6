/*
 * Holds the captured standard output and standard error text of one process run, set once in the
 * constructor and read back through getters.
 */
package com.quariro.executor;

public class ProcessResponse {
    private final String stdout;
    private final String stderr;

    public ProcessResponse(String stdout, String stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    @Override
    public String toString() {
        return String.format("ProcessResponse[stdout='%s', stderr='%s']", stdout, stderr);
    }
}
