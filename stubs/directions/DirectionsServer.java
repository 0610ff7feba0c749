// Stand-in for the directions web service (a server that can't be had here): it answers a
// directions request with a walking route of straight legs, origin -> corner -> destination,
// as the overview polyline in the encoded-polyline format.
package directions;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DirectionsServer
{
    /** Starts the stand-in on 127.0.0.1 at the given port (0: a free one); returns its URL. */
    public static String start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange ->
        {
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
            {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String[] from = query.get("origin").split(",");
            String[] to = query.get("destination").split(",");
            double[][] route = {
                { Double.parseDouble(from[0]), Double.parseDouble(from[1]) },
                { Double.parseDouble(from[0]), Double.parseDouble(to[1]) },
                { Double.parseDouble(to[0]), Double.parseDouble(to[1]) } };
            String points = encode(route).replace("\\", "\\\\");
            byte[] body = ("{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + points + "\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json";
    }

    /** Each value is the difference from the last in 1e-5 degrees, zig-zag signed, in 5-bit groups plus 63. */
    static String encode(double[][] route)
    {
        StringBuilder out = new StringBuilder();
        long[] last = new long[2];
        for (double[] point : route)
        {
            for (int d = 0; d < 2; d++)
            {
                long value = Math.round(point[d] * 1e5);
                long delta = value - last[d];
                last[d] = value;
                long zigzag = delta < 0 ? ~(delta << 1) : delta << 1;
                while (zigzag >= 0x20)
                {
                    out.append((char) ((0x20 | (zigzag & 0x1f)) + 63));
                    zigzag >>= 5;
                }
                out.append((char) (zigzag + 63));
            }
        }
        return out.toString();
    }
}
