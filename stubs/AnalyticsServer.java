/*
 * Stand-in for the analytics server, which cannot be had here: a small HTTP server on 127.0.0.1.
 * It takes the JSON bodies POSTed to any path (400 for a body that is not JSON), keeps them, and
 * answers a GET of the same path with a JSON array of what arrived there.
 * Run: java stubs/AnalyticsServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsServer {
    private static final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AnalyticsServer::handle);
        server.start();
        System.out.println("Analytics stub server on http://127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> bodies = received.computeIfAbsent(path, p -> new ArrayList<>());
        int status = 200;
        String answer;
        synchronized (bodies) {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (new JsonChecker(body).isJson()) {
                    bodies.add(body);
                    answer = "{}";
                } else {
                    status = 400;
                    answer = "{\"error\":\"body is not JSON\"}";
                }
            } else {
                answer = "[" + String.join(",", bodies) + "]";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Tells whether a text is one JSON value (RFC 8259), by recursive descent. */
    private static class JsonChecker {
        private final String text;
        private int at;

        JsonChecker(String text) {
            this.text = text;
        }

        boolean isJson() {
            try {
                value();
                space();
                return at == text.length();
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                return false;
            }
        }

        private void value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                members('}', true);
            } else if (c == '[') {
                members(']', false);
            } else if (c == '"') {
                string();
            } else if (!literal("true") && !literal("false") && !literal("null")) {
                number();
            }
        }

        private void members(char close, boolean named) {
            at++;
            space();
            if (text.charAt(at) == close) {
                at++;
                return;
            }
            while (true) {
                if (named) {
                    space();
                    string();
                    space();
                    expect(':');
                }
                value();
                space();
                if (text.charAt(at) == close) {
                    at++;
                    return;
                }
                expect(',');
            }
        }

        private void string() {
            expect('"');
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c < 0x20) throw new IllegalArgumentException();
                if (c == '\\') {
                    char e = text.charAt(at++);
                    if (e == 'u') {
                        Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw new IllegalArgumentException();
                    }
                }
            }
        }

        private void number() {
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            if (!text.substring(start, at).matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw new IllegalArgumentException();
            }
        }

        private boolean literal(String word) {
            if (!text.startsWith(word, at)) return false;
            at += word.length();
            return true;
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException();
        }

        private void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }
    }
}
