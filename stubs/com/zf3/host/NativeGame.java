/*
 * Each shadowed AndroidGarlador callback prints a line and appends its argument (null if it has
 * none) to the list kept under its method name in received. onShares first drains its iterator
 * into a list.
 */
package com.zf3.host;

import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;

import com.zf3.garlador.AndroidGarlador;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native game, which can't be had here: a Robolectric shadow of AndroidGarlador's
 * native methods. It prints and keeps what the game receives, by method name.
 */
@Implements(AndroidGarlador.class)
public class NativeGame {
    public static final Map<String, List<Object>> received = new ConcurrentHashMap<>();

    private static void receive(String method, Object value) {
        System.out.println("[game] " + method + (value == null ? "" : ": " + value));
        received.computeIfAbsent(method, k -> new ArrayList<>()).add(value);
    }

    public static List<Object> get(String method) {
        return received.getOrDefault(method, new ArrayList<>());
    }

    @Implementation
    protected void linkClicked(LinkClickedEvent event) {
        receive("linkClicked", event);
    }

    @Implementation
    protected void onShares(Iterator shares) {
        List<Object> list = new ArrayList<>();
        shares.forEachRemaining(list::add);
        receive("onShares", list);
    }

    @Implementation
    protected void onUserId(String userId) {
        receive("onUserId", userId);
    }

    @Implementation
    protected void receivedShareOpened(ReceivedShareOpenedEvent event) {
        receive("receivedShareOpened", event);
    }

    @Implementation
    protected void sentShareOpened(SentShareOpenedEvent event) {
        receive("sentShareOpened", event);
    }

    @Implementation
    protected void shareCompleted() {
        receive("shareCompleted", null);
    }

    @Implementation
    protected void shareDismissed() {
        receive("shareDismissed", null);
    }

    @Implementation
    protected void sharePossiblyCompleted() {
        receive("sharePossiblyCompleted", null);
    }
}
