package avid;

import static org.junit.Assert.assertEquals;

import com.brivonia.radio.ModemEnd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * avid.SimpleConnectionFrameworkDemo: starts the GPRS radio (modem played at the other end of a
 * socat pair), then makes an HTTP GET through javax.microedition.io.Connector to the host, port
 * and path of its command line, here a local HTTP server.
 */
public class SimpleConnectionFrameworkDemoTest
{
	@Test
	public void httpGetThroughConnector() throws Exception
	{
		final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port on the loopback address; the test reads it back
		// from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				// Runs on the server's thread; the test takes the request from the queue.
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				byte[] body = "bench-reply\n".getBytes();
				// The body length is known, so it is sent as a fixed Content-Length rather than
				// chunked.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();

		// Resources close in reverse order: the program is killed before the modem end goes away.
		try (ModemEnd modem = new ModemEnd("SimpleConnectionFrameworkDemoTest");
				BenchProgram p = new BenchProgram(modem.codeEnd, "avid.SimpleConnectionFrameworkDemo",
						"127.0.0.1", String.valueOf(server.getAddress().getPort()), "/bench/page"))
		{
			// The expects must come in this order, since await consumes the lines it skips.
			p.expect("HTTP GET on 127.0.0.1:" + server.getAddress().getPort() + " /bench/page");
			assertEquals("GET /bench/page", requests.poll(15, TimeUnit.SECONDS));
			p.expect("HTTP Response");
			p.expect("bench-reply");
			p.expect("Exiting");
			assertEquals(0, p.exitCode());
		}
		finally
		{
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
