import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A saved high score goes to the score server (the stand-in in stubs/, reached as the HTTP proxy). */
public class ScoreUploadTest
{

    Process server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.destroy();
        }
    }

    @Test
    public void savedScoreIsUploadedAndTheGameShowsUploadSuccess() throws IOException
    {
        int port = freePort();
        // Runs the server from source in its own process; with stderr merged, a startup error
        // becomes the first line read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Uploads only after the server reports it is listening, so the request is not refused.
        assertTrue(printed.readLine().startsWith("Score server listening"));
        FoxCanvas canvas = uploadAScore(port);
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_UPLOAD_RESULT);
        assertTrue(canvas.uploadResponse.startsWith("OK"));
        // The name "Bo" arrives padded to "Bo--".
        assertEquals("Score 35 by Bo-- in foxGoDown", printed.readLine());
        Phone.press("SOFT1");
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void uploadKeepsPaintingWhileTheServerWaitsAndFailsWhenItHangsUp() throws IOException
    {
        try (ServerSocket silent = new ServerSocket(0))
        {
            // Bounds the wait in accept, so a game that never connects fails the test instead of
            // hanging.
            silent.setSoTimeout(15000);
            FoxCanvas canvas = uploadAScore(silent.getLocalPort());
            try (Socket connection = silent.accept())
            {
                // The server never answers; more than 50 frames shows the game keeps painting
                // while the request is open.
                Phone.waitFor(() -> canvas.uploadFrames > 50);
                assertEquals(FoxCanvas.STATE_UPLOAD, Phone.state(canvas));
                silent.close(); // else the HTTP client resends the dropped request and waits again
            }
            Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_UPLOAD_RESULT);
            assertEquals("ERROR!", canvas.uploadResponse);
        }
    }

    FoxCanvas uploadAScore(int port)
    {
        // Set before the game starts, so its upload reaches this port as the HTTP proxy.
        System.setProperty("http.proxyPort", String.valueOf(port));
        FoxCanvas canvas = Phone.playing();
        Phone.saveHighScore(canvas, 35, "Bo");
        return canvas;
    }

    static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

}
