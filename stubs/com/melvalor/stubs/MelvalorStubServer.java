/*
 * Stand-in for the Melvalor server, which can't be had here (see README). It listens on 127.0.0.1
 * and does the work the SDK needs from the real one:
 * - GET .../api/dataset/<dataset>/appConfig/...: the dataset's config from <data>/<dataset>.config.json,
 *   404 for a dataset without that file, Last-Modified from the file, 304 when If-Modified-Since is
 *   not older;
 * - POST .../mr/dataset/<dataset>: a gzipped JSON array of events, each kept in {@link #events} and
 *   printed, answered by one object per event whose campaignResponses are the campaigns that
 *   <data>/<dataset>.rules.json lists for the event's action, with routingId set to its .ri.
 * Run alone: main(port or 0, data folder).
 */
package com.melvalor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class MelvalorStubServer {
    private static final Pattern CONFIG_PATH = Pattern.compile(".*/api/dataset/([^/]+)/appConfig/.*");
    private static final Pattern EVENTS_PATH = Pattern.compile(".*/mr/dataset/([^/]+)");

    /** Every event received, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Every config request: its path and query, then its If-Modified-Since header if it had one. */
    public final List<String> configRequests = new CopyOnWriteArrayList<>();

    private final File data;
    private final ServerSocket socket;

    public MelvalorStubServer(File data, int port) throws IOException {
        this.data = data;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        MelvalorStubServer stub = new MelvalorStubServer(new File(args.length > 1 ? args[1] : "stubs/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        System.out.println("Melvalor stand-in server at " + stub.url());
    }

    public void start() {
        new Thread(this::serve, "stub server").start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                handle(connection);
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One HTTP/1.1 request a connection, answered with Connection: close. */
    private void handle(Socket connection) throws Exception {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String path = request[1].split("\\?")[0];
        Matcher config = CONFIG_PATH.matcher(path);
        Matcher events = EVENTS_PATH.matcher(path);
        StringBuilder reply = new StringBuilder();
        String answer = null;
        int status = 404;
        if ("GET".equals(request[0]) && config.matches()) {
            String since = headers.get("if-modified-since");
            configRequests.add(request[1] + (since == null ? "" : " If-Modified-Since: " + since));
            File file = new File(data, config.group(1) + ".config.json");
            long modified = file.lastModified() / 1000;
            if (since != null && file.isFile() && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toEpochSecond() >= modified) {
                status = 304;
            } else if (file.isFile()) {
                status = 200;
                answer = Files.readString(file.toPath());
                reply.append("Last-Modified: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified), ZoneOffset.UTC))).append("\r\n");
            }
        } else if ("POST".equals(request[0]) && events.matches()) {
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                body = new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            }
            status = 200;
            answer = answerEvents(new JSONArray(new String(body, StandardCharsets.UTF_8)), events.group(1)).toString();
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = connection.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 304 ? " Not Modified" : " Not Found")
                + "\r\nContent-Type: application/json\r\n" + reply + "Content-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private JSONArray answerEvents(JSONArray received, String dataset) throws Exception {
        File rulesFile = new File(data, dataset + ".rules.json");
        JSONObject rules = rulesFile.isFile() ? new JSONObject(Files.readString(rulesFile.toPath())) : new JSONObject();
        JSONArray answers = new JSONArray();
        for (int i = 0; i < received.length(); i++) {
            JSONObject event = received.getJSONObject(i);
            events.add(event);
            System.out.println("[stub server] received " + event);
            JSONArray campaigns = new JSONArray();
            JSONArray matching = rules.optJSONArray(event.optString("action"));
            for (int j = 0; matching != null && j < matching.length(); j++) {
                JSONObject campaign = new JSONObject(matching.getJSONObject(j).toString());
                campaign.put("routingId", event.optString(".ri"));
                campaigns.put(campaign);
            }
            answers.put(new JSONObject().put("campaignResponses", campaigns));
        }
        return answers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }
}
