/*
 * Runs an external program as a child process and returns all of its stdout and stderr text in a
 * ProcessResponse. The space-joined command string is used only for logging. The process itself
 * gets the program and each argument as separate array elements, so an argument containing spaces
 * stays one argument.
 */
package com.quariro.executor.cli.impl;

import com.quariro.executor.Executor;
import com.quariro.executor.ProcessResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;

public class CliExecutor implements Executor {
    private static final Logger log = Logger.getLogger(CliExecutor.class);

    @Profiled(tag = "cliExecutor#execute")
    public ProcessResponse execute(final String program, final Iterable<String> arguments) throws Exception {
        // The arguments are iterated twice, here and when building the command line, so the
        // Iterable must give the same items each time.
        final String args = StringUtils.join(arguments.iterator(), ' ');
        final String command = String.format("%s %s", program, args);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Starting command '%s'", command));
        }

        System.out.println(String.format("Starting command '%s'", command));

        final List<String> commandLine = new ArrayList<String>();
        commandLine.add(program);
        for (final String argument : arguments) {
            commandLine.add(argument);
        }

        // The array form of exec runs no shell, so quotes and spaces are passed through literally.
        Process p = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));

        InputStream stdoutStream = p.getInputStream();
        final InputStream stderrStream = p.getErrorStream();
        // stderr is read on its own thread while stdout is read here, so no pipe fills up.
        FutureTask<byte[]> stderrTask = new FutureTask<byte[]>(new Callable<byte[]>() {
            public byte[] call() throws IOException {
                return IOUtils.toByteArray(stderrStream);
            }
        });
        new Thread(stderrTask).start();

        // Bytes are decoded with the platform default charset.
        String stdout = new String(IOUtils.toByteArray(stdoutStream));
        // get() blocks until stderr reaches end of stream, and a read failure surfaces as an
        // ExecutionException.
        String stderr = new String(stderrTask.get());
        p.waitFor();
        p.destroy();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Result for command '%s':  \nstdout: '%s'\nstderr: '%s'",
                    command, stdout, stderr));
        }

        System.out.println(String.format("Result for command '%s':  \nstdout: '%s'\nstderr: '%s'",
                command, stdout, stderr));

        return new ProcessResponse(stdout, stderr);
    }
}
