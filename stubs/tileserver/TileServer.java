/*
 * Stand-in for the tile services (OpenStreetMap and Ordnance Survey), outside servers that can't be
 * reached here. It is an HTTP proxy on 127.0.0.1: run the map viewer with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and each tile request is answered with a PNG of
 * that service's tile size (250 px for the Ordnance Survey path, else 256), in a colour computed
 * from the request path, with the path written on it.
 *
 * Start: java stubs/tileserver/TileServer.java [PORT]   (8089 when no port is given)
 */
package tileserver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TileServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A proxy gets the whole URL; its path names the tile.
                String path = exchange.getRequestURI().getPath();
                int size = path.startsWith("/osmapapi/") ? 250 : 256;
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(new Color(path.hashCode() & 0x7f7f7f | 0x808080));
                g.fillRect(0, 0, size, size);
                g.setColor(Color.BLACK);
                g.drawRect(0, 0, size - 1, size - 1);
                int y = 20;
                for (String part : path.split("/")) {
                    g.drawString(part, 10, y);
                    y += 20;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, out.size());
                exchange.getResponseBody().write(out.toByteArray());
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Tile server stand-in listening on 127.0.0.1:" + port);
    }
}
