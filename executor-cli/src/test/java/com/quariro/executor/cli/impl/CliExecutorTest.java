/*
 * Runs real local programs through CliExecutor and checks what comes back: printf shows whether
 * arguments stay whole, ls shows stderr being captured, a shell script fills both streams, and a
 * program name that cannot be found must raise IOException.
 */
package com.quariro.executor.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quariro.executor.ProcessResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CliExecutorTest {
    private final CliExecutor executor = new CliExecutor();

    /**
     * The timeout turns a stalled read of the child's output into a test failure instead of a
     * hang.
     */
    @Test(timeout = 10000)
    public void passesEachArgumentWholeAndReturnsOutput() throws Exception {
        // printf repeats its format for each argument, so "[a b][c]" proves "a b" arrived as one
        // argument.
        ProcessResponse response = executor.execute("printf", Arrays.asList("[%s]", "a b", "c"));
        assertEquals("[a b][c]", response.getStdout());
        assertEquals("", response.getStderr());

        response = executor.execute("ls", Collections.singletonList("/nonexistent"));
        assertTrue(response.getStderr(), response.getStderr().contains("/nonexistent"));

        // 100000 bytes go to stderr first and then to stdout, so both streams must be read in
        // full.
        response = executor.execute("sh", Arrays.asList("-c",
                "head -c 100000 /dev/zero >&2; head -c 100000 /dev/zero"));
        assertEquals(100000, response.getStdout().length());
        assertEquals(100000, response.getStderr().length());
    }

    @Test(expected = IOException.class)
    public void missingProgramThrows() throws Exception {
        executor.execute("no-such-program-here", Collections.<String>emptyList());
    }
}
