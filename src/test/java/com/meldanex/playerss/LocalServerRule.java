/*
 * Wraps the local server in a JUnit rule: before() starts it for the given launch mode, get()
 * hands it to the running test, and after() stops it, so every test gets its own server. get()
 * returns null until before() has run.
 */
package com.meldanex.playerss;

import org.junit.rules.ExternalResource;

import localserver.LocalServer;

/**
 * Test rule: the local server of AppLaunch.startServer(launchMode) runs during each test and is
 * stopped after it. Use as {@code @Rule public final LocalServerRule server = new LocalServerRule(0);}
 */
public class LocalServerRule extends ExternalResource {
    private final int launchMode;
    private LocalServer server;

    public LocalServerRule(int launchMode) {
        this.launchMode = launchMode;
    }

    public LocalServer get() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = AppLaunch.startServer(launchMode);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
