/*
 * Launches the Livit server jar as a child process at most once per JVM, and points Java's HTTP
 * proxy properties at its port so plain-HTTP requests reach it. ensureStarted sets the proxy
 * first, then returns early if this class already started a process or the port accepts
 * connections. Otherwise it starts the jar, echoes output until a line contains "listening", and
 * then drains the rest on a thread.
 */
package com.fenvetro.livit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Starts the stand-in Livit server (stubs/server) for the tests and the start command, unless one
 * already listens on the port the HTTP proxy setting names.
 */
public class LivitServer {

    private static Process process;

    public static int port() {
        return Integer.parseInt(System.getProperty("livit.server.port", "18080"));
    }

    public static synchronized void ensureStarted() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        if (process != null || listening()) return;
        File jar = new File("stubs/server/target/livit-server.jar");
        if (!jar.exists()) throw new IllegalStateException("Build the server first: mvn -f stubs/server/pom.xml package");
        process = new ProcessBuilder("java", "-jar", jar.getPath(), "--port", String.valueOf(port()))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // If the process exits first, readLine returns null and the loop ends without error.
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println("[server] " + line);
        }
        new Thread(() -> {
            try {
                // Keeps reading so a full output pipe cannot stall the server.
                while (out.readLine() != null) { }
            } catch (Exception ignored) { }
        }).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", port())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
