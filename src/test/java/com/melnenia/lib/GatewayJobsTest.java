/*
 * Exercises the library's REST jobs (transaction listing, receipt sending, login retry), its
 * argument checks and what it stores in preferences, all under Robolectric. Each request goes
 * through the public API with a callback that appends "sent", "success", "error …" or "auth …" to
 * the shared events list. await() then pumps the main looper until two events have arrived, so the
 * assertions compare the string form of the list. The helpers login(), pay() and post() call the
 * gateway directly over HTTP to create payments and session keys. Tests that point the gateway
 * property elsewhere restore it in finally.
 */
package com.melnenia.lib;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.logic.Preferences;
import com.melnenia.lib.models.PaymentNotifyModel;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.models.utils.OrderHelper;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.params.PaymentNotifyParams;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.result.PaymentResult;
import com.melnenia.lib.utils.ConvertUtils;
import com.melnenia.lib.utils.NetUtils;
import com.melnenia.pinpaddemo.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The library's REST jobs against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    /**
     * Credentials that login() and the jobs log in with; the relogin test relies on PASSWORD being
     * accepted and "wrong" being refused.
     */
    private static final String LOGIN = "demo@melnenia.test", PASSWORD = "demo";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Callback log written by both list() and notify(); it is cleared before each request so that
     * await() can stop at two entries, the sent event plus the outcome.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The page last passed to onSuccess, read by the assertions after list() returns.
     */
    private List<TransactionEx> list;

    @Before
    public void setUp() throws Exception {
        // Runs Host's gateway setup first; post() and the tests that swap
        // NetUtils.GATEWAY_PROPERTY read the gateway base URL from that property afterwards.
        new Host().gateway();
        // The models are process-wide singletons; each test starts with new ones.
        for (Class<?> c : new Class<?>[]{TransactionsListModel.class, PaymentNotifyModel.class}) {
            // The private static field is set to null by reflection. setUp() is also called in the
            // middle of a test to reset the models a second time.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void transactionsExPagesAndReportsErrors() throws Exception {
        // The nanoTime suffix makes the tag unique, so a search by it finds only the three
        // payments made here and none left by earlier runs on the same gateway.
        String tag = "gwlist" + System.nanoTime(), key = login();
        for (int i = 1; i <= 3; i++) pay(key, tag + "-" + i);
        // First page, offset 0 and count 2: the list comes back newest first, so it holds -3 and
        // then -2.
        assertEquals("[sent, success]", list(0, 2, tag));
        assertEquals(tag + "-3", list.get(0).getDescription());
        assertEquals(tag + "-2", list.get(1).getDescription());
        // Second page, offset 2 and count 2, leaves only the oldest payment, -1, which is why the
        // size is 1.
        assertEquals("[sent, success]", list(2, 2, tag));
        assertEquals(1, list.size());
        assertEquals("1", list.get(0).getType());

        String gateway = System.getProperty(NetUtils.GATEWAY_PROPERTY);
        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves a port nothing
        // listens on, so the next request cannot connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty(NetUtils.GATEWAY_PROPERTY, "http://127.0.0.1:" + closed);
        try {
            // The refused connection is reported through transactionError with the no-connection
            // message, and it still comes after the sent event.
            assertEquals("[sent, error Нет подключения к интернету]", list(0, 2, tag));
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests pointed at
            // the closed port.
            System.setProperty(NetUtils.GATEWAY_PROPERTY, gateway);
        }
    }

    @Test
    public void reloginOn401AndAuthErrorOnWrongPassword() throws Exception {
        // The gateway does not know this key, so listEx answers 401. The test expects the model to
        // log in with the request's credentials, replay the call and end in success.
        Global.setSessionKey(ctx, "expired");
        assertEquals("[sent, success]", list(0, 1, null));
        // The new key is written back to Global, and it works for a direct listEx call, which
        // answers error 0.
        String key = Global.getSessionKey(ctx);
        assertNotEquals("expired", key);
        assertEquals(0, post("payment/listEx", "{\"session_key\":\"" + key + "\"}").get("error").getAsInt());

        // Calling setUp() again gives the second half of the test fresh models.
        setUp();
        Global.setSessionKey(ctx, "expired");
        // With the wrong password the login step itself fails, and it is reported through
        // onAuthError with the login error message instead of through transactionError.
        assertEquals("[sent, auth Неверный логин или пароль]",
                list(new GetTransactionsListExParams(LOGIN, "wrong", 0, 1, false, null)));
        // the same model logs in again with the password of the later request
        Global.setSessionKey(ctx, "expired");
        assertEquals("[sent, success]", list(0, 1, null));
    }

    @Test
    public void loginSendsThePasswordInTheBodyAndA401AfterItEndsTheRequest() throws Exception {
        // Path and body of each request, in the order they arrive.
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers login with session key "k" and every other path with error 401. The HTTP status
        // is 200 in both cases, so the gateway error code lives only in the JSON body.
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = (ex.getRequestURI().getPath().endsWith("auth/login") ? "{\"error\":0,\"message\":\"OK\",\"data\":{\"session_key\":\"k\"}}"
                    : "{\"error\":401,\"message\":\"Сессия завершена\",\"data\":null}").getBytes(StandardCharsets.UTF_8);
            // The length is given up front; closing the body stream in the try ends the exchange.
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        String gateway = System.getProperty(NetUtils.GATEWAY_PROPERTY);
        System.setProperty(NetUtils.GATEWAY_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // a server that takes the login but answers the replayed request with 401 again
            assertEquals("[sent, auth Сессия завершена. Необходима повторная авторизация.]", list(0, 1, null));
            // Three requests: the first listEx, the login and one replayed listEx. A second 401
            // after the login ends the job instead of starting another login.
            assertEquals(requests.toString(), 3, requests.size());
            // Index 1 is the login. The password has to travel in the JSON body of the POST, not
            // in the URI.
            assertTrue(requests.get(1), requests.get(1).startsWith("/v1/auth/login {") && requests.get(1).contains("\"password\":\"demo\""));
        } finally {
            System.setProperty(NetUtils.GATEWAY_PROPERTY, gateway);
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void paymentNotifySendsReceipt() throws Exception {
        // login() and pay() call the gateway directly, so the key is not stored in Global and the
        // model has no session yet.
        String key = login(), number = pay(key, "notify");
        // payment/notify does not log in again itself: it needs the session a payment left.
        assertEquals("[sent, auth Сессия завершена. Необходима повторная авторизация.]", notify(null, "a@b.test", number));
        // Storing the directly obtained key in Global gives the model the session the payment was
        // made with.
        Global.setSessionKey(ctx, key);
        // the same receipt asked for again once the session is back goes out
        assertEquals("[sent, success]", notify(null, "a@b.test", number));
        // Receipt by phone only, with email null.
        assertEquals("[sent, success]", notify("79001234567", null, number));
        assertEquals("[sent, success]", notify(null, "a@b.test", number));
        // a receipt asked for while another is being sent goes out after it
        PaymentNotifyModel.getInstance().paymentNotify(ctx, notifyCallback, new PaymentNotifyParams(LOGIN, PASSWORD, "79001234567", null, number));
        assertEquals("[sent, success]", notify(null, "a@b.test", number));
        // An unknown operation number is reported through onError with the gateway's not-found
        // message.
        assertEquals("[sent, error Операция № 999999 не найдена]", notify(null, "a@b.test", "999999"));
    }

    @Test
    public void changeTestModePicksServer() {
        // The property is cleared so that the URL comes from test mode rather than from the
        // override.
        String gateway = System.getProperty(NetUtils.GATEWAY_PROPERTY);
        System.clearProperty(NetUtils.GATEWAY_PROPERTY);
        try {
            // true selects the test host and false the production host; both URLs get the /v1/
            // prefix followed by the method path.
            MelneNiaApi.getInstance().changeTestMode(ctx, true);
            assertEquals("https://apitest1.gateway.example/v1/auth/login", NetUtils.createUrlPath(ctx, "auth/login").build().toString());
            MelneNiaApi.getInstance().changeTestMode(ctx, false);
            assertEquals("https://api.gateway.example/v1/auth/login", NetUtils.createUrlPath(ctx, "auth/login").build().toString());
        } finally {
            System.setProperty(NetUtils.GATEWAY_PROPERTY, gateway);
        }
    }

    @Test
    public void preferencesKeepOrderClientRefundAndVerification() throws Exception {
        // Amount 150.0, description, phone and email; the final argument, the transaction number,
        // is null for a payment.
        PaymentParams args = new PaymentParams(LOGIN, PASSWORD, "79001234567", "a@b.test", "Кофе", 150.0, 0.0, null,
                MelneNiaApi.OperationType.PAYMENT, TerminalType.INGENICO_RP750X, null);
        // These signature bytes are checked below to show they are saved with the client.
        args.setSignature(new byte[]{1, 2, 3});
        try {
            // Checks pass and save the order and client before the DRD50 call turns the terminal down.
            MelneNiaApi.getInstance().startTransaction(ctx, args, null);
            fail();
        } catch (MelneNiaException e) {
            // Code 2 is the same unsupported-terminal error that argumentChecks gets from this
            // startTransaction path with this terminal type.
            assertEquals(2, e.getCode());
        }
        // The order is read back from Preferences, keyed by the Order class name.
        Order order = (Order) Preferences.instance(ctx).getParamObjPref(Order.class.getName(), Order.class);
        assertEquals(150.0, order.getAmount(), 0);
        assertEquals("Кофе", order.getDescription());
        assertEquals("79001234567", Global.getClient(ctx).getPhone());
        assertEquals("a@b.test", Global.getClient(ctx).getEmail());
        assertArrayEquals(new byte[]{1, 2, 3}, Global.getClient(ctx).getSignature());

        // An error saved for REFUND is seen by a TransactionResult built for REFUND, and
        // errorReaded() clears it, so getError() then returns null.
        OrderHelper.setError(ctx, "Отказ", MelneNiaApi.OperationType.REFUND);
        TransactionResult refund = new TransactionResult(ctx, MelneNiaApi.OperationType.REFUND);
        assertEquals("Отказ", refund.getError());
        refund.errorReaded();
        assertNull(refund.getError());

        // A real 5.00 payment supplies a number and an RRN. Its JSON is parsed into PaymentResult
        // with Jackson, and the data is stored through setPaymentVerification.
        JsonObject paid = post("payment/process_ingenico_msr", "{\"session_key\":\"" + login() + "\",\"amount\":\"5.00\"}");
        Global.setPaymentVerification(ctx, new ObjectMapper().readValue(paid.toString(), PaymentResult.class).getData());
        // A TransactionInfo for PAYMENT takes its transaction number and RRN from the stored
        // verification.
        TransactionInfo info = new TransactionResult(ctx, MelneNiaApi.OperationType.PAYMENT).getTransactionInfo();
        assertEquals(paid.getAsJsonObject("data").get("number").getAsString(), info.getMelneniaTransactionNumber());
        assertEquals(paid.getAsJsonObject("data").get("rrn").getAsString(), info.getRrn());

        PaymentVerification pv = new PaymentVerification();
        pv.setPan("4276550012345678");
        pv.setIccRelatedData("9F2701");
        Global.setPaymentVerification(ctx, pv);
        // The PAN from getTransactionInfo() is the full one, while pv.getPan() below returns it
        // masked: the first six and last four of the 16 digits are kept and the middle six
        // replaced by asterisks.
        assertEquals("4276550012345678", new TransactionResult(ctx, MelneNiaApi.OperationType.PAYMENT).getTransactionInfo().getPan());
        assertEquals("9F2701", pv.getIccRelatedData());
        // Asked twice to show that a repeated call gives the same payment system.
        assertEquals("VISA", pv.getPaymentSystem());
        assertEquals("VISA", pv.getPaymentSystem());
        assertEquals("427655******5678", pv.getPan());
    }

    @Test
    public void foreignPhoneWithAndWithoutPlus() {
        // Foreign numbers are recognised both with a leading + and in the form starting 810.
        // Numbers starting with 8 or +7 do not count as foreign.
        assertTrue(ConvertUtils.isForeightCountryPhone("+380441234567"));
        assertTrue(ConvertUtils.isForeightCountryPhone("810380441234567"));
        assertFalse(ConvertUtils.isForeightCountryPhone("89161234567"));
        assertFalse(ConvertUtils.isForeightCountryPhone("+79161234567"));
    }

    @Test
    public void argumentChecks() {
        // check() turns each MelneNiaException into "code message". In these cases code 0 means
        // missing params, 1 a bad field, 2 an unsupported terminal and 3 an empty signature.
        assertEquals("0 Не заданы параметры операции", check(() -> MelneNiaApi.getInstance().getTransactionsEx(ctx, null, null)));
        assertEquals("1 Неверный логин", check(() -> MelneNiaApi.getInstance().getTransactionsEx(ctx,
                new GetTransactionsListExParams("", PASSWORD, 0, 1, false, null), null)));
        // pinpad() goes through pinPad().startTransaction; each of these cases leaves out exactly
        // one field so that only its check can fire.
        assertEquals("1 Неверный пароль", check(() -> pinpad(payment(LOGIN, null, 1.0, "x", TerminalType.INGENICO_RP750X))));
        assertEquals("1 Неверная сумма", check(() -> pinpad(payment(LOGIN, PASSWORD, null, "x", TerminalType.INGENICO_RP750X))));
        assertEquals("1 Не задано описание платежа", check(() -> pinpad(payment(LOGIN, PASSWORD, 1.0, null, TerminalType.INGENICO_RP750X))));
        // On this terminal type the top-level startTransaction gets no signature and reports the
        // signature-format error.
        assertEquals("1 Неверный формат подписи", check(() -> MelneNiaApi.getInstance().startTransaction(ctx,
                payment(LOGIN, PASSWORD, 1.0, "x", TerminalType.DATECS_DRD50), null)));
        // A REFUND with an empty transaction number is refused.
        assertEquals("1 Неверный номер транзакции", check(() -> pinpad(new PaymentParams(LOGIN, PASSWORD, null, null, "x", 1.0, 0.0,
                null, MelneNiaApi.OperationType.REFUND, TerminalType.INGENICO_RP750X, ""))));
        // With every field valid, the top-level startTransaction still refuses this terminal type
        // with code 2.
        assertEquals("2 Тип терминала не поддерживается", check(() -> MelneNiaApi.getInstance().startTransaction(ctx,
                payment(LOGIN, PASSWORD, 1.0, "x", TerminalType.INGENICO_RP750X), null)));
        // An empty signature array counts as no signature at all.
        assertEquals("3 Отсутствует подпись клиента", check(() -> MelneNiaApi.getInstance().pinPad().setSignature(new byte[0], ctx)));
    }

    /**
     * Like Runnable, but allowed to throw MelneNiaException so that check() can catch it.
     */
    private interface Call { void run() throws MelneNiaException; }

    private static String check(Call call) {
        try {
            call.run();
            // Returned when nothing is thrown, so a missing check shows up as a mismatch in the
            // assertion.
            return "no error";
        } catch (MelneNiaException e) {
            return e.getCode() + " " + e.getMessage();
        }
    }

    private PaymentParams payment(String login, String password, Double amount, String description, TerminalType type) {
        // Leaves phone, email and transaction number null, so each check sees only the field under
        // test.
        return new PaymentParams(login, password, null, null, description, amount, 0.0, null, MelneNiaApi.OperationType.PAYMENT, type, null);
    }

    private void pinpad(PaymentParams args) throws MelneNiaException {
        MelneNiaApi.getInstance().pinPad().startTransaction(ctx, args, null);
    }

    private String list(int offset, int count, String q) throws MelneNiaException {
        // q is the search text, and null lists everything.
        return list(new GetTransactionsListExParams(LOGIN, PASSWORD, offset, count, false, q));
    }

    private String list(GetTransactionsListExParams params) throws MelneNiaException {
        // Cleared first so that await() counts only this request's events.
        events.clear();
        MelneNiaApi.getInstance().getTransactionsEx(ctx, params, new TransactionsListModel.TransactionsListExCallback() {
            // Stores the page for the caller before recording success.
            public void onSuccess(List<TransactionEx> l) { list = l; events.add("success"); }
            public void transactionError(String error) { events.add("error " + error); }
            public void onTransactionSended() { events.add("sent"); }
            public void onAuthError(String error) { events.add("auth " + error); }
        });
        // await() idles the main looper, where these callbacks are delivered, and returns the
        // events in the order they came.
        return await();
    }

    /**
     * Shared by notify() and by the unawaited call in paymentNotifySendsReceipt, so both write to
     * the same events list.
     */
    private final PaymentNotifyModel.PaymentNotifyCallback notifyCallback = new PaymentNotifyModel.PaymentNotifyCallback() {
        public void onSend() { events.add("sent"); }
        public void onSuccess() { events.add("success"); }
        public void onError(String errorMessage) { events.add("error " + errorMessage); }
        public void onAuthError(String error) { events.add("auth " + error); }
    };

    private String notify(String phone, String email, String number) {
        events.clear();
        PaymentNotifyModel.getInstance().paymentNotify(ctx, notifyCallback, new PaymentNotifyParams(LOGIN, PASSWORD, phone, email, number));
        return await();
    }

    /** Runs the main looper until the request has answered after being sent. */
    private String await() {
        // Ten-second limit. On timeout the string holds fewer than two events, and the assertion
        // fails showing the events that did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            // idle() runs the tasks posted to the main looper; the sleep gives the request thread
            // time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return events.toString();
    }

    private static String login() throws IOException {
        // Logs in directly and returns data.session_key, without going through the library, so
        // nothing is stored in Global.
        return post("auth/login", "{\"login\":\"" + LOGIN + "\",\"password\":\"" + PASSWORD + "\"}")
                .getAsJsonObject("data").get("session_key").getAsString();
    }

    private static String pay(String key, String description) throws IOException {
        // Pays 10.00 with the given description and returns data.number, the operation number that
        // the receipt and listing tests use.
        return post("payment/process_ingenico_msr", "{\"session_key\":\"" + key + "\",\"amount\":\"10.00\",\"description\":\""
                + description + "\"}").getAsJsonObject("data").get("number").getAsString();
    }

    /** A plain request to the stand-in, as the pin pad payment would make it. */
    private static JsonObject post(String method, String body) throws IOException {
        // The base URL is read from the property on every call, so it follows whatever override is
        // in force; getInputStream() throws IOException on an HTTP error status.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(NetUtils.GATEWAY_PROPERTY) + "/v1/" + method).openConnection();
        // setDoOutput makes HttpURLConnection send a POST once the body is written.
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
