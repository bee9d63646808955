/*
 * Stand-in for the company web service and the attendance cloud: a stub for local runs and
 * tests, not the real server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;

import stubs.StubData.Refusal;

/**
 * HTTP side of the stand-in, on 127.0.0.1:
 * <ul>
 * <li>{@code /ws/<Call>}: the company JSON service. Every answer is HTTP 200 with
 *     {@code "Result": {"ResultCode": 1|0, "ResultMessage": "..."}} (0 = refused), plus the
 *     call's list; the token travels raw in the {@code Authorization} header.</li>
 * <li>{@code /api/ak/<MD5>|~CMD|...}: the attendance cloud (SCB, PRM, PLG), plain text
 *     {@code CMD|OK|...} or {@code CMD|KO|message}.</li>
 * <li>{@code /docs/<name>.pdf}: signed documents uploaded with UploadDocumentoFirmato.</li>
 * <li>{@code /echo/}: answers with the request body as sent, for tests of the request forms.</li>
 * </ul>
 * State for tests (all copies): {@link #punches()} company punches in the GetStoricoAttivita
 * row form (Timbrata_Badge, Flag_TimbrataInizio 1 = open / 0 = closed, UnitaLavorativa,
 * TipoAttivita, Descrizione = note, DataInizio, DataFine); {@link #cloudPunches()} cloud
 * punches (CodiceAzienda, Username, CodicePersonale, Verso "0" in / "1" out, DataOra);
 * {@link #reports()} stored reports in the parseRapportino form; {@link #documents()} uploaded
 * PDFs by file name.
 */
public final class StubServer {
    private static final Set<String> POST_CALLS = Set.of("Login", "Logout", "RegistraTimbrata", "SaveRapportino", "UploadDocumentoFirmato");
    private static final Set<String> GET_CALLS = Set.of("AttivaGestioneTimbrate", "GetUnitaLavorative", "GetTipiAttivita",
            "GetStoricoAttivita", "GetRapportiniDaEvadere", "GetClienti", "GetArticoli", "GetDocumentiPdf");

    private final StubData data;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final RawPathRelay relay;

