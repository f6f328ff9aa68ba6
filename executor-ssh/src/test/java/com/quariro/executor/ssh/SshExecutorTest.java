/*
 * Tests SshExecutor end to end against an embedded SSH server on loopback. startServer runs once
 * before all tests. It generates an ECDSA client key pair in a temporary folder, starts the server
 * with a generated host key, and writes a known_hosts entry for that key and port. Each test
 * builds a fresh executor, pointed at either that file or another.
 */
package com.quariro.executor.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.quariro.executor.ProcessResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SshExecutor against an Apache MINA SSHD server on loopback that hands each command to sh -c.
 */
public class SshExecutorTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static SshServer server;
    private static String privateKey;
    private static String knownHosts;

    @BeforeClass
    public static void startServer() throws Exception {
        privateKey = folder.getRoot() + "/id_ecdsa";
        KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        clientKey.writePrivateKey(privateKey);
        clientKey.writePublicKey(privateKey + ".pub", "tester");

        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(hostKey);
        // The client's own .pub file is used as the authorized keys list, so the generated key is
        // the one that can log in.
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Paths.get(privateKey + ".pub")));
        // The server runs each exec request's command string through sh -c, so the executor's
        // quoting alone keeps arguments whole.
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "sh", "-c", command).createShell(channel));
        server.start();

        knownHosts = folder.getRoot() + "/known_hosts";
        // known_hosts names a host on a non-default port in the [host]:port form, with the first
        // key the host key provider loads.
        String line = String.format("[127.0.0.1]:%d %s%n", server.getPort(),
                PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic()));
        Files.write(Paths.get(knownHosts), line.getBytes("UTF-8"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static SshExecutor executor(String knownHostsFile) {
        return new SshExecutor(new JSch(), "tester", "127.0.0.1", server.getPort(), privateKey,
                knownHostsFile);
    }

    @Test(timeout = 20000)
    public void runsProgramRemotelyWithQuotedArguments() throws Exception {
        ProcessResponse response = executor(knownHosts).execute("printf",
                Arrays.asList("[%s]", "a b", "it's", null));
        // The null argument comes out as an empty "[]", and the apostrophe in "it's" survives the
        // remote shell.
        assertEquals("[a b][it's][]", response.getStdout());

        response = executor(knownHosts).execute("ls", Collections.singletonList("/nonexistent"));
        assertTrue(response.getStderr(), response.getStderr().contains("/nonexistent"));

        // 3000000 bytes on stderr, followed by a short stdout line, checks that a large stderr
        // stream is read fully and stdout still arrives.
        response = executor(knownHosts).execute("sh",
                Arrays.asList("-c", "head -c 3000000 /dev/zero >&2; echo done"));
        assertEquals("done\n", response.getStdout());
        assertEquals(3000000, response.getStderr().length());
    }

    @Test(expected = JSchException.class)
    public void unknownHostKeyIsRefused() throws Exception {
        // newFile gives an empty known_hosts file, so the server's host key is unknown and the
        // connection must fail.
        executor(folder.newFile().getPath()).execute("true", Collections.<String>emptyList());
    }
}
