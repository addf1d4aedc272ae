package org.mule.ibeans.flickr;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Calls Flickr's REST API and photo host for the message processors in
 * {@link org.mule.ibeans.flickr.config}. The API key and both addresses are bean properties, so
 * the bean is configured the way a Mule or Spring bean is; the addresses default to Flickr's.
 */
public class FlickrIBean
{
    protected String apiKey;

    /**
     * A query is appended with '?', so restUrl must not carry a query of its own.
     */
    protected String restUrl = "https://api.flickr.com/services/rest/";

    protected String photoUrl = "https://live.staticflickr.com";

    /**
     * Runs flickr.photos.search on text and returns Flickr's XML answer; a null argument is left
     * out, so Flickr applies its own default.
     */
    public String search(String text, Integer perPage, Integer page) throws IOException
    {
        return call("method", "flickr.photos.search", "api_key", apiKey, "text", text, "per_page", perPage, "page", page);
    }

    /**
     * Runs flickr.photos.search on comma-separated tags, matching any of them or, with tagMode
     * "all", all of them, and returns Flickr's XML answer.
     */
    public String searchTags(String tags, String tagMode) throws IOException
    {
        return call("method", "flickr.photos.search", "api_key", apiKey, "tags", tags, "tag_mode", tagMode);
    }

    /**
     * Builds the photo's address on the photo host, with no network call, so that it can be
     * handed to {@link #getPhoto(String)}.
     */
    public String getPhotoURL(String server, String id, String secret)
    {
        // Server 4012, id 5201 and secret a1b2c3d4e5 give photoUrl + "/4012/5201_a1b2c3d4e5.jpg".
        // photoUrl needs no trailing '/', and a null part is written as "null".
        return photoUrl + "/" + server + "/" + id + "_" + secret + ".jpg";
    }

    /**
     * Reads the image at photoUrl; null when what it serves is no image that ImageIO reads.
     */
    public BufferedImage getPhoto(String photoUrl) throws IOException
    {
        return ImageIO.read(new URL(photoUrl));
    }

    /**
     * GETs the REST endpoint with each name-value pair whose value is not null, URL-encoded as
     * UTF-8, and returns the response body.
     */
    protected String call(Object... parameters) throws IOException
    {
        StringBuilder query = new StringBuilder();
        // Parameters alternate name and value, so their count must be even. Only values are
        // encoded; names must already be URL-safe.
        for (int i = 0; i < parameters.length; i += 2)
        {
            if (parameters[i + 1] != null)
            {
                query.append(query.length() == 0 ? '?' : '&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1].toString(), "UTF-8"));
            }
        }
        InputStream body = new URL(restUrl + query).openStream();
        try
        {
            return IOUtils.toString(body, "UTF-8");
        }
        finally
        {
            // Closed in finally so the connection's stream is released even when reading the body
            // fails.
            body.close();
        }
    }

    public void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    public void setRestUrl(String restUrl)
    {
        this.restUrl = restUrl;
    }

    public void setPhotoUrl(String photoUrl)
    {
        this.photoUrl = photoUrl;
    }
}
