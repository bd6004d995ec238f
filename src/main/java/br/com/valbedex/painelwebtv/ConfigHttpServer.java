/*
 * Runs a small HTTP/1.1 server on the local network so that a browser on another device can set
 * this app's panel code, orientation and auto-start options. start binds the first free port from
 * 8787 to 8797 and starts a thread whose accept loop serves one connection at a time. Every
 * request must carry the session token, which is made once per instance and placed in the URL from
 * getSetupUrl. A GET returns a form filled from the current config; a POST validates the panel
 * code, builds a new AppConfig, replies, and then passes it to the listener.
 */
package br.com.valbedex.painelwebtv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance serves one setup session: the token is fixed at construction, and the port is
 * fixed when start binds.
 */
final class ConfigHttpServer {
    /**
     * Called on the tv-config-http thread, not on the thread that called start, and only after the
     * success reply has been flushed.
     */
    interface Listener {
        void onConfigurationReceived(ConfigStore.AppConfig config);
    }

    /**
     * The range is inclusive, so start tries 11 ports in ascending order.
     */
    private static final int START_PORT = 8787;
    private static final int END_PORT = 8797;
    static final String INVALID_CODE_MESSAGE =
            "Use de 3 a 64 caracteres: letras, números, hífen ou sublinhado.";

    /**
     * Read only to fill the GET form; a POST builds a new AppConfig and leaves this one unchanged.
     */
    private final ConfigStore.AppConfig current;
    private final Listener listener;
    private final String sessionToken;
    /**
     * Volatile because start and stop write it on the caller's thread while acceptLoop reads it on
     * the server thread.
     */
    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Stays 0 until a bind succeeds, which getSetupUrl treats as not started.
     */
    private int port;

    ConfigHttpServer(ConfigStore.AppConfig current, Listener listener) {
        this.current = current;
        this.listener = listener;
        this.sessionToken = createToken();
    }

