// Stand-in for the app's data update server, which can't be reached from here. It answers on this
// machine: a request for a .zip gets a zip of the data files of a directory (the build's raw files,
// "<name>.gzip" served as "<name>.db", as the app stores them), any other request the version
// answer {"d": "<date>"}. The app reaches it through the JVM's standard proxy settings
// (http.proxyHost / http.proxyPort), so no address of the real server is needed.
package com.pelmetro.businfo.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
	private final HttpServer mServer;

	/** Serves the data files of {@code dir} as the update of {@code date} (yyyy-M-d) on a free local port. */
	public UpdateServer(final String date, final File dir) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", (HttpExchange exchange) -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? zip(dir)
					: ("{\"d\":\"" + date + "\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** An ordinary zip: deflated entries, whose sizes follow their data rather than stand in their headers. */
	static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			File[] files = dir.listFiles();
			Arrays.sort(files);
			for (File f : files) {
				zos.putNextEntry(new ZipEntry(f.getName().replaceAll("\\.gzip$", ".db")));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}
}
