/*
 * Stand-in for the two servers that the app talks to and that can't be had here:
 *  - the stats server of analytic/Upload (POST .../goLogger/installLock): it decrypts the body with
 *    the inverse of analytic/CryptTool and the key Upload uses, URL-decodes it, prints the record
 *    line and answers 200, or 400 for a body it can't decrypt;
 *  - the download host of Util's URLs: a GET gets the file of the same name from a folder, or 404.
 * The app keeps its URLs; a run points it here with the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). For the https download URLs, startTls opens an
 * HTTPS proxy port (-Dhttps.proxyHost, -Dhttps.proxyPort) that answers each CONNECT itself, ends TLS
 * with a certificate for files.example from tls(), and hands the requests inside to the server above;
 * a run trusts that certificate with HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory()).
 * Run: java stubs/StubServer.java [port, default 8089] [folder, default stubs/files]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

	private static final String STATISTICS_DATA_ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

	// every record received, in order
	public static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File folder = new File(args.length > 1 ? args[1] : "stubs/files");
		start(port, folder);
		System.out.println("StubServer on 127.0.0.1:" + port + ", files from " + folder);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/goLogger/installLock", exchange -> {
			String record;
			try {
				record = decrypt(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				reply(exchange, 400, new byte[0]);
				return;
			}
			RECORDS.add(record);
			System.out.println("stats record: " + record);
			reply(exchange, 200, new byte[0]);
		});
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			System.out.println("GET " + exchange.getRequestURI() + (file.isFile() ? " -> " + file : " -> 404"));
			if (file.isFile()) {
				reply(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				reply(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	public static ServerSocket startTls(int port, HttpServer plain) throws Exception {
		SSLContext context = tls();
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client, context, plain.getAddress()));
				}
			} catch (IOException closed) {
				// the proxy port was closed
			}
		});
		return proxy;
	}

	private static SSLContext tls;

	// a key and certificate for files.example, made once by the JDK's keytool; the context trusts it too
	public static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("stub", ".p12");
			store.delete();
			store.deleteOnExit();
			String password = "stubpass";
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-dname", "CN=files.example", "-ext", "SAN=dns:files.example",
					"-keystore", store.getPath(), "-storepass", password).redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			keytool.waitFor();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, password.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password.toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return tls;
	}

	// the CONNECT request up to its blank line, the 200 answer, then the bytes inside TLS both ways
	private static void tunnel(Socket client, SSLContext context, InetSocketAddress plain) {
		try (client; Socket server = new Socket(plain.getAddress(), plain.getPort())) {
			InputStream in = client.getInputStream();
			StringBuilder request = new StringBuilder();
			while (request.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				request.append((char) b);
			}
			System.out.println(request.substring(0, request.indexOf("\r\n")));
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			SSLSocket inside = (SSLSocket) context.getSocketFactory().createSocket(client, null, client.getPort(), true);
			inside.setUseClientMode(false);
			daemon(() -> {
				try {
					server.getInputStream().transferTo(inside.getOutputStream());
					inside.close();
				} catch (IOException closed) {
					// the client went first
				}
			});
			inside.getInputStream().transferTo(server.getOutputStream());
		} catch (IOException closed) {
			// either side hung up
		}
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	// Base64 text -> DES (key's first 8 bytes) -> URL-decoded record line
	static String decrypt(byte[] body) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		DESKeySpec keySpec = new DESKeySpec(STATISTICS_DATA_ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8));
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim()));
		return URLDecoder.decode(new String(plain, StandardCharsets.UTF_8), "UTF-8").trim();
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
