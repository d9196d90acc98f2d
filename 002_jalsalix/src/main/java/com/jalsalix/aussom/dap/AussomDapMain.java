package com.jalsalix.aussom.dap;

import com.aussom.Engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * Starts the Aussom debug adapter: one engine (the com.aussom stand-in, with the stdlib modules
 * that are on the classpath), the bridge and the server, serving one DAP session over a socket on
 * 127.0.0.1 or over standard input/output. The process ends when the session does.
 */
public final class AussomDapMain {

    private AussomDapMain() { }

    public static void main(String[] args) throws Exception {
        // The exit code comes from run. System.exit also ends any threads the launcher left
        // running.
        System.exit(run(args));
    }

    /** Serves one session as the arguments say; returns the exit code once it has ended. */
    public static int run(String[] args) throws Exception {
        Options options = new Options();
        options.addOption(Option.builder("p").longOpt("port").hasArg().argName("port")
            .desc("serve DAP on 127.0.0.1:<port> (default: standard input/output)").build());
        options.addOption(Option.builder().longOpt("program").hasArg().argName("file")
            .desc("program to debug, in place of the launch request's \"program\"").build());
        options.addOption(Option.builder().longOpt("no-wait")
            .desc("run the program at launch, without waiting for configurationDone").build());
        options.addOption(Option.builder().longOpt("suspend")
            .desc("stop on the program's first line unless the launch request says otherwise").build());
        options.addOption(new Option("h", "help", false, "show this help"));
        CommandLine line;
        try {
            line = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            new HelpFormatter().printHelp("AussomDapMain", options);
            // Exit code 2 for bad arguments, after the message and the help.
            return 2;
        }
        if (line.hasOption("h")) {
            new HelpFormatter().printHelp("AussomDapMain", options);
            return 0;
        }

        Engine engine = new Engine();
        AussomDebuggerImpl bridge = new AussomDebuggerImpl();
        AussomDapServer server = new AussomDapServer(engine, bridge, new AussomDapServer.ServerConfig(
            line.getOptionValue("program"), line.hasOption("no-wait"), line.hasOption("suspend")));

        // Without -p the DAP stream is standard output, so anything else printed to System.out
        // would corrupt it.
        if (!line.hasOption("p")) {
            serve(server, System.in, System.out);
            return 0;
        }
        // A non-numeric port throws NumberFormatException out of run.
        int port = Integer.parseInt(line.getOptionValue("p"));
        // A backlog of 1 on loopback only, and exactly one connection is accepted. Both sockets
        // close once the session ends.
        try (ServerSocket ss = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
             Socket socket = ss.accept()) {
            serve(server, socket.getInputStream(), socket.getOutputStream());
        }
        return 0;
    }

    /** Serves server's session on in/out until the client closes it or disconnects. */
    static void serve(AussomDapServer server, InputStream in, OutputStream out) throws Exception {
        CountDownLatch disconnected = new CountDownLatch(1);
        // Set before listening starts, so a disconnect request always finds the hook in place.
        server.setDisconnectHook(disconnected::countDown);
        Launcher<IDebugProtocolClient> launcher = DSPLauncher.createServerLauncher(server, in, out);
        // The client proxy is set before any message is read, so the server can send events from
        // the first request on.
        server.setClient(launcher.getRemoteProxy());
        Future<Void> listening = launcher.startListening();
        // Polls every 100 ms. It stops when the listener ends (stream closed) or the disconnect
        // hook fires, whichever comes first.
        while (!listening.isDone() && !disconnected.await(100, TimeUnit.MILLISECONDS)) {
            // until the client closes the stream or disconnects
        }
        // After a disconnect, give the response time to go out and the client time to close.
        try { listening.get(1, TimeUnit.SECONDS); } catch (Exception ignored) { }
    }
}
