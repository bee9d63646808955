/*
 * Stand-in for the company web service and the attendance cloud: a stub for local runs and
 * tests, not the real server.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

/**
 * State of the stand-in: the data seeded from seed.json (users, work sites, activity types,
 * customers, articles, reports, punches, cloud companies) and everything the calls store.
 * Every method that touches state is synchronized. A refused request throws {@link Refusal}
 * carrying the message for the reply.
 */
final class StubData {
    static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    /** Technicians listed in AuxData.Tecnici get this instead of a live token. */
    private static final String NO_TOKEN = "00000000-0000-0000-0000-000000000000";

    /** A request the stand-in refuses; the message goes back as ResultMessage or after KO. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message); }
    }

    private final JSONObject seed;
    private final JSONArray users, unita, attivita, clienti, articoli, cloud;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final List<JSONObject> punches = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> cloudPunches = new ArrayList<>();
    private final Map<String, byte[]> documents = new LinkedHashMap<>();
    private long lastPunchId;

    StubData(File seedFile) throws IOException, JSONException {
        seed = new JSONObject(Files.readString(seedFile.toPath(), StandardCharsets.UTF_8));
        users = seed.getJSONArray("Utenti");
        unita = seed.getJSONArray("UnitaLavorative");
        attivita = seed.getJSONArray("TipiAttivita");
        clienti = seed.getJSONArray("Clienti");
        articoli = seed.getJSONArray("Articoli");
        cloud = seed.getJSONArray("Cloud");
        for (Object p : each(seed.optJSONArray("Timbrature"))) {
            punches.add((JSONObject) p);
            lastPunchId = Math.max(lastPunchId, ((JSONObject) p).getLong("ID"));
        }
        for (Object r : each(seed.optJSONArray("Rapportini"))) {
            JSONObject report = (JSONObject) r;
            reports.add(buildReport(report, report.getLong("NumDocumento"), report.getString("Tecnico")));
        }
    }

    // ---------------------------------------------------------------- helpers on JSON values

    /** A request value as text: numbers become text, and absent, empty or "null" give null. */
    /** The elements of a JSON array (none for null), for for-each loops. */
    static java.util.List<Object> each(JSONArray array) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.opt(i));
        return list;
    }

    static String str(JSONObject o, String key) throws JSONException {
        if (o == null || !o.has(key) || o.isNull(key))
            return null;
        String v = o.get(key).toString().trim();
        return v.isEmpty() || v.equals("null") ? null : v;
    }

    /** A request value as a number (it may arrive as a string), or the fallback. */
    static double num(JSONObject o, String key, double fallback) throws JSONException {
        return number(str(o, key), key, fallback);
    }

    /** Text as a number; null gives the fallback. */
    static double number(String v, String what, double fallback) {
        try {
            return v == null ? fallback : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Refusal("Valore numerico non valido per " + what + ": " + v);
        }
    }

    static LocalDate day(String ddMMyyyy, String what) {
        try {
            return LocalDate.parse(ddMMyyyy, DAY);
        } catch (NullPointerException | DateTimeParseException e) {
            throw new Refusal(what + " mancante o non valida (gg/mm/aaaa): " + ddMMyyyy);
        }
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (Object o : each(list))
            if (value != null && value.equalsIgnoreCase(((JSONObject) o).optString(key)))
                return (JSONObject) o;
        return null;
    }

    static String or(String value, String fallback) { return value != null ? value : fallback; }

    private static JSONObject copy(JSONObject o) throws JSONException { return new JSONObject(o.toString()); }

    private static JSONArray copyAll(Collection<?> list) throws JSONException { return new JSONArray(new JSONArray(list).toString()); }

    /** True when every word of the search text occurs in one of the fields. */
    private static boolean matchesWords(String text, String... fields) {
        if (text == null)
            return true;
        String hay = String.join(" ", fields).toLowerCase(Locale.ROOT);
        for (String word : text.toLowerCase(Locale.ROOT).split("\\s+"))
            if (!hay.contains(word))
                return false;
        return true;
    }

    // ---------------------------------------------------------------- login and tokens

    synchronized JSONObject login(String idUtente, String password) throws JSONException {
        JSONObject user = find(users, "IDUtente", idUtente);
        if (user == null || password == null || !password.equals(user.getString("Password")))
            throw new Refusal("Utente o password non validi");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);

        JSONArray tecnici = new JSONArray();
        for (Object u : each(users))
            tecnici.put(withToken((JSONObject) u, NO_TOKEN));
        JSONObject aux = copy(seed.getJSONObject("AuxData")).put("Tecnici", tecnici);
        return new JSONObject()
                .put("Dipendenti", new JSONArray().put(withToken(user, token)))
                .put("AuxData", aux);
    }

    private static JSONObject withToken(JSONObject user, String token) throws JSONException {
        JSONObject u = copy(user);
        u.remove("Password");
        return u.put("Token", token);
    }

    synchronized JSONObject user(String token) throws JSONException {
        JSONObject user = token == null ? null : tokens.get(token);
        if (user == null)
            throw new Refusal("Token mancante, scaduto o non valido");
        return user;
    }

    synchronized void logout(String token) { tokens.remove(token); }

    // ---------------------------------------------------------------- company punches

    private JSONObject openPunchOf(String badge) throws JSONException {
        for (JSONObject p : punches)
            if (badge.equals(p.optString("Timbrata_Badge")) && p.getInt("Flag_TimbrataInizio") > 0)
                return p;
        return null;
    }

    /** The open punch of the badge as a one-element list, or an empty list. */
    synchronized JSONArray openPunch(String badge) throws JSONException {
        JSONObject open = openPunchOf(badge);
        return open == null ? new JSONArray() : new JSONArray().put(copy(open));
    }

    /**
     * Flag_TimbrataInizio is the state of the row the app holds: "false" (no punch open) means
     * a start punch, "true" means the end of the open one. A repeated start or end (the app
     * cancels and resends) is accepted without changing anything. Returns the ResultMessage.
     */
    synchronized String registerPunch(JSONObject user, JSONObject body) throws JSONException {
        if (body == null)
            throw new Refusal("Timbratura mancante");
        String badge = or(str(body, "Timbrata_Badge"), user.optString("CodiceBadge", null));
        if (badge == null)
            throw new Refusal("Badge mancante");
        String flag = str(body, "Flag_TimbrataInizio");
        boolean closing = "true".equalsIgnoreCase(flag) || "1".equals(flag);
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        JSONObject open = openPunchOf(badge);

        if (!closing) {
            if (open != null)
                return "Timbratura gia' aperta (n. " + open.get("ID") + ")";
            String unitCode = str(body, "UnitaLavorativa");
            JSONObject unit = find(unita, "Codice", unitCode);
            if (unitCode != null && unit == null)
                throw new Refusal("Unita' lavorativa sconosciuta: " + unitCode);
            // DataFine = DataInizio while open: the history list formats both without a null check
            punches.add(new JSONObject().put("ID", ++lastPunchId)
                    .put("Codice", or(str(body, "Tecnico"), user.getString("Codice"))).put("Timbrata_Badge", badge)
                    .put("DataInizio", now.format(SERVER_DATE)).put("DataFine", now.format(SERVER_DATE))
                    .put("UnitaLavorativa", unitCode)
                    .put("DescrizioneUnitaLavorativa", unit == null ? "" : unit.getString("Descrizione"))
                    .put("Flag_TimbrataInizio", 1).put("Timbrata_Tipo", 0).put("Timbrata_TempoTotale", 0)
                    .put("Timbrata_Origine", (int) num(body, "Timbrata_Origine", 0))
                    .put("Timbrata_Latitudine_In", num(body, "Timbrata_Latitudine_In", 0))
                    .put("Timbrata_Longitudine_In", num(body, "Timbrata_Longitudine_In", 0))
                    .put("Timbrata_Latitudine_Out", 0).put("Timbrata_Longitudine_Out", 0));
            return "";
        }

        long id = (long) num(body, "ID", 0);
        for (JSONObject p : punches)
            if (p.getLong("ID") == id && badge.equals(p.optString("Timbrata_Badge")) && p.getInt("Flag_TimbrataInizio") == 0)
                return "Timbratura gia' chiusa (n. " + id + ")";
        if (open == null)
            throw new Refusal("Nessuna timbratura aperta per il badge " + badge);
        String typeCode = str(body, "TipoAttivita");
        JSONObject type = find(attivita, "Codice", typeCode);
        if (typeCode != null && type == null)
            throw new Refusal("Tipo attivita' sconosciuto: " + typeCode);
        long minutes = Duration.between(LocalDateTime.parse(open.getString("DataInizio"), SERVER_DATE), now).toMinutes();
        open.put("DataFine", now.format(SERVER_DATE)).put("Flag_TimbrataInizio", 0).put("Timbrata_Tipo", 1)
                .put("TipoAttivita", typeCode).put("Descrizione", or(str(body, "Descrizione"), ""))
                .put("DescrizioneAttivita", type == null ? "" : type.getString("Descrizione"))
                .put("Timbrata_TempoTotale", Math.round(minutes / 60.0 * 100) / 100.0)
                .put("Timbrata_Latitudine_Out", num(body, "Timbrata_Latitudine_Out", 0))
                .put("Timbrata_Longitudine_Out", num(body, "Timbrata_Longitudine_Out", 0));
        return "";
    }

    /** Punches of the badge that started on the given day or later, oldest first. */
    synchronized JSONArray history(String badge, LocalDate from) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : punches)
            if (badge.equals(p.optString("Timbrata_Badge"))
                    && !LocalDateTime.parse(p.getString("DataInizio"), SERVER_DATE).toLocalDate().isBefore(from))
                out.add(p);
        return copyAll(out);
    }

    JSONArray unitaLavorative() throws JSONException { return new JSONArray(unita.toString()); }

    JSONArray tipiAttivita() throws JSONException { return new JSONArray(attivita.toString()); }

    // ---------------------------------------------------------------- customers and articles

    JSONArray clienti(String tags) throws JSONException {
        JSONArray out = new JSONArray();
        for (Object o : each(clienti)) {
            JSONObject c = (JSONObject) o;
            if (matchesWords(tags, c.optString("RagSoc"), c.optString("Indirizzo"), c.optString("Paese"),
                    c.optString("Provincia1"), c.optString("Cap"), c.optString("PIVA"), c.optString("CFISC"),
                    String.valueOf(c.get("CodiceCliente"))))
                out.put(copy(c));
        }
        return out;
    }

    /** Filters are combined; a null filter is not applied. A barcode also matches a variant's. */
    JSONArray articoli(String codice, String barcode, String tags) throws JSONException {
        JSONArray out = new JSONArray();
        for (Object o : each(articoli)) {
            JSONObject a = (JSONObject) o;
            StringBuilder variants = new StringBuilder();
            boolean barcodeFound = barcode == null || barcode.equals(a.optString("Barcode"));
            for (Object v : each(a.getJSONArray("VariantiArticolo"))) {
                variants.append(' ').append(((JSONObject) v).optString("Descrizione"));
                barcodeFound |= barcode != null && barcode.equals(((JSONObject) v).optString("Barcode"));
            }
            if ((codice == null || codice.equalsIgnoreCase(a.getString("Codice"))) && barcodeFound
                    && matchesWords(tags, a.getString("Codice"), a.getString("Descrizione"), a.optString("Tags"),
                    a.optString("Famiglia"), variants.toString()))
                out.put(copy(a));
        }
        return out;
    }

    // ---------------------------------------------------------------- reports

    /** NumDocumento 0 or missing gives a new report, numbered per TipoDocumento and Parte. */
    synchronized JSONObject saveReport(JSONObject user, JSONObject body) throws JSONException {
        if (body == null)
            throw new Refusal("Rapportino mancante");
        int tipo = (int) num(body, "TipoDocumento", -1);
        String parte = str(body, "Parte");
        if (tipo < 0 || parte == null)
            throw new Refusal("TipoDocumento e Parte sono obbligatori");
        long num = (long) num(body, "NumDocumento", 0);
        JSONObject old = null;
        if (num > 0) {
            old = findReport(tipo, num, parte);
            if (old == null)
                throw new Refusal("Rapportino " + num + parte + " inesistente");
        } else {
            for (JSONObject r : reports)
                if (r.getInt("TipoDocumento") == tipo && r.getString("Parte").equals(parte))
                    num = Math.max(num, r.getLong("NumDocumento"));
            num++;
        }
        JSONObject report = buildReport(body, num, user.getString("Codice"));
        if (old != null)
            reports.set(reports.indexOf(old), report);
        else
            reports.add(report);
        return copy(report);
    }

    /** The stored form of a report: the keys parseRapportino reads, customer data filled in. */
    private JSONObject buildReport(JSONObject in, long num, String defaultTecnico) throws JSONException {
        int tipo = (int) num(in, "TipoDocumento", -1);
        String parte = str(in, "Parte");
        long codiceCliente = (long) num(in, "CodiceCliente", -1);
        JSONObject cliente = find(clienti, "CodiceCliente", String.valueOf(codiceCliente));
        if (cliente == null)
            throw new Refusal("Cliente sconosciuto: " + str(in, "CodiceCliente"));
        String data = str(in, "DataDocumento");
        try {
            LocalDateTime.parse(data, SERVER_DATE);
        } catch (NullPointerException | DateTimeParseException e) {
            throw new Refusal("DataDocumento mancante o non valida: " + data);
        }
        String tecnico = or(str(in, "Tecnico"), defaultTecnico);

        JSONObject r = new JSONObject()
                .put("TipoDocumento", tipo).put("NumDocumento", num).put("Parte", parte)
                .put("DataDocumento", data).put("CodiceCliente", codiceCliente)
                .put("TipoCF", (int) num(in, "TipoCF", 1)).put("CodiceIndirizzo", (int) num(in, "CodiceIndirizzo", 0))
                .put("RagSoc1", cliente.optString("RagSoc")).put("Indirizzo1", cliente.optString("Indirizzo"))
                .put("CAP", cliente.optString("Cap")).put("Paese1", cliente.optString("Paese"))
                .put("Provincia1", cliente.optString("Provincia1")).put("Nazione", cliente.optString("Nazione"))
                .put("PIVA", cliente.optString("PIVA")).put("CFISC", cliente.optString("CFISC"))
                .put("Tecnico", tecnico).put("Contatto", cliente.optJSONObject("Contatto"));
        for (String key : new String[] {"NomeUtente", "TipoIntervento", "DirittoChiamata", "Annotazioni", "Tecnico_OreViaggio"})
            r.put(key, str(in, key));
        for (int i = 1; i <= 10; i++)
            r.put("Libero" + i, str(in, "Libero" + i));
        for (String key : new String[] {"OraInizio1", "OraFine1", "OraInizio2", "OraFine2"})
            r.put(key, or(str(in, key), ""));

        JSONArray righe = new JSONArray();
        JSONArray inRighe = in.optJSONArray("RapportinoRighe") != null ? in.optJSONArray("RapportinoRighe") : new JSONArray();
        for (int i = 0; i < inRighe.length(); i++) {
            JSONObject row = inRighe.getJSONObject(i);
            String codice = str(row, "Articolo");
            JSONObject articolo = find(articoli, "Codice", codice);
            if (codice != null && articolo == null)
                throw new Refusal("Articolo sconosciuto: " + codice);
            righe.put(new JSONObject().put("TipoDocumento", tipo).put("NumDocumento", num).put("Parte", parte)
                    .put("CodiceCliente", codiceCliente).put("Tecnico", or(str(row, "Tecnico"), tecnico))
                    .put("NumRighe", i + 1).put("TipoRiga", str(row, "TipoRiga")).put("Articolo", or(codice, ""))
                    .put("Variante", str(row, "Variante")).put("Descrizione", str(row, "Descrizione"))
                    .put("Quantita", num(row, "Quantita", 0)).put("Note", str(row, "Note"))
                    .put("UnitaMis", articolo == null ? "" : articolo.getString("UnitaMisura"))
                    .put("Flag_FuoriMagazzino", articolo == null ? 0 : articolo.optInt("Flag_FuoriMagazzino")));
        }
        return r.put("RapportinoRighe", righe);
    }

    synchronized JSONObject findReport(int tipo, long num, String parte) throws JSONException {
        for (JSONObject r : reports)
            if (r.getInt("TipoDocumento") == tipo && r.getLong("NumDocumento") == num && r.getString("Parte").equals(parte))
                return r;
        return null;
    }

    /** Reports of the technician dated on the given day or later, oldest first. */
    synchronized JSONArray reportsOf(String tecnico, LocalDate from) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : reports)
            if (tecnico.equalsIgnoreCase(r.optString("Tecnico"))
                    && !LocalDateTime.parse(r.getString("DataDocumento"), SERVER_DATE).toLocalDate().isBefore(from))
                out.add(r);
        return copyAll(out);
    }

    // ---------------------------------------------------------------- signed documents

    /** File name of a document, e.g. "Rapportino-5-1-2024.pdf" for 5, 1, "/2024". */
    static String documentName(int tipo, long num, String parte) {
        return ("Rapportino-" + tipo + "-" + num + "-" + parte).replaceAll("[^A-Za-z0-9-]", "") + ".pdf";
    }

    synchronized void storeDocument(String name, byte[] pdf) { documents.put(name, pdf); }

    synchronized byte[] document(String name) { return documents.get(name); }

    // ---------------------------------------------------------------- attendance cloud

    /**
     * One cloud command, fields already split ({@code f[0]} is the command). Returns the reply
     * text; a refusal becomes "CMD|KO|message" in the caller.
     */
    synchronized String cloud(String[] f) throws JSONException {
        switch (f[0]) {
            case "SCB": {
                expectFields(f, 5);
                JSONObject azienda = cloudCompany(f[1], f[2]);
                JSONObject u = null;
                for (Object o : each(azienda.getJSONArray("Utenti")))
                    if (((JSONObject) o).getString("Username").equals(f[3]) && ((JSONObject) o).getString("Password").equals(f[4]))
                        u = (JSONObject) o;
                if (u == null)
                    throw new Refusal("Credenziali non valide");
                List<String> reply = new ArrayList<>(List.of("SCB", "OK", azienda.getString("CodiceAzienda"),
                        azienda.getString("PartitaIva"), azienda.getString("RagioneSociale")));
                while (reply.size() < 24)
                    reply.add("0");  // fields 5-23 are not read by the app
                reply.addAll(List.of(u.getString("CodicePersonale"), u.getString("Nome"), u.getString("Cognome"),
                        u.getString("CodiceBadge"), u.getString("Matricola"), "\"" + u.getString("Password") + "\""));
                return String.join("|", reply);
            }
            case "PRM": {
                // ~PRM|azienda|piva|255|verso|deviceKey (= SCB [29])|badge (= SCB [26], surname)|000036
                expectFields(f, 8);
                JSONObject azienda = cloudCompany(f[1], f[2]);
                if (!f[4].equals("0") && !f[4].equals("1"))
                    throw new Refusal("Verso non valido: " + f[4]);
                JSONObject u = cloudUser(azienda, f[5]);
                if (!u.getString("Cognome").equalsIgnoreCase(f[6]))
                    throw new Refusal("Dipendente non riconosciuto");
                LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
                cloudPunches.add(new JSONObject()
                        .put("CodiceAzienda", azienda.getString("CodiceAzienda"))
                        .put("Username", u.getString("Username"))
                        .put("CodicePersonale", u.getString("CodicePersonale"))
                        .put("Verso", f[4])
                        .put("DataOra", now.format(SERVER_DATE)));
                return "PRM|OK|" + now.format(SERVER_DATE);
            }
            case "PLG": {
                // the app cleans the text before hashing (/ -> U+00C7, : -> } ...): undo it per field
                expectFields(f, 5);
                for (int i = 1; i < f.length; i++)
                    f[i] = ricostruisci(f[i]);
                JSONObject azienda = cloudCompany(f[1], f[2]);
                JSONObject u = cloudUser(azienda, f[3]);
                LocalDate day = day(f[4], "Data");
                List<String> reply = new ArrayList<>(List.of("PLG", "OK", f[4]));
                List<String> entries = new ArrayList<>();
                for (JSONObject p : cloudPunches) {
                    LocalDateTime t = LocalDateTime.parse(p.getString("DataOra"), SERVER_DATE);
                    if (p.getString("CodiceAzienda").equals(azienda.getString("CodiceAzienda"))
                            && p.getString("Username").equals(u.getString("Username")) && t.toLocalDate().equals(day))
                        entries.add(t.format(HOUR) + " " + p.getString("Verso"));
                }
                reply.add(String.valueOf(entries.size()));
                reply.addAll(entries);
                reply.add("END");  // the app never reads the last field
                return String.join("|", reply);
            }
            default:
                throw new Refusal("Comando sconosciuto: " + f[0]);
        }
    }

    private static void expectFields(String[] f, int count) {
        if (f.length != count)
            throw new Refusal("Attesi " + count + " campi, ricevuti " + f.length);
    }

    private JSONObject cloudCompany(String codiceAzienda, String partitaIva) throws JSONException {
        for (Object o : each(cloud))
            if (((JSONObject) o).getString("CodiceAzienda").equals(codiceAzienda)
                    && ((JSONObject) o).getString("PartitaIva").equals(partitaIva))
                return (JSONObject) o;
        throw new Refusal("Azienda sconosciuta");
    }

    /** The key the app sends back is SCB field [29], the user's password (kept distinct in the seed). */
    private static JSONObject cloudUser(JSONObject azienda, String key) throws JSONException {
        for (Object o : each(azienda.getJSONArray("Utenti")))
            if (((JSONObject) o).getString("Password").equals(key))
                return (JSONObject) o;
        throw new Refusal("Dipendente non riconosciuto");
    }

    /** Inverse of the app's cleaning: , . U+00C7 U+00FC { } back to . / # \\ : (same order as the app). */
    private static String ricostruisci(String s) {
        return s.trim().replace(",", ".").replace("\u00C7", "/").replace("\u00FC", "#").replace("{", "\\\\").replace("}", ":");
    }

    // ---------------------------------------------------------------- state for tests

    synchronized JSONArray punches() throws JSONException { return copyAll(punches); }

    synchronized JSONArray cloudPunches() throws JSONException { return copyAll(cloudPunches); }

    synchronized JSONArray reports() throws JSONException { return copyAll(reports); }

    synchronized Map<String, byte[]> documents() {
        Map<String, byte[]> out = new LinkedHashMap<>();
        documents.forEach((name, bytes) -> out.put(name, bytes.clone()));
        return out;
    }
}
