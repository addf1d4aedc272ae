/*
 * FlickrStub is a replacement for Flickr's servers, not Flickr itself, for machines that can't
 * reach them. It answers flickr.photos.search on /services/rest/ and serves, for each photo of
 * stubs/photos.txt, a blank JPEG of the stored size at /<server>/<id>_<secret>.jpg.
 * Run it from the project folder: java stubs/FlickrStub.java PORT API_KEY
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FlickrStub
{
    private static final int ID = 0, OWNER = 1, SECRET = 2, SERVER = 3, TITLE = 4, TAGS = 5, WIDTH = 6, HEIGHT = 7;

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("FlickrStub listening on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the replacement on this machine's loopback address, port 0 taking a free port; the
     * server returned tells the port and is stopped with stop(0).
     */
    public static HttpServer start(int port, final String apiKey) throws IOException
    {
        final List<String[]> photos = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("stubs", "photos.txt"), StandardCharsets.UTF_8))
        {
            if (!line.startsWith("#"))
            {
                photos.add(line.split("\\|"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/services/rest/"))
            {
                String xml = search(query(exchange.getRequestURI().getRawQuery()), apiKey, photos);
                respond(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (String[] photo : photos)
            {
                if (path.equals("/" + photo[SERVER] + "/" + photo[ID] + "_" + photo[SECRET] + ".jpg"))
                {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    BufferedImage blank = new BufferedImage(Integer.parseInt(photo[WIDTH]), Integer.parseInt(photo[HEIGHT]), BufferedImage.TYPE_INT_RGB);
                    ImageIO.write(blank, "jpg", jpeg);
                    respond(exchange, 200, "image/jpeg", jpeg.toByteArray());
                    return;
                }
            }
            respond(exchange, 404, "text/plain", ("No photo at " + path).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    /**
     * Answers flickr.photos.search the way Flickr does: the photos whose title or tags contain
     * text, or that carry any (tag_mode "all": all) of the comma-separated tags, one page of them.
     */
    static String search(Map<String, String> query, String apiKey, List<String[]> photos)
    {
        if (!apiKey.equals(query.get("api_key")))
        {
            return "<rsp stat=\"fail\"><err code=\"100\" msg=\"Invalid API Key (Key not found)\"/></rsp>";
        }
        if (!"flickr.photos.search".equals(query.get("method")))
        {
            return "<rsp stat=\"fail\"><err code=\"112\" msg=\"Method &quot;" + escape(String.valueOf(query.get("method"))) + "&quot; not found\"/></rsp>";
        }
        String text = query.containsKey("text") ? query.get("text").toLowerCase() : null;
        List<String> tags = query.containsKey("tags") ? Arrays.asList(query.get("tags").toLowerCase().trim().split("\\s*,\\s*")) : null;
        boolean all = "all".equals(query.get("tag_mode"));
        List<String[]> selected = new ArrayList<String[]>();
        for (String[] photo : photos)
        {
            List<String> photoTags = Arrays.asList(photo[TAGS].toLowerCase().split(" "));
            // Free text is matched only against title and tags here, while Flickr's text search
            // also looks at the description.
            if (text != null && !photo[TITLE].toLowerCase().contains(text) && !photo[TAGS].toLowerCase().contains(text))
            {
                continue;
            }
            if (tags != null && (all ? !photoTags.containsAll(tags) : Collections.disjoint(photoTags, tags)))
            {
                continue;
            }
            selected.add(photo);
        }
        // Any per_page value is taken as given; Flickr caps it at 500.
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : 100;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        StringBuilder xml = new StringBuilder(String.format("<rsp stat=\"ok\"><photos page=\"%d\" pages=\"%d\" perpage=\"%d\" total=\"%d\">",
            page, (selected.size() + perPage - 1) / perPage, perPage, selected.size()));
        for (int i = (page - 1) * perPage; i < Math.min(page * perPage, selected.size()); i++)
        {
            String[] photo = selected.get(i);
            xml.append(String.format("<photo id=\"%s\" owner=\"%s\" secret=\"%s\" server=\"%s\" title=\"%s\"/>",
                photo[ID], photo[OWNER], photo[SECRET], photo[SERVER], escape(photo[TITLE])));
        }
        return xml.append("</photos></rsp>").toString();
    }

    static Map<String, String> query(String rawQuery) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return query;
    }

    static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
