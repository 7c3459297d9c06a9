// Stand-in for the browser extension (no browser runs under Xvfb): a WebSocket client of the
// program's local server (ws://localhost:3513/ by default, or the first argument). Each line read
// from standard input is sent as one text frame (a command such as setContext); each text frame the
// program sends (OPEN_URL, CLOSE_TABS_BY_ID, OPEN_CHAT, ...) is printed as one line on standard
// output. Run it with the JDK's source launcher: java stubs/browser/ExtensionClient.java
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

public class ExtensionClient {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "ws://localhost:3513/";
        StringBuilder partial = new StringBuilder();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(url), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        partial.append(data);
                        if (last) {
                            System.out.println(partial);
                            System.out.flush();
                            partial.setLength(0);
                        }
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                        System.exit(0);
                        return null;
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        error.printStackTrace();
                        System.exit(1);
                    }
                }).join();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) socket.sendText(line, true).join();
        }
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