    /**
     * Returns at once if already running. The one-and-a-half-second accept timeout wakes the loop
     * regularly so it can see running turn false.
     */
    void start() throws IOException {
        if (running) return;
        IOException last = null;
        for (int candidate = START_PORT; candidate <= END_PORT; candidate++) {
            try {
                ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(candidate));
                socket.setSoTimeout(1500);
                serverSocket = socket;
                port = candidate;
                // Clears an earlier port's failure so it is not rethrown after a later port binds.
                last = null;
                break;
            } catch (IOException error) {
                last = error;
            }
        }
        if (serverSocket == null) {
            // When every port fails, the error from the last port tried (8797) is rethrown.
            throw last == null ? new IOException("Nenhuma porta disponível") : last;
        }
        // Set before the thread starts, so the loop's first check passes.
        running = true;
        serverThread = new Thread(this::acceptLoop, "tv-config-http");
        serverThread.start();
    }

    /**
     * Closing the socket makes a blocked accept throw. Because running is already false,
     * acceptLoop does not print that error and exits. Nulling the fields lets a later start bind
     * again; the thread is not joined, so a request already in handle runs to its end.
     */
    void stop() {
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
        serverSocket = null;
        serverThread = null;
    }

    String getSetupUrl() {
        String ip = findLocalIpv4();
        if (ip.isEmpty() || port == 0) return "";
        return String.format(Locale.US, "http://%s:%d/?token=%s", ip, port, sessionToken);
    }

    private void acceptLoop() {
        ServerSocket server;
        // One read of the field per round, so a stop in between cannot leave accept on null.
        while (running && (server = serverSocket) != null) {
            try {
                Socket socket = server.accept();
                // Each blocking read on a client waits at most five seconds, which limits how long
                // a silent client holds the loop.
                socket.setSoTimeout(5000);
                handle(socket);
            } catch (SocketTimeoutException ignored) {
            } catch (IOException error) {
                if (running) error.printStackTrace();
            }
        }
    }

    /**
     * Reads only the request line, the headers and a body sized by Content-Length.
     * try-with-resources closes the socket after one reply, which matches the Connection: close
     * header sent.
     */
    private void handle(Socket socket) {
        try (Socket client = socket;
             BufferedInputStream in = new BufferedInputStream(client.getInputStream());
             BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream())) {
            String line = readLine(in);
            // End of stream or an empty first line closes the connection without any reply.
            if (line == null || line.isEmpty()) return;
            // Example: "GET /?token=AB HTTP/1.1" splits into method GET and path "/?token=AB".
            String[] requestLine = line.split(" ");
            if (requestLine.length < 2) {
                send(out, 400, "text/plain; charset=utf-8", "Requisição inválida");
                return;
            }
            String method = requestLine[0].toUpperCase(Locale.ROOT);
            String path = requestLine[1];
            int contentLength = 0;
            // Headers are read until the blank line and only Content-Length is kept. The reset
            // before parsing means a later header with a non-numeric value leaves 0, and the body
            // is then skipped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && "content-length".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    contentLength = 0;
                    try { contentLength = Integer.parseInt(line.substring(colon + 1).trim()); }
                    catch (NumberFormatException ignored) {}
                }
            }
            String body = "";
            if (contentLength > 0) {
                // readBytes reads at most 64 KiB and may return fewer bytes if the stream ends
                // first.
                body = new String(readBytes(in, contentLength), StandardCharsets.UTF_8);
            }
            // Only the text after the first '?' is used. The path is otherwise ignored, so every
            // path serves the same responses.
            Map<String, String> query = parseForm(path.contains("?") ? path.substring(path.indexOf('?') + 1) : "");
            Map<String, String> form = parseForm(body);
            // A non-empty token in the body wins over the query. The form posts it from its hidden
            // field, while the first GET from the setup URL carries it in the query string.
            String suppliedToken = mapValue(form, "token", "").isEmpty() ? mapValue(query, "token", "") : mapValue(form, "token", "");
            // Checked before the method, so a wrong or missing token gets 403 whatever the method.
            if (!sessionToken.equals(suppliedToken)) {
                send(out, 403, "text/html; charset=utf-8", page("Acesso não autorizado", "Escaneie novamente o QR Code exibido na TV."));
                return;
            }
            if ("GET".equals(method)) {
                send(out, 200, "text/html; charset=utf-8", configurationPage());
                return;
            }
            if (!"POST".equals(method)) {
                send(out, 405, "text/plain; charset=utf-8", "Método não permitido");
                return;
            }
            // A missing field becomes an empty string, which is normalized and then fails
            // validation with 422.
            String code = ConfigStore.normalizePanelCode(mapValue(form, "panelCode", ""));
            if (!ConfigStore.isValidPanelCode(code)) {
                send(out, 422, "text/html; charset=utf-8", page("Código inválido", INVALID_CODE_MESSAGE));
                return;
            }
            // orientation is passed on as received and defaults to horizontal only when the field
            // is absent. autoStart is true only for "on", the value a browser sends for a checked
            // checkbox that has no value attribute. The delay falls back to the default when it is
            // absent or not an integer, and it is not clamped here.
            ConfigStore.AppConfig saved = new ConfigStore.AppConfig(
                    code,
                    mapValue(form, "orientation", ConfigStore.ORIENTATION_HORIZONTAL),
                    "on".equals(form.get("autoStart")),
                    parseInteger(mapValue(form, "startupDelaySeconds",
                            String.valueOf(ConfigStore.DEFAULT_STARTUP_DELAY_SECONDS)),
                            ConfigStore.DEFAULT_STARTUP_DELAY_SECONDS));
            // Flushed before the listener runs, so the browser gets its reply no matter how long
            // the listener's work takes.
            send(out, 200, "text/html; charset=utf-8", page("Configuração salva", "A TV já está abrindo o painel. Você pode fechar esta página."));
            listener.onConfigurationReceived(saved);
        } catch (IOException ignored) {
        }
    }

    private String configurationPage() {
        // If the stored orientation matches none of the three values, no radio is checked. A
        // submit without the field then falls back to horizontal on POST.
        boolean horizontal = ConfigStore.ORIENTATION_HORIZONTAL.equals(current.orientation);
        // Config strings go through escape, and the delay is an int. The inline script rebuilds
        // the preview address from the lowercased, trimmed code as the user types. The pattern and
        // length attributes only check input in the browser; the POST path validates again on the
        // server.
        return "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Configurar Painel TV</title><style>" + css() + "</style></head><body><main><span class=\"brand\">PAINEL TV YOUTUBE</span><h1>Configurar esta TV</h1>"
                + "<p class=\"intro\">Informe o código da pasta hospedada. Exemplo: <strong>painel001</strong>.</p>"
                + "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + escape(sessionToken) + "\">"
                + "<label>Código do painel<input id=\"panelCode\" name=\"panelCode\" type=\"text\" required minlength=\"3\" maxlength=\"64\" autocapitalize=\"none\" autocomplete=\"off\" spellcheck=\"false\" placeholder=\"painel001\" pattern=\"[A-Za-z0-9][A-Za-z0-9_-]{2,63}\" value=\"" + escape(current.panelCode) + "\"></label>"
                + "<p class=\"preview\">Endereço: <strong id=\"preview\">" + escape(current.url.isEmpty() ? ConfigStore.PANEL_BASE_URL + "painel001/" : current.url) + "</strong></p>"
                + "<fieldset><legend>Orientação</legend><div class=\"orientation-grid\">"
                + "<label class=\"choice\"><input type=\"radio\" name=\"orientation\" value=\"horizontal\"" + (horizontal ? " checked" : "") + "> Horizontal</label>"
                + "<label class=\"choice\"><input type=\"radio\" name=\"orientation\" value=\"vertical\"" + (ConfigStore.ORIENTATION_VERTICAL.equals(current.orientation) ? " checked" : "") + "> Vertical</label>"
                + "<label class=\"choice full\"><input type=\"radio\" name=\"orientation\" value=\"vertical_left\"" + (ConfigStore.ORIENTATION_VERTICAL_LEFT.equals(current.orientation) ? " checked" : "") + "> Vertical invertida</label>"
                + "</div></fieldset>"
                + "<fieldset><legend>Inicialização automática</legend>"
                + "<label class=\"check-line\"><input type=\"checkbox\" name=\"autoStart\"" + (current.autoStart ? " checked" : "") + "> Iniciar o app quando a TV ligar</label>"
                + "<label class=\"delay\">Aguardar segundos antes de iniciar<input name=\"startupDelaySeconds\" type=\"number\" min=\"0\" max=\"" + ConfigStore.MAX_STARTUP_DELAY_SECONDS + "\" inputmode=\"numeric\" value=\"" + current.startupDelaySeconds + "\"></label>"
                + "<p class=\"hint\">Use alguns segundos de espera para a TV terminar de conectar na rede.</p></fieldset>"
                + "<button type=\"submit\">Salvar no app da TV</button></form>"
                + "<p class=\"security\">Este acesso é temporário e deixa de funcionar ao sair da configuração na TV.</p></main>"
                + "<script>const input=document.getElementById('panelCode'),preview=document.getElementById('preview');input.addEventListener('input',()=>{const code=input.value.trim().toLowerCase();preview.textContent='" + ConfigStore.PANEL_BASE_URL + "'+(code||'painel001')+'/';});</script></body></html>";
    }

    /**
     * Both title and message are escaped, so callers may pass any text.
     */
    private static String page(String title, String message) {
        return "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + escape(title) + "</title><style>" + css() + "</style></head><body><main><span class=\"brand\">PAINEL TV YOUTUBE</span><h1>" + escape(title) + "</h1><p class=\"intro\">" + escape(message) + "</p></main></body></html>";
    }

    private static String css() {
        // Inlined in every page, because the server answers every path with the same handler and
        // serves no separate stylesheet.
        return "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:grid;place-items:center;background:#f1f5f9;color:#111827;font-family:system-ui,-apple-system,sans-serif;padding:20px}main{width:min(100%,560px);background:#fff;border:1px solid #e2e8f0;border-radius:20px;padding:26px;box-shadow:0 18px 55px #0f172a20}.brand{font-size:12px;letter-spacing:.2em;color:#177ddc;font-weight:800}h1{font-size:30px;margin:10px 0 8px}.intro{color:#4b5563;line-height:1.5;margin:0 0 22px}label,legend{font-weight:750;font-size:14px}input[type=text],input[type=number]{width:100%;margin-top:8px;padding:14px;border:1px solid #cbd5e1;border-radius:11px;background:#fff;color:#111827;font-size:16px;outline:none}.preview{margin:9px 0 0;color:#475569;font-size:13px;overflow-wrap:anywhere}input:focus{border-color:#2087df;box-shadow:0 0 0 3px #2087df22}fieldset{border:0;padding:0;margin:22px 0 14px}.orientation-grid{display:grid;grid-template-columns:1fr 1fr;gap:10px;margin-top:9px}.choice{display:flex;align-items:center;gap:9px;border:1px solid #d8dee8;padding:13px;border-radius:11px;font-weight:700}.choice.full{grid-column:1/-1}.choice input,.check-line input{accent-color:#2087df;width:20px;height:20px}.check-line{display:flex;align-items:center;gap:9px;margin:12px 0 17px}.delay{display:block}.delay input{max-width:180px}.hint{font-size:13px;color:#667085;line-height:1.45;margin:10px 0 0}button{width:100%;border:0;border-radius:11px;padding:15px;background:#2087df;color:#fff;font-size:16px;font-weight:900;cursor:pointer}.security{font-size:12px;color:#7c8798;text-align:center;margin:18px 0 0;line-height:1.5}";
    }

    /**
     * Catching RuntimeException covers both a null value (trim throws) and non-numeric text.
     * Example: " 15 " gives 15, and "abc" gives the fallback.
     */
    static int parseInteger(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); } catch (RuntimeException ignored) { return fallback; }
    }

    private static String createToken() {
        SecureRandom random = new SecureRandom();
        // 32 symbols without I, O, 0 or 1. Ten draws give 32^10 possible tokens, roughly 1.1 ×
        // 10^15.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 10; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    /**
     * Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) on an interface
     * that is up and not loopback. Which one is returned, when several match, depends on the
     * enumeration order. Any exception yields an empty string.
     */
    private static String findLocalIpv4() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return "";
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Only CRLF ends a line. A lone CR followed by another byte is kept, and a bare LF stays
     * inside the line. Example: "A\rB\r\n" gives "A\rB". A CR at end of stream is dropped. null
     * means end of stream with no bytes read.
     */
    private static String readLine(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        int previous = -1;
        while ((value = in.read()) != -1) {
            if (previous == '\r' && value == '\n') break;
            if (previous == '\r') { out.write('\r'); previous = -1; }
            if (value == '\r') { previous = value; } else { out.write(value); }
            // Going past 16 KiB ends the request silently, because handle swallows IOException.
            if (out.size() > 16 * 1024) throw new IOException("Cabeçalho muito grande");
        }
        if (value == -1 && out.size() == 0) return null;
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Loops because read may return fewer bytes than asked. Example: Content-Length 100 with only
     * 60 bytes before the stream closes yields a 60-byte array. A read timeout throws and ends the
     * request.
     */
    private static byte[] readBytes(BufferedInputStream in, int length) throws IOException {
        byte[] data = new byte[Math.max(0, Math.min(length, 64 * 1024))];
        int offset = 0;
        while (offset < data.length) {
            int read = in.read(data, offset, data.length - offset);
            if (read < 0) break;
            offset += read;
        }
        if (offset == data.length) return data;
        byte[] exact = new byte[offset];
        System.arraycopy(data, 0, exact, 0, offset);
        return exact;
    }

    /**
     * Parses form-encoded text, so "+" decodes to a space. A pair without "=" maps to an empty
     * string, and for a repeated key the last value wins. A pair with a bad escape such as "%zz"
     * makes decode throw and is skipped.
     */
    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                String key = URLDecoder.decode(parts[0], "UTF-8");
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                params.put(key, value);
            } catch (Exception ignored) {}
        }
        return params;
    }

    private static String mapValue(Map<String, String> map, String key, String fallback) {
        String value = map.get(key);
        // The fallback applies only when the key is absent; a present empty value comes back as an
        // empty string.
        return value == null ? fallback : value;
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters. Example: "Método não permitido" is 20
     * characters but 22 bytes. Codes not listed in the phrase chain get "Bad Request", which is
     * the 400 used above.
     */
    private static void send(BufferedOutputStream out, int code, String contentType, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String phrase = code == 200 ? "OK" : code == 403 ? "Forbidden" : code == 405 ? "Method Not Allowed" : code == 422 ? "Unprocessable Entity" : "Bad Request";
        String header = "HTTP/1.1 " + code + " " + phrase + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + data.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    private static String escape(String value) {
        if (value == null) return "";
        // "&" is replaced first so the entities added by later replacements are not escaped again.
        // Quotes are escaped because values are placed inside attribute values.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
