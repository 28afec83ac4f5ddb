package com.lanvino.Controllers.Services.OneTalkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.BlockActivity;
import com.lanvino.host.Users;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The bound OneTalkServer carries the what codes of its clients to the backend and sends each
 * reply to every bound client; an API the backend no longer serves (423) is answered
 * err_api_invalid and starts the update check, which shows the block screen when Remote Config
 * says this version is too old. Also issue 10: a user found and added as a friend by id, and a
 * message sent to them that they then read, and that the sender fetches back.
 */
@RunWith(AppRunner.class)
public class OneTalkServerTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }
    /** what code → obj of the last reply, per bound test client */
    private final Map<String, Map<Integer, Object>> replies = new HashMap<>();
    private Messenger server;

    @Test
    public void whatCodesReachTheBackendAndRepliesReachEveryClient() throws Exception {
        Users.signUp();
        JsonObject bea = Users.create("Bea");
        String beaId = bea.get("user_id").getAsString();
        bind("one");
        bind("two");

        assertEquals("Bea", ((UserInfo) request(102, beaId)).getName());
        assertEquals("err_failed", request(102, "ZZ-ZZ-ZZZZ"));
        assertEquals(beaId, request(202, beaId));
        assertEquals(beaId, replies.get("two").get(202));
        assertTrue(Users.call("GET", "friend", UserProfileStore.getToken(), null).toString().contains(beaId));

        String uuid = (String) request(404, new String[]{beaId, "hello Bea", null, null, null});
        String read = Users.call("GET", "msg/" + UserProfileStore.getUserId(), bea.get("token").getAsString(), null).toString();
        assertTrue(read, read.contains(uuid) && read.contains("hello Bea"));
        Message2[] range = (Message2[]) request(401, new String[]{beaId, null, null});
        assertEquals(uuid, range[range.length - 1].getUuid());
    }

    @Test
    public void apiInvalidStartsTheUpdateCheckThatBlocksAnOldVersion() throws Exception {
        Users.signUp();
        bind("one");
        // A backend that no longer serves this API version, and a Remote Config whose minimum is
        // above this version.
        HttpServer retired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        retired.createContext("/", exchange -> {
            boolean config = exchange.getRequestURI().getPath().equals("/remote_config");
            byte[] body = (config ? "{\"app_version_min\":2,\"app_version_latest\":3}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(config ? 200 : 423, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        retired.start();
        String backend = System.getProperty("lanvino.backend.url");
        System.setProperty("lanvino.backend.url", "http://127.0.0.1:" + retired.getAddress().getPort());
        try {
            assertEquals("err_api_invalid", request(102, "AB-CD-EFGH"));
            assertEquals(BlockActivity.class, Host.follow(1500).getClass());
        } finally {
            System.setProperty("lanvino.backend.url", backend);
            retired.stop(0);
        }
    }

    /** Binds OneTalkServer as a client under the id and registers it (what 1). */
    private void bind(String id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, OneTalkServer.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                server = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle(100);
        Map<Integer, Object> mine = new HashMap<>();
        replies.put(id, mine);
        Message register = Message.obtain(null, 1, id);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            mine.put(m.what, m.obj);
            return true;
        }));
        server.send(register);
        assertTrue(Host.waitFor(() -> id.equals(mine.get(1)), 2000));
    }

    /** Sends a what code as client one and waits for its reply. */
    private Object request(int what, Object obj) throws Exception {
        Map<Integer, Object> mine = replies.get("one");
        mine.remove(what);
        server.send(Message.obtain(null, what, obj));
        assertTrue("reply " + what, Host.waitFor(() -> mine.containsKey(what), 8000));
        return mine.get(what);
    }
}
