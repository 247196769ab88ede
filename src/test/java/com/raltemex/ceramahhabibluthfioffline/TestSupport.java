/*
 * Gives the tests a recorder for local broadcasts, a loopback HTTP server with a fixed reply, and
 * helpers that start services and read the app's service starts. A Broadcasts instance registers
 * itself with LocalBroadcastManager when constructed and keeps every matching intent in arrival
 * order. await polls all, which idles the main looper before each scan so queued local broadcasts
 * get delivered.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a recorder of local broadcasts, an HTTP server on loopback, and the
 * running of services as Android would run them.
 */
final class TestSupport
{
	/**
	 * Prefix for the keys of intent extras; a test appends the extra's own name to it.
	 */
	static final String EXTRA = "com.example.ceramahhabibluthfioffline.extra.";

	private TestSupport()
	{
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Records the local broadcasts of the given actions, in order.
	 */
	static final class Broadcasts extends BroadcastReceiver
	{
		final List<Intent> received = new ArrayList<>();

		Broadcasts(String... actions)
		{
			final IntentFilter filter = new IntentFilter();
			for (String action : actions)
			{
				filter.addAction(action);
			}
			// An intent without categories still matches; adding DEFAULT also lets intents that
			// carry CATEGORY_DEFAULT match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receiver is never unregistered, so it keeps recording for as long as the
			// application object lives.
			LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}

		Intent await(String action) throws InterruptedException
		{
			return await(action, 1);
		}

		/**
		 * Runs the main looper until the count-th broadcast of the action has come, for up to
		 * 10 s; returns it.
		 */
		Intent await(String action, int count) throws InterruptedException
		{
			// 1000 rounds of 10 ms give about 10 s. count is 1-based: await(action, 2) returns
			// found.get(1), the second matching broadcast.
			for (int i = 0; i < 1000; i++)
			{
				final List<Intent> found = all(action);
				if (found.size() >= count)
				{
					return found.get(count - 1);
				}
				Thread.sleep(10);
			}
			throw new AssertionError("No broadcast " + action + " among " + actions());
		}

		/**
		 * The broadcasts of the action that have come, once the main looper has run.
		 */
		List<Intent> all(String action)
		{
			// LocalBroadcastManager delivers through a handler on the main looper, so without this
			// idle nothing queued would reach received.
			shadowOf(Looper.getMainLooper()).idle();
			final List<Intent> found = new ArrayList<>();
			for (Intent intent : received)
			{
				if (intent.getAction().equals(action))
				{
					found.add(intent);
				}
			}
			return found;
		}

		List<String> actions()
		{
			final List<String> actions = new ArrayList<>();
			for (Intent intent : received)
			{
				// Keeps only the part after the last dot, so "x.y.DONE" becomes "DONE", which
				// shortens the failure message.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
			return actions;
		}
	}

	/**
	 * Starts an HTTP server on loopback; returns its base URL.
	 */
	static String serve(HttpHandler handler) throws IOException
	{
		// Port 0 lets the system pick a free port, and backlog 0 selects the default. The server
		// is never stopped.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	static HttpHandler respond(final int status, final String type, final byte[] body)
	{
		return new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().set("Content-Type", type);
				// The body length is sent as a fixed Content-Length; for an empty body, length 0
				// makes HttpServer use chunked encoding instead.
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
		};
	}

	/**
	 * Creates the service and hands it the intent, as Android does for startService.
	 */
	static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent)
	{
		// startCommand passes flags 0 and startId 1, as for a first start.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/**
	 * The next intent the app started a service of the class with, passing over others.
	 */
	static Intent nextStarted(Class<? extends Service> service)
	{
		Intent intent;
		do
		{
			// Each call removes one intent from the shadow's queue, so intents for other services
			// are discarded here; when the queue runs empty, the assertion fails.
			intent = shadowOf(app()).getNextStartedService();
			assertNotNull("No start of " + service.getSimpleName(), intent);
		}
		while (!intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}
}
