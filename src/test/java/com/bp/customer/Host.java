package com.bp.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bp.customer.base.BPApplication;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.util.LoginUtil;

import net.sf.json.JSONObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import bpweb.Backend;

/**
 * Starts the backend stand-in for a test and points the app at it through the proxy setting (its
 * tunnel for https), trusting the stand-in's certificate.
 */
public class Host extends ExternalResource {
	/** The seed's demo customer. */
	public static final String PHONE = "13800000001", PASSWORD = "123456";

	public Backend backend;

	@Override
	protected void before() throws Throwable {
		backend = Backend.start();
		// Plain http goes straight to the backend's port. https goes through its tunnel port. Both
		// are read by the JVM's default proxy selector.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(backend.tunnelPort()));
		// Only the certificates in this store are trusted by the default HttpsURLConnection
		// factory set below.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Backend.class.getResourceAsStream(Backend.KEY_STORE)) {
			store.load(in, Backend.KEY_STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); // holds when the JVM's default context was made earlier
	}

	@Override
	protected void after() {
		backend.stop();
	}

	/** Runs the action while nothing answers (the proxy points at a closed port) and waits for its failure toast. */
	public void offline(Runnable action) {
		// Only the https port is swapped, so plain http requests still reach the backend. If
		// waitFor fails, the port stays closed for the rest of the test.
		System.setProperty("https.proxyPort", closedPort());
		int toasts = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		System.setProperty("https.proxyPort", String.valueOf(backend.tunnelPort()));
	}

	/** A port on this machine where nothing listens. */
	public static String closedPort() {
		// The socket is closed before the port number is returned, so nothing listens on it.
		try (ServerSocket none = new ServerSocket(0)) {
			return String.valueOf(none.getLocalPort());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Pulls the list down far enough to refresh it. */
	public static void pull(View list) {
		// All events share one down time. The finger goes from y 20 to 620, a 600 px drag, at a
		// fixed x of 10.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 220 },
				{ MotionEvent.ACTION_MOVE, 620 }, { MotionEvent.ACTION_UP, 620 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}

	/** Logs the demo customer in through the app's LoginUtil. */
	public static void login() {
		// Returns only once the application reports a login.
		new LoginUtil(Robolectric.buildActivity(LoginActivity.class).setup().get(), PHONE, PASSWORD, null);
		waitFor(() -> BPApplication.getInstance().isLogined());
	}

	/** Grabs a leaflet through the app's own request, as the home tab does; returns the task id. */
	public static String grab(String leaf) {
		// Blocks until the answer arrives. json-lib's getString throws if the answer has no
		// "data".
		return JSONObject.fromObject(new EFFinalHttp().getSync(SystemConstant.DMConstant.GET_DM_NEW + "?id=" + leaf))
				.getString("data");
	}

	/** The text of the TextView with this id in an activity, a dialog or a view. */
	public static String text(Object in, int id) {
		// Anything that is not an Activity or a Dialog is cast to View. The result must be a
		// TextView that exists.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The dialog on screen that holds this view, or null. */
	public static Dialog dialogWith(int id) {
		// Robolectric's list keeps dismissed dialogs too, hence the isShowing check. The first
		// match wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null)
				return d;
		return null;
	}

	/** Waits until no progress dialog shows: the screen's requests have come back. */
	public static void settle() {
		// A screen that never showed a progress dialog counts as settled at once.
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}

	/** The next activity this one started, checked to be that screen. */
	public static Intent started(Activity from, Class<?> screen) {
		// Each call consumes one started intent. It fails if nothing was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens the screen this one started, with its intent, and waits for its requests. */
	public static <T extends Activity> T open(Activity from, Class<T> screen) {
		T a = Robolectric.buildActivity(screen, started(from, screen)).setup().get();
		settle();
		return a;
	}

	/** Runs the main looper until the condition holds, as the network answers. */
	public static void waitFor(Callable<Boolean> condition) {
		// Idles the main looper so posted callbacks and network answers run. It gives up after 15
		// s. The condition is checked before the deadline, so it gets one last chance.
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
