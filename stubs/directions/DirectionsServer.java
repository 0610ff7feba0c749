// Stand-in for the directions web service, which can't be had here: it answers a request with a
// walking route of straight legs, origin -> corner -> destination, as the encoded overview polyline.
package directions;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectionsServer
{
    private static final Pattern QUERY = Pattern.compile("origin=([-.\\d]+),([-.\\d]+)&destination=([-.\\d]+),([-.\\d]+)");

    /** Starts the stand-in on a free port of 127.0.0.1; returns its URL. */
    public static String start() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            Matcher m = QUERY.matcher(exchange.getRequestURI().getRawQuery());
            m.find();
            // The corner takes the origin's latitude and the destination's longitude, so the route
            // is an L of two straight legs, not a road route.
            String points = encode(m.group(1), m.group(2), m.group(1), m.group(4), m.group(3), m.group(4));
            // The reply holds only routes[0].overview_polyline.points, with no status or legs,
            // unlike the real service's fuller JSON.
            byte[] body = ("{\"routes\":[{\"overview_polyline\":{\"points\":\"" + points.replace("\\", "\\\\") + "\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/directions/json";
    }

    /** Each value less the one two before, in 1e-5 degrees, zig-zag signed, in 5-bit groups plus 63. */
    private static String encode(String... values)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            long delta = Math.round(Double.parseDouble(values[i]) * 1e5) - (i < 2 ? 0 : Math.round(Double.parseDouble(values[i - 2]) * 1e5));
            long zigzag = delta < 0 ? ~(delta << 1) : delta << 1;
            while (zigzag >= 0x20)
            {
                out.append((char) ((0x20 | (zigzag & 0x1f)) + 63));
                zigzag >>= 5;
            }
            out.append((char) (zigzag + 63));
        }
        return out.toString();
    }
}
