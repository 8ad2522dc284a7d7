/*
 * Accepts one TCP connection on every local interface, hands it to a single-thread executor, and
 * passes each chunk of text read from the client to the registered callback. Outgoing bytes go
 * through static fields that the handler sets. startServer must run first: it opens the listening
 * socket and blocks in run until a client connects or the timeout passes. stopServer clears the
 * connected flag and closes both sockets, which ends the handler's read loop, then shuts down the
 * executor.
 */
package eventbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

public class Server {

    int port;
    int timeout;
    ServerSocket serverSocket;

    public Server(int port, int timeout) {
        this.port = port;
        this.timeout = timeout;
    }

    boolean connected = false;

    Socket socket;
    public void startServer() throws Exception {

        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"));
        // accept waits at most this many milliseconds; a value of 0 makes it wait with no limit.
        serverSocket.setSoTimeout(timeout);
        serverSocket.setReuseAddress(true);
        serverSocket.setPerformancePreferences(0, 1, 0);
        run();
    }

    public boolean isAlive() {
        // Stays true until stopServer has shut down the executor and any running handler has
        // finished, even if no client ever connected.
        return !executorService.isTerminated();
    }

    public void stopServer() throws Exception {
        connected = false;

        if ( socket != null) {
            socket.close();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        executorService.shutdown();
    }

    public String error = "";
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void run() {
        try {
            // Only one connection is accepted per call; after handing it off, run returns and no
            // further clients are taken.
            while((socket = serverSocket.accept()) == null) {
                Thread.sleep(1);
            }

            socket.setKeepAlive(false);
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(4);
            socket.setTrafficClass(16);
            executorService.submit(new ClientHandler(socket));

        } catch (SocketTimeoutException ex) {
            try { serverSocket.close(); } catch (IOException e) { /*empty*/ }
            // error is set and the exception is also thrown, so the timeout surfaces out of
            // startServer.
            error = "Real error Socket timeout.";
            throw new RuntimeException("Server:\nSocket timeout exception.\nCan't establish connection.");
        } catch (Exception ex) {
            try { serverSocket.close(); } catch (IOException e) { /*empty*/ }
            throw new RuntimeException(ex.getMessage()); }
    }

    // allow to register & unregister the call back.
    IClientCallback clientCallback;
    void registerCallback(IClientCallback client) { clientCallback = client; }
    void unregisterCallback(IClientCallback client) { clientCallback = null; }

    /**
     * Static, so every Server instance shares them; SendMessage writes to the connection whose
     * handler assigned them last.
     */
    static BufferedReader bufRead;
    static OutputStream outputStream;

    //region Handle server callback

//  ********************************************************************************************************
//          This class handles communication between client and server
//  ********************************************************************************************************

    class ClientHandler implements Runnable {
        Socket socket;

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Scanner scanner = null;

            try {
                scanner = new Scanner(System.in);
                bufRead = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                outputStream = socket.getOutputStream();

                connected = true;
                while( connected) {
                    char[] cBuf = new char[ 4096];
                    // One read returns up to 4096 chars, which may hold part of a message or
                    // several; for example, a client sending "abc" gives len 3 and the callback
                    // receives "abc".
                    int len = bufRead.read(cBuf);
                    // end of stream: the client has closed the connection
                    if (len < 0) {
                        break;
                    }

                    // A callback must be registered before data arrives; otherwise this call
                    // throws and the error dialog is shown.
                    clientCallback.performCallback(String.valueOf(cBuf).substring(0, len));
                }

            } catch (SocketException e) { /* Empty*/
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
            } finally {
                try {
                    scanner.close();
                    bufRead.close();
                    outputStream.close();
                    socket.close();
                } catch (IOException e) {/* Empty*/}
            }
        }
    }
    //endregion

    public static void SendMessage( byte[] buf) throws Exception {
        try {
            // Empty buffers, and calls made before any handler has set the stream, return without
            // writing or raising an error.
            if ( buf.length == 0 || outputStream == null) return;

            outputStream.write( buf );
            outputStream.flush();
        } catch (Exception ex) {
            // Any write or flush failure, including one from a closed connection, is rethrown as a
            // plain Exception.
            throw new Exception( "Can't send message: " + buf.toString());
        }
    }
}