    private StubServer(int port, File seedJson) throws IOException, JSONException {
        data = new StubData(seedJson);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/ws/", this::company);
        http.createContext("/api/ak/", this::cloud);
        http.createContext("/docs/", this::document);
        http.createContext("/echo/", ex -> send(ex, 200, "text/plain; charset=utf-8", ex.getRequestBody().readAllBytes()));
        http.setExecutor(pool);
        http.start();
        relay = new RawPathRelay(port, http.getAddress().getPort(), pool);
    }

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
    public static StubServer start(int port, File seedJson) {
        try {
            return new StubServer(port, seedJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String companyUrl() { return baseUrl() + "/ws"; }

    public String cloudUrl() { return baseUrl() + "/api/ak/"; }

    public String echoUrl() { return baseUrl() + "/echo/"; }

    private String baseUrl() { return "http://127.0.0.1:" + relay.port(); }

    public void stop() {
        try {
            relay.close();
        } catch (IOException ignored) {
            // already closed
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public JSONArray punches() throws JSONException { return data.punches(); }

    public JSONArray cloudPunches() throws JSONException { return data.cloudPunches(); }

    public JSONArray reports() throws JSONException { return data.reports(); }

    public Map<String, byte[]> documents() { return data.documents(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/seed.json"));
        System.out.println("Company web service: " + server.companyUrl());
        System.out.println("Attendance cloud:    " + server.cloudUrl());
    }

    // ---------------------------------------------------------------- company JSON service

    private void company(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring("/ws/".length()).replaceFirst("^/+", "");
        boolean post = ex.getRequestMethod().equals("POST");
        JSONObject reply;
        int status = 200;
        if (!POST_CALLS.contains(call) && !GET_CALLS.contains(call)) {
            status = 404;
            reply = result(0, "Servizio sconosciuto: " + call);
        } else if (post != POST_CALLS.contains(call)) {
            status = 405;
            reply = result(0, "Metodo " + ex.getRequestMethod() + " non ammesso per " + call);
        } else {
            try {
                reply = companyCall(call, ex);
            } catch (Refusal r) {
                reply = result(0, r.getMessage());
            } catch (RuntimeException | JSONException e) {
                status = 500;
                reply = result(0, "Errore interno: " + e);
            }
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject companyCall(String call, HttpExchange ex) throws IOException, JSONException {
        if (call.equals("Login")) {
            JSONObject body = body(ex);
            return ok(data.login(StubData.str(body, "IDUtente"), StubData.str(body, "Password")));
        }
        String token = header(ex, "Authorization");
        JSONObject user = data.user(token);
        String badge = StubData.or(header(ex, "CodiceBadge"), user.optString("CodiceBadge", null));

        switch (call) {
            case "Logout":
                data.logout(token);
                return ok(new JSONObject());
            case "AttivaGestioneTimbrate":
                return ok(new JSONObject().put("PresenzeRighe", badge == null ? new JSONArray() : data.openPunch(badge)));
            case "RegistraTimbrata":
                return result(1, data.registerPunch(user, body(ex)));
            case "GetStoricoAttivita": {
                if (badge == null)
                    throw new Refusal("Badge mancante");
                return ok(new JSONObject().put("PresenzeRighe", data.history(badge, StubData.day(header(ex, "DaData"), "DaData"))));
            }
            case "GetUnitaLavorative":
                return ok(new JSONObject().put("UnitaLavorative", data.unitaLavorative()));
            case "GetTipiAttivita":
                return ok(new JSONObject().put("Attivita", data.tipiAttivita()));
            case "SaveRapportino":
                return ok(new JSONObject().put("Rapportini", new JSONArray().put(data.saveReport(user, body(ex)))));
            case "GetRapportiniDaEvadere": {
                String tecnico = StubData.or(header(ex, "Tecnico"), user.getString("Codice"));
                return ok(new JSONObject().put("Rapportini", data.reportsOf(tecnico, StubData.day(header(ex, "DaData"), "DaData"))));
            }
            case "GetClienti":
                return ok(new JSONObject().put("Clienti", data.clienti(header(ex, "Tags"))));
            case "GetArticoli":
                return ok(new JSONObject().put("Articoli", data.articoli(header(ex, "Codice"), header(ex, "Barcode"), header(ex, "Tags"))));
            case "GetDocumentiPdf":
                return ok(new JSONObject().put("DocumentiPdf", new JSONArray().put(documentoPdf(ex))));
            default: // UploadDocumentoFirmato
                return ok(new JSONObject().put("DocumentiPdf", new JSONArray().put(upload(body(ex)))));
        }
    }

    /** The report's PDF: the signed upload if there is one (with its URL), else a fresh one. */
    private JSONObject documentoPdf(HttpExchange ex) throws IOException, JSONException {
        int tipo = (int) StubData.number(header(ex, "TipoDocumento"), "TipoDocumento", -1);
        long num = (long) StubData.number(header(ex, "NumeroDocumento"), "NumeroDocumento", -1);
        String parte = header(ex, "Parte");
        JSONObject report = data.findReport(tipo, num, parte);
        if (report == null)
            throw new Refusal("Documento inesistente: " + tipo + " " + num + parte);
        long cliente = (long) StubData.number(header(ex, "CodiceCliente"), "CodiceCliente", report.getLong("CodiceCliente"));
        if (cliente != report.getLong("CodiceCliente"))
            throw new Refusal("Il documento non appartiene al cliente " + cliente);

        String name = StubData.documentName(tipo, num, parte);
        byte[] signed = data.document(name);
        return new JSONObject().put("TipoDocumento", tipo).put("NumDocumento", num).put("Parte", parte)
                .put("PDFBase64", Base64.getEncoder().encodeToString(signed != null ? signed : StubPdf.render(report)))
                .put("PDFUrl", signed != null ? baseUrl() + "/docs/" + name : "");
    }

    /** Body {TipoDocumento, NumDocumento, Parte, PDFBase64 (with line breaks)}; stores the PDF. */
    private JSONObject upload(JSONObject body) throws JSONException {
        int tipo = (int) StubData.num(body, "TipoDocumento", -1);
        long num = (long) StubData.num(body, "NumDocumento", -1);
        String parte = StubData.str(body, "Parte");
        if (data.findReport(tipo, num, parte) == null)
            throw new Refusal("Documento inesistente: " + tipo + " " + num + parte);
        byte[] pdf;
        try {
            pdf = Base64.getMimeDecoder().decode(String.valueOf(StubData.str(body, "PDFBase64")));
        } catch (IllegalArgumentException e) {
            throw new Refusal("PDFBase64 non valido");
        }
        if (pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"))
            throw new Refusal("Il documento caricato non e' un PDF");
        String name = StubData.documentName(tipo, num, parte);
        data.storeDocument(name, pdf);
        return new JSONObject().put("TipoDocumento", tipo).put("NumDocumento", num).put("Parte", parte)
                .put("PDFBase64", "").put("PDFUrl", baseUrl() + "/docs/" + name);
    }

    private static JSONObject result(int code, String message) {
        try {
            return new JSONObject().put("Result", new JSONObject().put("ResultCode", code).put("ResultMessage", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject payload) throws JSONException {
        return payload.put("Result", new JSONObject().put("ResultCode", 1).put("ResultMessage", ""));
    }

    /** The JSON body, or null when empty (the app sends an empty POST if building it failed). */
    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty())
            return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Refusal("JSON non valido: " + e.getMessage());
        }
    }

    /**
     * A header value, trimmed; absent, empty or the text "null" give null. The HTTP server reads
     * header bytes as Latin-1, while the app writes UTF-8: decode again, keeping Latin-1 if the
     * bytes are not UTF-8.
     */
    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        if (v == null)
            return null;
        try {
            v = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(v.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException notUtf8) {
            // keep the Latin-1 reading
        }
        v = v.trim();
        return v.isEmpty() || v.equals("null") ? null : v;
    }

    // ---------------------------------------------------------------- attendance cloud

    /** GET /api/ak/<MD5 upper hex of payload>|<payload>, payload = "~CMD|f1|f2|...". */
    private void cloud(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String rest = uri.getPath().substring("/api/ak/".length()) + (uri.getRawQuery() == null ? "" : "?" + uri.getQuery());
        String command = "ERR";
        String reply;
        try {
            if (rest.length() < 34 || rest.charAt(32) != '|' || rest.charAt(33) != '~')
                throw new Refusal("Richiesta non valida");
            String payload = rest.substring(33);
            String[] fields = payload.substring(1).split("\\|", -1);
            command = fields[0];
            if (!md5(payload).equalsIgnoreCase(rest.substring(0, 32)))
                throw new Refusal("Firma MD5 non valida");
            reply = data.cloud(fields);
        } catch (Refusal r) {
            reply = command + "|KO|" + r.getMessage();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Upper-case hex MD5 of the UTF-8 bytes, as the app computes it (its md5 then toUpperCase). */
    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- documents

    /** GET /docs/<name>: the name as stored, case-sensitive. */
    private void document(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/docs/".length());
        byte[] pdf = ex.getRequestMethod().equals("GET") ? data.document(name) : null;
        if (pdf == null)
            send(ex, 404, "text/plain; charset=utf-8", ("Documento non trovato: " + name).getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, "application/pdf", pdf);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
