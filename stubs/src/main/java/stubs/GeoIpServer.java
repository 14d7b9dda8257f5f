package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the geo-IP web service that MyIpAddress asks (system property geoip.url). GET
 * /geo-ip/ip answers the caller's address as this server sees it, with the country and city of the
 * first row of geoip.csv whose prefix that address starts with. Any other path answers 404.
 * Usage: GeoIpServer PORT
 */
public class GeoIpServer {

  public static void main(String[] args) throws IOException {

    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("Geo-IP stand-in on http://localhost:" + server.getAddress().getPort() + "/geo-ip/ip");
  }

  public static HttpServer start(int port) throws IOException {

    List<String[]> table = new ArrayList<>();
    BufferedReader in = new BufferedReader(new InputStreamReader(GeoIpServer.class.getResourceAsStream("/geoip.csv"), StandardCharsets.UTF_8));
    in.readLine();
    for (String line; (line = in.readLine()) != null; ) {
      table.add(line.split(","));
    }
    in.close();

    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", exchange -> answer(exchange, table));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, List<String[]> table) throws IOException {

    if (!exchange.getRequestURI().getPath().equals("/geo-ip/ip")) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }

    String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
    JSONObject json = new JSONObject().put("ip", ip);
    for (String[] row : table) {
      if (ip.startsWith(row[0])) {
        json.put("country_code", row[1]).put("country_name", row[2]).put("city", row[3]);
        break;
      }
    }

    byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
