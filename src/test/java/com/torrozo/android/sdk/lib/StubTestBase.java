/*
 * Gives each account-client test a fresh stub server and a way to wait for replies that arrive
 * through the main looper. Before each test, startStub loads the stub's settings and lets a
 * subclass change them through configure. It then starts the server, keeps its url, and has setup
 * write that url, the stub's service key and app id app-1 into the library's settings. stopStub
 * shuts the server down after the test. The register and login helpers build a client, route its
 * listener into a Reply, send, and block in await until the Reply is done, so callers read the
 * outcome straight from the returned Reply.
 */
package com.torrozo.android.sdk.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torrozo.android.sdk.lib.client.LoginClient;
import com.torrozo.android.sdk.lib.client.RegistrationClient;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.LoginResponseData;
import com.torrozo.android.sdk.lib.data.RegisterResponseData;
import com.torrozo.android.sdk.lib.data.VehicleInfo;
import com.torrozo.android.sdk.lib.listener.LoginServiceListener;
import com.torrozo.android.sdk.lib.listener.RegistrationServiceListener;
import com.torrozo.android.sdk.lib.utils.SetupUtil;
import com.torrozo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host app's part for tests that talk to the stub servers: starts them, points the library at
 * them, and runs the main looper while waiting for replies.
 */
public abstract class StubTestBase {
    protected Application app;
    protected StubServer stub;
    protected String url;

    /** A listener's outcome: the reply, or the error code and message. */
    public static class Reply<T> {
        /**
         * All four fields are volatile and done is written last in both ok and error, so once a
         * poller sees done as true, the value or error fields written before it are visible too.
         */
        public volatile T value;
        /**
         * Boxed so that null means no error arrived; tests assert a null code after a successful
         * call.
         */
        public volatile Integer code;
        public volatile String message;
        public volatile boolean done;

        public void ok(T reply) {
            value = reply;
            done = true;
        }

        public void error(int errorCode, String errorMessage) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }
    }

    /** Changes the stub's settings before it starts. */
    protected void configure(StubServer.Settings settings) {
    }

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.Settings settings = StubServer.Settings.load();
        // configure runs before the server is built from the settings, so a subclass's changes are
        // in place when it starts.
        configure(settings);
        stub = new StubServer(settings);
        url = stub.start();
        // setup needs both the url returned by start and the running stub's service key, so it
        // comes last.
        setup();
    }

    /** Points the library at the stub; a logout or refused login clears this. */
    protected void setup() {
        SetupUtil setup = new SetupUtil(app);
        setup.setupConnection(url, stub.serviceKey());
        setup.setupAppId("app-1");
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    public static void await(BooleanSupplier condition, long millis) {
        // Each pass checks the deadline first, then advances the main looper's clock by 50 ms and
        // sleeps 50 ms of real time. With the default 10000 ms that is about 200 passes before
        // assertTrue throws an AssertionError. A condition that is already true returns at once,
        // without running the looper.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // the clock of delayed posts moves with the real time waited
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so await keeps a plain signature.
                throw new RuntimeException(e);
            }
        }
    }

    public static void await(Reply<?> reply) {
        await(() -> reply.done);
    }

    public static LoginInfo loginInfo(String name, String pwd) {
        LoginInfo info = new LoginInfo();
        info.setName(name);
        info.setPwd(pwd);
        return info;
    }

    public static VehicleInfo vehicle(String no, String model, String driver) {
        VehicleInfo info = new VehicleInfo();
        info.setNo(no);
        info.setModel(model);
        info.setDriver(driver);
        return info;
    }

    /** Registers an account through RegistrationClient, which stores its settings. */
    protected Reply<RegisterResponseData> register(String registrationKey, String login, String pwd) throws Exception {
        Reply<RegisterResponseData> registered = new Reply<>();
        RegistrationClient registration = new RegistrationClient(app);
        registration.setListener(new RegistrationServiceListener() {
            public void onResponse(RegisterResponseData response) { registered.ok(response); }
            public void onErrorResponse(int code, String message) { registered.error(code, message); }
        });
        // The Reply is returned whether it holds a success or an error, not asserted, so tests can
        // also check refusals such as a wrong registration key.
        registration.sendHttpRegistration(registrationKey, "Amy Chan", "S-1", loginInfo(login, pwd), vehicle("AB-123", "Van", "Bob"));
        await(registered);
        return registered;
    }

    /** Logs in through LoginClient, which stores the account's settings. */
    protected Reply<LoginResponseData> login(String name, String pwd) throws Exception {
        Reply<LoginResponseData> login = new Reply<>();
        LoginClient client = new LoginClient(app);
        client.setListener(new LoginServiceListener() {
            public void onResponse(LoginResponseData response) { login.ok(response); }
            public void onErrorResponse(int code, String message) { login.error(code, message); }
        });
        client.sendHttpLogin(loginInfo(name, pwd));
        await(login);
        return login;
    }
}
