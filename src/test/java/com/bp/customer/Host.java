package com.bp.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import bpweb.Backend;

/** Starts the backend stand-in for a test and points the app at it through the proxy setting. */
public class Host extends ExternalResource {
	public Backend backend;

	@Override
	protected void before() throws Throwable {
		backend = Backend.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
	}

	@Override
	protected void after() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds, as the network answers. */
	public static void waitFor(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > deadline)
					fail("timed out");
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
