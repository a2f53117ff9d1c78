// Stand-in for the streaming library, not the real code: the RTMP connection. It opens a plain TCP
// connection (TLS for rtmps://, as the library does) to the URL's host and port (1935 when none is
// given) on its own thread and reports success, failure and a disconnect by the server through
// ConnectCheckerRtmp on the main looper. No RTMP handshake and no media are sent.
package net.ossrs.rtmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SrsFlvMuxer {
    private final ConnectCheckerRtmp checker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Socket socket;
    private volatile boolean streaming;
    private Thread thread;

    public SrsFlvMuxer(ConnectCheckerRtmp checker) {
        this.checker = checker;
    }

    public synchronized void start(final String url) {
        streaming = true;
        thread = new Thread(() -> run(url), "rtmp-standin");
        thread.start();
    }

    private void run(String url) {
        Socket s = new Socket();
        try {
            URI uri = URI.create(url == null ? "" : url);
            if (!String.valueOf(uri.getScheme()).matches("(?i)rtmps?") || uri.getHost() == null) {
                throw new IOException("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            }
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            if ("rtmps".equalsIgnoreCase(uri.getScheme())) {
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, uri.getHost(), s.getPort(), true);
                ((SSLSocket) s).startHandshake();
            }
            socket = s;
        } catch (Exception e) {
            close(s);
            streaming = false;
            final String reason = "Connection failed " + e.getMessage();
            main.post(() -> checker.onConnectionFailedRtmp(reason));
            return;
        }
        main.post(checker::onConnectionSuccessRtmp);
        try {
            InputStream in = s.getInputStream();
            while (in.read() >= 0) {
                // the stand-in ignores what the server sends
            }
        } catch (IOException ignored) {
            // closed by stop() or by the peer
        }
        // stop() clears socket before closing it, so this check fails and a stop of our own
        // reports no onDisconnectRtmp, while the library reports a disconnect after stop as well.
        if (socket == s) {
            socket = null;
            streaming = false;
            main.post(checker::onDisconnectRtmp);
        }
    }

    public synchronized void stop() {
        streaming = false;
        Socket s = socket;
        socket = null;
        close(s);
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
