/*
 * Runs a program on a remote host over SSH through JSch and returns its stdout and stderr as text.
 * execute quotes each argument, joins them after the program into one command line, opens a
 * session and exec channel, reads stdout to its end, then disconnects both in finally.
 */
package com.quariro.executor.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.quariro.executor.Executor;
import com.quariro.executor.ProcessResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SshExecutor implements Executor {

    private static final Logger log = Logger.getLogger(SshExecutor.class);

    private final JSch jSch;
    private final String name;
    private final String host;
    private final int port;
    private final String knownHosts;
    private final String privateKey;

    public SshExecutor(JSch jSch, String name, String host, int port, String privateKey,
            String knownHosts) {
        this.jSch = jSch;
        this.name = name;
        this.host = host;
        this.port = port;
        this.privateKey = privateKey;
        this.knownHosts = knownHosts;
    }

    @Override
    public ProcessResponse execute(String program, Iterable<String> arguments)
            throws Exception {
        log.info("Executing command over ssh.");

        Session session = null;
        ChannelExec exec = null;
        List<String> quotedArguments = new ArrayList<String>();
        // Each argument is quoted so the remote shell sees it as one word; the program name is
        // left unquoted.
        for (String argument : arguments) {
            quotedArguments.add(shellQuote(argument));
        }
        String args = StringUtils.join(quotedArguments.iterator(), ' ');
        // With no arguments, args is empty and the command ends in a space, e.g. "ls ".
        String command = String.format("%s %s", program, args);

        if (log.isDebugEnabled()) {
            log.debug("Executing command '" + command + "' over ssh.");
        }

        try {
            session = jSch.getSession(name, host, port);

            // Set before session.connect(), which uses them for key login and host checking.
            jSch.addIdentity(privateKey);
            jSch.setKnownHosts(knownHosts);

            session.connect();

            exec = (ChannelExec) session.openChannel("exec");

            exec.setCommand(command);
            exec.setInputStream(null);
            // stderr goes straight into a buffer, so a large stderr cannot stall stdout.
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            exec.setErrStream(stderr);
            // Streams taken after connect() miss what the remote program sends before that.
            InputStream stdout = exec.getInputStream();

            exec.connect();

            // Blocks until the remote side closes stdout; bytes are decoded with the platform
            // default charset.
            byte[] response = IOUtils.toByteArray(stdout);
            byte[] err = stderr.toByteArray();
            ProcessResponse processResponse = new ProcessResponse(new String(response),
                    new String(err));

            if (log.isDebugEnabled()) {
                log.debug("Got response " + processResponse);
            }
            return processResponse;
        } finally {
            // The channel closes before its session; the null checks cover failures before either
            // was opened.
            if (exec != null) {
                exec.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    private static String shellQuote(String argument) {
        if (argument == null) {
            return "''";
        }
        // Each embedded quote becomes '\'' (close, escaped quote, reopen): it's becomes 'it'\''s'.
        // Null gives an empty quoted word.
        return "'" + argument.replace("'", "'\\''") + "'";
    }

}
