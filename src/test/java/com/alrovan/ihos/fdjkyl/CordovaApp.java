/*
 * Test harness that starts MainActivity under Robolectric with the app's own launch intent and
 * reaches the Cordova plugins its web view created. start first clears the push classes' static
 * caches. send calls a plugin's execute with a CallbackContext that only stores the result, and
 * exec pairs send with waitFor, which idles the main looper until the result arrives. Server is a
 * loopback HTTP endpoint the tests aim push and download URLs at; it records each request's path
 * and decoded form.
 */
package com.alrovan.ihos.fdjkyl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alrovan.mobile.basepush.ProperPushSdk;
import com.alrovan.mobile.utils.MyPushUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher does and runs plugin actions through the plugins that Cordova made. */
public final class CordovaApp {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final CordovaWebView webView;

	private CordovaApp(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		// Looks up the view with id 100 and reads the CordovaWebView from it. If no view has that
		// id, this line throws a NullPointerException while the harness is being built.
		this.webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
	}

	public static CordovaApp start() {
		// the push classes cache their stores statically; Robolectric keeps statics from test to test
		ReflectionHelpers.setStaticField(MyPushUtils.class, "properPushSdk", null);
		ReflectionHelpers.setStaticField(MyPushUtils.class, "storeFile", null);
		ReflectionHelpers.setStaticField(ProperPushSdk.class, "storeFile", null);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup drives the activity through create, start, post-create, resume and visible, so the
		// web view and its plugins exist before the constructor reads them.
		return new CordovaApp(Robolectric.buildActivity(MainActivity.class, launch).setup());
	}

	public CordovaPlugin plugin(String service) {
		// Gives null for a service name with no plugin entry; send would then fail with a
		// NullPointerException.
		return webView.getPluginManager().getPlugin(service);
	}

	/** Runs one action as the web page would; its result arrives later in the reference. */
	public AtomicReference<PluginResult> send(String service, String action, String jsonArgs) {
		AtomicReference<PluginResult> result = new AtomicReference<>();
		// Overrides sendPluginResult so results land in the reference instead of going to the web
		// view. If a plugin sends several results, the last one wins.
		CallbackContext callback = new CallbackContext("test", webView) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result.set(pluginResult);
			}
		};
		try {
			// execute returns false for an unknown action, which becomes a test failure. A
			// JSONException from bad arguments is wrapped the same way.
			if (!plugin(service).execute(action, jsonArgs, callback)) {
				throw new AssertionError("action not found: " + action);
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		// The reference may still be empty here when the action answers later from another thread;
		// exec waits for it.
		return result;
	}

	/** Runs one action as the web page would and waits for its result. */
	public PluginResult exec(String service, String action, String jsonArgs) throws Exception {
		AtomicReference<PluginResult> result = send(service, action, jsonArgs);
		// Returns as soon as any result is set, so an action that sends more than one result
		// returns whichever one has been stored by then.
		waitFor(() -> result.get() != null);
		return result.get();
	}

	/** Idles the main looper until the condition holds, ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10000 ms of wall-clock time. The condition is checked after each idle,
		// so work that background threads posted to the main looper has run before the check.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that becomes true on
			// the last pass still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Sleeping 20 ms gives background threads time to post before the next idle.
			Thread.sleep(20);
		}
	}

	/** An HTTP server on 127.0.0.1 that answers every path with the given bytes and records form posts. */
	public static final class Server implements AutoCloseable {
		public final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
		public final List<String> paths = new CopyOnWriteArrayList<>();
		private final HttpServer server;

		public Server(byte[] answer) throws Exception {
			// Port 0 asks the system for a free port, which url() reads back. A backlog of 0 means
			// the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> form = new LinkedHashMap<>();
				// Only the body is parsed, and pairs without '=' are skipped. For the body
				// a=1&b=&c the form is {a=1, b=}, and an empty body gives an empty form.
				for (String pair : body.split("&")) {
					if (pair.contains("=")) {
						form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
					}
				}
				// A length of 0 switches HttpServer to chunked encoding, which for an empty answer
				// still sends no body bytes.
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(answer);
				}
				// Path and form are recorded only after the response is written, so a client can
				// see its answer before the request shows up here. That is why tests poll these
				// lists.
				paths.add(exchange.getRequestURI().getPath());
				forms.add(form);
			});
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort();
		}

		@Override
		public void close() {
			// stop(0) closes the server at once, without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
