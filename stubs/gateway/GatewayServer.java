// Stand-in for the MelneNia payment gateway the library talks to (its REST API under /v1/), run
// locally over plain HTTP. The library points at it through the system property melnenia.gateway.
//
// Wire: GET params in the query string, POST body a flat JSON object of strings (query params are
// read for POST too). Every reply is HTTP 200 with {"error":int,"message":string,"data":{...}}.
// Errors: 0 ok, 2 wrong login/password, 3 bad request (missing/bad parameter, amount not found),
// 4 unknown or already refunded operation number, 5 declined, 401 unknown or expired session_key,
// 404 unknown method. Error 1 is never sent: the library reads it as "no connection".
//
// State lives in memory per server instance: accounts, sessions (expire after 30 min idle),
// operations (payments type "1", refunds type "2"), DRD50 init amounts (by esk until process),
// receipts (payment/notify) and advices. The signature param `sig` is not checked.
// Account: "demo@melnenia.test"/"demo".
//
// Amount of a payment: the `amount` param ("12.50"); else EMV tag 9F02 (n12) from the `dol` JSON
// map (key "9F02" or "_9F02", or inside the hex TLV under key "tlv"); for process_datecs_emv,
// tag 81 (binary) of the init frame `msg` sent to init_datecs_emv with the same esk (also the
// refund_datecs_emv amount when no `amount` is given).
// QPOS: the card's 4F, 50, 95 are read from the hex TLV under key "tlv" of `dol`.
// Datecs: `encrypted_data` of process/refund_datecs_emv is the reader's answer frame (cmd, status,
// 16-bit length, TLV, CRC-16/CCITT). A nonzero status (chip did not answer) gets cid "fb" (swipe
// instead); two or more 61 templates get cid "10" with aid_labels (tag 50) and
// aid_selection_commands (frames 05 {4F}); else its 4F, 50, 95 feed the operation, and the online
// result goes back to the reader as iccRelatedData, a frame 06 {91, 8A, 89}.
// Decline rule: an amount whose kopecks are 13 (e.g. 10.13) is declined with error 5, code "05".
// Card data is encrypted and not decrypted here: pan is the brand BIN (from AID tag 4F) masked,
// with the last four digits taken from the operation number.
package gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayServer {

    private static final long SESSION_TTL_MS = 30 * 60 * 1000L;
    private static final String TERMINAL_CAPABILITIES = "E0F0C8";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static class Account {
        String password, companyName, inn;
        Account(String password, String companyName, String inn) {
            this.password = password; this.companyName = companyName; this.inn = inn;
        }
    }

    private static class Session { String login; long lastUsed; }

    private static class Op {
        String login, number, type, description, approval, rrn, aid, cardLabel, pan, tvr;
        long amount; Date created; boolean cancelled;
    }

    private static class Pending { String login; long amount; }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Op> ops = new ArrayList<>();
    private final Map<String, Pending> pendingByEsk = new HashMap<>();
    private final List<Map<String, String>> receipts = new ArrayList<>();
    private final List<Map<String, String>> advices = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextNumber = 1001;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        GatewayServer gw = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Gateway stand-in on http://127.0.0.1:" + gw.port() + "/v1/");
    }

    public static GatewayServer start(int port) throws IOException {
        GatewayServer gw = new GatewayServer();
        gw.accounts.put("demo@melnenia.test", new Account("demo", "ООО \"Мелнения Демо\"", "7700000000"));
        gw.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gw.executor = Executors.newFixedThreadPool(4);
        gw.server.setExecutor(gw.executor);
        gw.server.createContext("/", gw::exchange);
        gw.server.start();
        return gw;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            Map<String, String> p = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{"))
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
            String path = ex.getRequestURI().getPath();
            reply = path.startsWith("/v1/") ? handle(path.substring(4), p) : reply(404, "Неизвестный метод", null);
        } catch (RuntimeException e) {
            reply = reply(3, "Неверный запрос: " + e.getMessage(), null);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void parseQuery(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject handle(String method, Map<String, String> p) {
        if (method.equals("auth/login")) return login(p);
        Session s = sessions.get(p.get("session_key"));
        long now = System.currentTimeMillis();
        if (s == null || now - s.lastUsed > SESSION_TTL_MS) {
            if (s != null) sessions.remove(p.get("session_key"));
            return reply(401, "Сессия завершена. Необходима повторная авторизация.", null);
        }
        s.lastUsed = now;
        Account acc = accounts.get(s.login);
        if (method.equals("payment/listEx") || method.equals("payment/list")) return list(s.login, p, method.endsWith("Ex"));
        if (method.equals("payment/notify")) return notify(s.login, p);
        if (method.equals("payment/init_datecs_emv")) return initDatecs(s.login, p);
        if (method.startsWith("payment/advice_") || method.equals("payment/finaladvice_datecs_emv")) {
            Map<String, String> a = new HashMap<>(p);
            a.put("method", method);
            advices.add(a);
            return reply(0, "Оповещение принято", new JsonObject());
        }
        if (method.matches("reader/(ingenico|gardazo)FirmwareSessionKey")) {
            if (isEmpty(p.get("did"))) return reply(3, "Не указан серийный номер терминала", null);
            String[] key = newSessionKey();
            JsonObject d = new JsonObject();
            d.addProperty("sk", key[0]);
            d.addProperty("kcv", key[1]);
            d.addProperty("tc", TERMINAL_CAPABILITIES);
            return reply(0, "OK", d);
        }
        if (method.matches("payment/process_(ingenico|gardazo|datecs)_(emv|msr)")) return process(s.login, acc, method, p);
        if (method.matches("payment/refund_(ingenico|gardazo|datecs)_(emv|msr)")) return refund(s.login, acc, method, p);
        return reply(404, "Неизвестный метод: " + method, null);
    }

    private JsonObject login(Map<String, String> p) {
        Account acc = accounts.get(p.get("login"));
        if (acc == null || !acc.password.equals(p.get("password")))
            return reply(2, "Неверный логин или пароль", null);
        Session s = new Session();
        s.login = p.get("login");
        s.lastUsed = System.currentTimeMillis();
        String key = hex(16);
        sessions.put(key, s);
        JsonObject d = new JsonObject();
        d.addProperty("session_key", key);
        return reply(0, "OK", d);
    }

    private JsonObject initDatecs(String login, Map<String, String> p) {
        Long amount = isEmpty(p.get("msg")) ? null : findAmount(p.get("msg"), 0x81, false);
        if (amount == null) return reply(3, "Не удалось определить сумму операции", null);
        Pending pending = new Pending();
        pending.login = login;
        pending.amount = amount;
        String esk = hex(16);
        pendingByEsk.put(esk, pending);
        JsonObject d = new JsonObject();
        // The real gateway re-wraps the frame under the reader's session key; the stand-in
        // returns the validated init frame as is.
        d.addProperty("msg", p.get("msg"));
        d.addProperty("esk", esk);
        return reply(0, "OK", d);
    }

    private JsonObject process(String login, Account acc, String method, Map<String, String> p) {
        Map<String, String> dol = dolMap(p.get("dol"));
        // the RP750x library sends the application label (50) as text, the other readers as hex
        if (method.contains("ingenico") && dol.containsKey("50")) dol.put("50", hexAscii(dol.get("50")));
        if (method.equals("payment/process_datecs_emv")) {
            JsonObject step = datecsCard(p, dol);
            if (step != null) return reply(0, "OK", step);
        }
        Long amount = amountOf(p, dol);
        if (amount == null && method.contains("datecs_emv")) {
            Pending pending = pendingByEsk.remove(p.get("esk"));
            if (pending != null && pending.login.equals(login)) amount = pending.amount;
        }
        if (amount == null || amount <= 0) return reply(3, "Не удалось определить сумму операции", null);
        boolean emv = method.endsWith("_emv");
        if (amount % 100 == 13) {
            JsonObject d = new JsonObject();
            d.addProperty("code", "05");
            d.addProperty("operationType", "payment");
            d.addProperty("message", "Операция отклонена банком-эмитентом");
            if (!method.contains("datecs")) addFirmwareKey(d);
            if (emv) d.add("dol", dolReply("", "3035"));
            return reply(5, "Операция отклонена банком-эмитентом (код 05)", d);
        }
        Op op = newOp(login, "1", amount, p.get("description"), dol);
        JsonObject d = verification(op, acc, p, dol, emv, "payment");
        if (method.equals("payment/process_datecs_emv")) d.addProperty("iccRelatedData", datecsFrame(0x06, d.get("tlv").getAsString()));
        return reply(0, "Одобрено", d);
    }

    private JsonObject refund(String login, Account acc, String method, Map<String, String> p) {
        String number = p.get("number");
        Op paid = null;
        for (Op o : ops) if (o.login.equals(login) && o.type.equals("1") && o.number.equals(number)) paid = o;
        if (paid == null) return reply(4, "Операция № " + number + " не найдена", null);
        if (paid.cancelled) return reply(4, "Операция № " + number + " уже отменена", null);
        Map<String, String> dol = dolMap(p.get("dol"));
        // the RP750x library sends the application label (50) as text, the other readers as hex
        if (method.contains("ingenico") && dol.containsKey("50")) dol.put("50", hexAscii(dol.get("50")));
        Pending pending = null;
        if (method.equals("payment/refund_datecs_emv")) {
            datecsCard(p, dol);
            pending = pendingByEsk.remove(p.get("esk"));
        }
        Long amount = !isEmpty(p.get("amount")) ? parseAmount(p.get("amount"))
                : pending != null && pending.login.equals(login) ? Long.valueOf(pending.amount) : Long.valueOf(paid.amount);
        if (amount == null || amount <= 0 || amount > paid.amount)
            return reply(3, "Сумма возврата должна быть больше нуля и не больше суммы операции", null);
        String description = isEmpty(p.get("description")) ? "Возврат по операции № " + number : p.get("description");
        Op op = newOp(login, "2", amount, description, dol);
        paid.cancelled = true;
        if (!dol.containsKey("4F")) { op.aid = paid.aid; op.cardLabel = paid.cardLabel; op.pan = paid.pan; }
        return reply(0, "Возврат выполнен", verification(op, acc, p, dol, method.endsWith("_emv"), "refund"));
    }

    private Op newOp(String login, String type, long amount, String description, Map<String, String> dol) {
        Op op = new Op();
        op.login = login;
        op.type = type;
        op.amount = amount;
        op.description = description == null ? "" : description;
        op.number = String.valueOf(nextNumber++);
        op.created = new Date();
        op.approval = String.format("%06d", random.nextInt(1000000));
        op.rrn = String.format("%012d", Math.floorMod(random.nextLong(), 1000000000000L));
        op.aid = dol.getOrDefault("4F", "A0000000031010");
        op.tvr = dol.getOrDefault("95", "0000000000");
        String bin = op.aid.startsWith("A000000004") ? "546900" : op.aid.startsWith("A000000658") ? "220070" : "427600";
        op.cardLabel = dol.containsKey("50") ? ascii(dol.get("50"))
                : bin.startsWith("5") ? "MASTERCARD" : bin.startsWith("2") ? "MIR" : "VISA";
        op.pan = bin + "******" + op.number.substring(Math.max(0, op.number.length() - 4));
        ops.add(op);
        return op;
    }

    private JsonObject verification(Op op, Account acc, Map<String, String> p, Map<String, String> dol, boolean emv, String operationType) {
        JsonObject d = new JsonObject();
        d.addProperty("number", op.number);
        d.addProperty("approval", op.approval);
        d.addProperty("code", "00");
        d.addProperty("rrn", op.rrn);
        d.addProperty("created", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(op.created));
        d.addProperty("aid", op.aid);
        d.addProperty("cardLabel", op.cardLabel);
        d.addProperty("pan", op.pan);
        d.addProperty("tvr", op.tvr);
        d.addProperty("companyName", acc.companyName);
        d.addProperty("inn", acc.inn);
        d.addProperty("tid", p.get("did"));
        d.addProperty("operationType", operationType);
        d.addProperty("message", "refund".equals(operationType) ? "Возврат выполнен" : "Одобрено");
        d.addProperty("pinEntered", "1".equals(dol.get("PinEntered")));
        if (emv) {
            String arpc = hex(8), auth = hexAscii(op.approval);
            String tlv = "910A" + arpc + "3030" + "8A023030" + "8906" + auth;
            d.addProperty("tlv", tlv);
            d.addProperty("iccRelatedData", tlv);
            d.add("dol", dolReply(auth, "3030", arpc + "3030"));
            d.addProperty("needAdvice", "payment".equals(operationType) ? "1" : "0");
        } else {
            d.addProperty("needAdvice", "0");
        }
        if (p.containsKey("did")) {
            d.addProperty("tc", TERMINAL_CAPABILITIES);
            addFirmwareKey(d);
        }
        return d;
    }

    private static JsonObject dolReply(String auth, String arc, String... issuerAuth) {
        JsonObject dol = new JsonObject();
        dol.addProperty("_89", auth);
        dol.addProperty("_8A", arc);
        dol.addProperty("_91", issuerAuth.length > 0 ? issuerAuth[0] : "");
        dol.addProperty("_71", "");
        dol.addProperty("_72", "");
        return dol;
    }

    private void addFirmwareKey(JsonObject d) {
        String[] key = newSessionKey();
        d.addProperty("fw_sk", key[0]);
        d.addProperty("fw_kcv", key[1]);
    }

    private JsonObject list(String login, Map<String, String> p, boolean ex) {
        int len = p.containsKey("len") ? Integer.parseInt(p.get("len")) : 20;
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        boolean withoutRefunds = "1".equals(p.get("withoutRefunds"));
        String q = p.get("q") == null ? "" : p.get("q").toLowerCase(Locale.ROOT);
        String type = ex ? null : p.get("type");
        List<Op> found = new ArrayList<>();
        for (int i = ops.size() - 1; i >= 0; i--) {
            Op o = ops.get(i);
            if (!o.login.equals(login) || (withoutRefunds && o.type.equals("2")) || (!isEmpty(type) && !o.type.equals(type))) continue;
            if (!q.isEmpty() && !o.description.toLowerCase(Locale.ROOT).contains(q) && !o.number.contains(q)) continue;
            found.add(o);
        }
        JsonArray payments = new JsonArray();
        for (Op o : found.subList(Math.min(offset, found.size()), Math.min(offset + len, found.size()))) {
            JsonObject t = new JsonObject();
            if (ex) {
                // Transactions carry no group and no title: those mark the header/total rows.
                t.add("group", JsonNull.INSTANCE);
                t.add("title", JsonNull.INSTANCE);
                t.addProperty("date", new SimpleDateFormat("dd.MM.yyyy").format(o.created));
                t.addProperty("formatNumber", "№ " + o.number);
            }
            t.addProperty("created", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(o.created));
            t.addProperty("description", o.description);
            t.addProperty("number", o.number);
            t.addProperty("amount", String.format(Locale.US, "%.2f", o.amount / 100.0));
            t.addProperty("type", o.type);
            t.addProperty("cancelled", o.cancelled ? "1" : "0");
            payments.add(t);
        }
        JsonObject d = new JsonObject();
        d.add("payments", payments);
        return reply(0, "OK", d);
    }

    private JsonObject notify(String login, Map<String, String> p) {
        String number = p.get("number");
        boolean known = false;
        for (Op o : ops) known |= o.login.equals(login) && o.number.equals(number);
        if (!known) return reply(4, "Операция № " + number + " не найдена", null);
        if (isEmpty(p.get("phone")) && isEmpty(p.get("email"))) return reply(3, "Не указан телефон или email", null);
        Map<String, String> receipt = new HashMap<>();
        receipt.put("number", number);
        if (p.get("phone") != null) receipt.put("phone", p.get("phone"));
        if (p.get("email") != null) receipt.put("email", p.get("email"));
        receipts.add(receipt);
        return reply(0, "Чек отправлен", new JsonObject());
    }

    private static JsonObject reply(int error, String message, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("error", error);
        r.addProperty("message", message);
        r.add("data", data == null ? new JsonObject() : data);
        return r;
    }

    private static Map<String, String> dolMap(String dol) {
        Map<String, String> m = new HashMap<>();
        if (isEmpty(dol)) return m;
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(dol).getAsJsonObject().entrySet())
            if (e.getValue().isJsonPrimitive())
                m.put(e.getKey().startsWith("_") ? e.getKey().substring(1) : e.getKey(), e.getValue().getAsString());
        // the QPOS reader sends the card's data as one hex TLV under "tlv": its 4F, 50, 95 feed the operation
        for (int tag : new int[]{0x4F, 0x50, 0x95}) {
            try {
                byte[] v = findTag(unhex(m.get("tlv")), 0, m.get("tlv").length() / 2, tag);
                if (v != null) m.putIfAbsent(String.format("%02X", tag), hexOf(v));
            } catch (RuntimeException e) {
                // no TLV, or a malformed one: nothing to read
            }
        }
        return m;
    }

    private static Long amountOf(Map<String, String> p, Map<String, String> dol) {
        if (!isEmpty(p.get("amount"))) return parseAmount(p.get("amount"));
        if (!isEmpty(dol.get("9F02"))) return Long.parseLong(dol.get("9F02"));
        if (!isEmpty(dol.get("tlv"))) return findAmount(dol.get("tlv"), 0x9F02, true);
        return null;
    }

    private static Long parseAmount(String s) {
        try {
            return new BigDecimal(s.replace(',', '.')).movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Finds an amount tag in hex BER-TLV: n12 BCD when bcd, else big-endian binary. A Datecs
     * frame (cmd, 0, 16-bit length, TLV data, 2-byte CRC) is unwrapped first.
     */
    private static Long findAmount(String hexData, int wanted, boolean bcd) {
        try {
            byte[] b = unhex(hexData);
            int from = 0, to = b.length;
            if (b.length >= 6 && b[1] == 0 && ((b[2] & 0xff) << 8 | (b[3] & 0xff)) == b.length - 6) { from = 4; to = b.length - 2; }
            byte[] v = findTag(b, from, to, wanted);
            if (v == null) return null;
            if (bcd) return Long.parseLong(hexOf(v));
            long n = 0;
            for (byte x : v) n = n << 8 | (x & 0xff);
            return n;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] findTag(byte[] b, int i, int end, int wanted) {
        while (i < end) {
            int start = i, tag = b[i++] & 0xff;
            if (tag == 0 || tag == 0xff) continue;
            if ((tag & 0x1f) == 0x1f) do { tag = tag << 8 | (b[i] & 0xff); } while ((b[i++] & 0x80) != 0);
            int len = b[i++] & 0xff;
            if (len > 0x80) { int n = len & 0x7f; len = 0; while (n-- > 0) len = len << 8 | (b[i++] & 0xff); }
            if (i + len > end) return null;
            if (tag == wanted) return Arrays.copyOfRange(b, i, i + len);
            if ((b[start] & 0x20) != 0) {
                byte[] inner = findTag(b, i, i + len, wanted);
                if (inner != null) return inner;
            }
            i += len;
        }
        return null;
    }

    /**
     * Reads the Datecs reader's answer in encrypted_data: its 4F, 50 and 95 go into dol. Returns the
     * reply data for a chip that did not answer (cid "fb") or for a card with several applications
     * (cid "10"), else null.
     */
    private JsonObject datecsCard(Map<String, String> p, Map<String, String> dol) {
        byte[] f = unhex(p.get("encrypted_data"));
        int n = f.length;
        if (n < 6 || ((f[2] & 0xff) << 8 | (f[3] & 0xff)) != n - 6 || crc16(f, n - 2) != ((f[n - 2] & 0xff) << 8 | (f[n - 1] & 0xff)))
            throw new IllegalArgumentException("encrypted_data");
        JsonObject d = new JsonObject();
        if (f[1] != 0) {
            pendingByEsk.remove(p.get("esk"));
            d.addProperty("cid", "fb");
            d.addProperty("message", "Чип карты не отвечает. Проведите карту через считыватель магнитной полосы.");
            return d;
        }
        JsonArray labels = new JsonArray(), commands = new JsonArray();
        for (Map.Entry<Integer, byte[]> e : tlvs(f, 4, n - 2)) {
            if (e.getKey() == 0x61) {
                String aid = "", label = "";
                for (Map.Entry<Integer, byte[]> t : tlvs(e.getValue(), 0, e.getValue().length)) {
                    if (t.getKey() == 0x4F) aid = hexOf(t.getValue());
                    if (t.getKey() == 0x50) label = new String(t.getValue(), StandardCharsets.US_ASCII);
                }
                labels.add(label);
                commands.add(datecsFrame(0x05, String.format("4F%02X", aid.length() / 2) + aid));
            } else if (e.getKey() == 0x4F || e.getKey() == 0x50 || e.getKey() == 0x95) {
                dol.put(String.format("%02X", e.getKey()), hexOf(e.getValue()));
            }
        }
        if (labels.size() < 2) return null;
        d.addProperty("cid", "10");
        d.add("aid_labels", labels);
        d.add("aid_selection_commands", commands);
        return d;
    }

    /** Top-level elements (tag, value) of BER-TLV b[i..end). */
    private static List<Map.Entry<Integer, byte[]>> tlvs(byte[] b, int i, int end) {
        List<Map.Entry<Integer, byte[]>> list = new ArrayList<>();
        while (i < end) {
            int tag = b[i++] & 0xff;
            if ((tag & 0x1f) == 0x1f) do { tag = tag << 8 | (b[i] & 0xff); } while ((b[i++] & 0x80) != 0);
            int len = b[i++] & 0xff;
            if (len > 0x80) { int k = len & 0x7f; len = 0; while (k-- > 0) len = len << 8 | (b[i++] & 0xff); }
            list.add(new AbstractMap.SimpleEntry<>(tag, Arrays.copyOfRange(b, i, i + len)));
            i += len;
        }
        return list;
    }

    /** A Datecs frame for the reader: cmd, status 0, 16-bit length, the TLV data, CRC-16 high byte first. */
    private static String datecsFrame(int cmd, String tlvHex) {
        byte[] data = unhex(tlvHex);
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) cmd;
        f[2] = (byte) (data.length >> 8);
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        int crc = crc16(f, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return hexOf(f);
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0xFFFF) of b[0..len), as the Datecs reader computes it. */
    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** A fresh double-length 3DES key and its check value (first 3 bytes of E(key, zeros)). */
    private String[] newSessionKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        try {
            byte[] k24 = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k24, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            return new String[]{hexOf(key), hexOf(Arrays.copyOf(c.doFinal(new byte[8]), 3))};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hexOf(b);
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hexAscii(String s) {
        return hexOf(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static String ascii(String hex) {
        return new String(unhex(hex), StandardCharsets.US_ASCII);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
