// Stand-in for the crash log server, which can't be had: takes the multipart POST /upload that
// CrashHandler.uploadFile sends, stores the file under its sent name in a folder, and answers a
// first line naming what it stored. Run: java stubs/crashserver/CrashServer.java PORT FOLDER
package crashserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public final class CrashServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crash server on 127.0.0.1:" + args[0] + "/upload, storing in " + args[1]);
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, "ISO-8859-1");
            int nameStart = text.indexOf("filename=\"") + 10;
            String fileName = new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName();
            int start = text.indexOf("\r\n\r\n", nameStart) + 4;
            try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
                out.write(body, start, text.lastIndexOf(boundary) - start);
            }
            byte[] answer = ("stored " + fileName + "\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            System.out.println("stored " + new File(folder, fileName));
        });
        server.start();
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
