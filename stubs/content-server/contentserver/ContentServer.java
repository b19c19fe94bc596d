/*
 * Stand-in for the publisher's servers (news feeds, magazine lists, covers, news images, magazine
 * ZIP packages and the newsletter form), which can't be reached from here. It listens on
 * 127.0.0.1, HTTP on port 80 and HTTPS on port 443, and serves by URL the files below its root
 * folder: <root>/<host><path>; where that path is a folder and the URL has a query, the file named
 * like the query inside it. A ZIP that is not there is packed from the folder of the same name.
 * Anything else is 404. Each POST is appended as a line to the post log and answered 200.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer implements HttpHandler {

	private final File root;
	private final File postLog;
	private HttpServer http;
	private HttpsServer https;

	public ContentServer(File root, File postLog) {
		this.root = root;
		this.postLog = postLog;
	}

	/** Starts both listeners; the HTTPS one with the key in the given key store. */
	public void start(File keyStoreFile, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStoreFile);
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("POST".equals(exchange.getRequestMethod())) {
			synchronized (this) {
				OutputStream log = new FileOutputStream(postLog, true);
				log.write((exchange.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
				log.close();
			}
			send(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		File file = new File(root, host + path);
		if (file.isDirectory() && query != null)
			file = new File(file, query);
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else if (file.isFile()) {
			send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		} else if (path.endsWith(".zip") && new File(file.getPath().replaceFirst("\\.zip$", "")).isDirectory()) {
			send(exchange, 200, "application/zip", zip(new File(file.getPath().replaceFirst("\\.zip$", ""))));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".jpg"))
			return "image/jpeg";
		if (name.endsWith(".zip"))
			return "application/zip";
		return "text/xml; charset=UTF-8";
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(zip, folder, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				zip.closeEntry();
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
