package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import stubserver.PlatformServer;

/** Social calls against the stand-in, through callbacks that keep what they are called with. */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialCalls {
    protected PlatformServer server;
    private String called;
    private Object[] args;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        server = PlatformServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the SDK as Aki (user 1001). */
    protected void start() {
        Sdk.start(server, "device-aki");
    }

    /** A callback of the interface; the next ok() or error() waits for it. */
    protected <T> T cb(Class<T> type) {
        called = null;
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            args = a;
            called = m.getName();
            return null;
        }));
    }

    /** The argument at i of the callback's onSuccess (null when it has none). */
    @SuppressWarnings("unchecked")
    protected <T> T ok(int i) {
        Sdk.await(() -> called != null);
        assertEquals("onSuccess", called);
        return args == null ? null : (T) args[i];
    }

    protected int error() {
        Sdk.await(() -> called != null);
        assertEquals("onError", called);
        return ((Error) args[0]).getCode();
    }

    protected int total() {
        return ((PagingResult) ok(1)).getTotal();
    }

    protected static <T> List<String> each(List<T> items, Function<T, String> f) {
        List<String> strings = new ArrayList<>();
        items.forEach(t -> strings.add(f.apply(t)));
        return strings;
    }

    protected static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
