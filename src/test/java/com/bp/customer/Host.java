package com.bp.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bp.customer.base.BPApplication;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.util.LoginUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import bpweb.Backend;

/** Starts the backend stand-in for a test and points the app at it through the proxy setting. */
public class Host extends ExternalResource {
	/** The seed's demo customer. */
	public static final String PHONE = "13800000001", PASSWORD = "123456";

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

	/** Logs the demo customer in through the app's LoginUtil. */
	public static void login() {
		new LoginUtil(Robolectric.buildActivity(LoginActivity.class).setup().get(), PHONE, PASSWORD, null);
		waitFor(() -> BPApplication.getInstance().isLogined());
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
