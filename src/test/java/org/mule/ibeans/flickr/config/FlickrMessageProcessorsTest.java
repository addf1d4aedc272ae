/*
 * Tests each Flickr message processor end to end against the local stub, mostly by driving it
 * through FlickrExample.run just as the command line does. The stub server is started once for the
 * whole class, while each test gets its own started Mule context with a FlickrIBean registered as
 * "flickr" whose REST and photo addresses both point at the stub. The assertions cover the XML,
 * URLs and images the processors return, how a property expression that evaluates to null is
 * treated, how the bean is found in the registry, and how failures and null results come out.
 */
package org.mule.ibeans.flickr.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.ibeans.flickr.FlickrIBean;
import org.mule.ibeans.flickr.example.FlickrExample;
import org.mule.transport.NullPayload;

import com.sun.net.httpserver.HttpServer;

import stubs.FlickrStub;

/**
 * Runs the processors as the example joins them: a started Mule context whose registry holds one
 * FlickrIBean pointed at the Flickr replacement in stubs/, which holds the photos of
 * stubs/photos.txt.
 */
public class FlickrMessageProcessorsTest
{
    /**
     * Shared by all tests: it is started once in startFlickrStub and stopped once in
     * stopFlickrStub.
     */
    private static HttpServer flickrStub;

    private static String host;

    /** An expression that evaluates to null: the message carries no such header. */
    private static final String MISSING_HEADER = "#[message.inboundProperties.missing]";

    /**
     * A new context for each test, so that registry changes, as in
     * theBeanIsTheOneSetOrTheOnlyOneInTheRegistry, don't carry over into other tests.
     */
    private MuleContext context;

    @BeforeClass
    public static void startFlickrStub() throws Exception
    {
        // Port 0 lets the system pick a free port. The key must equal the bean's apiKey set in
        // flickr(), or the stub answers every search with error 100.
        flickrStub = FlickrStub.start(0, "test-key");
        host = "http://localhost:" + flickrStub.getAddress().getPort();
    }

    @AfterClass
    public static void stopFlickrStub()
    {
        flickrStub.stop(0);
    }

    @Before
    public void startMule() throws Exception
    {
        context = new DefaultMuleContextFactory().createMuleContext();
        context.start();
        // The name "flickr" matters: the registry test unregisters this bean by that name.
        context.getRegistry().registerObject("flickr", flickr(host));
    }

    @After
    public void stopMule()
    {
        context.dispose();
    }

    /**
     * Only the photo host varies, so a second bean can be told apart by the addresses it builds;
     * the REST address always points at the stub.
     */
    private static FlickrIBean flickr(String photoHost)
    {
        FlickrIBean bean = new FlickrIBean();
        bean.setApiKey("test-key");
        // The stub answers REST calls only on this exact path, so the trailing slash is needed.
        bean.setRestUrl(host + "/services/rest/");
        bean.setPhotoUrl(photoHost);
        return bean;
    }

    private Object payload(String job, String... properties) throws Exception
    {
        return FlickrExample.run(context, job, properties).getMessage().getPayload();
    }

    /**
     * perPage and page are given as Strings and reach the bean as Integers; an expression that
     * evaluates to null is passed on as null, like an unset property.
     */
    @Test
    public void searchGivesThatPageOfTheMatchingPhotos() throws Exception
    {
        // Four photos match "cat". With 3 per page, pages = (4 + 3 - 1) / 3 = 2, and page 2 holds
        // only the fourth match, 5206, while 5204 falls on page 1.
        String xml = (String) payload("search", "text=cat", "perPage=3", "page=2");
        assertTrue(xml, xml.contains("<photos page=\"2\" pages=\"2\" perpage=\"3\" total=\"4\">"));
        assertTrue(xml, xml.contains("<photo id=\"5206\""));
        assertFalse(xml, xml.contains("<photo id=\"5204\""));
        // An unset perPage reaches Flickr as no per_page at all, so equal answers show that a null
        // expression is treated as unset.
        assertEquals(payload("search", "text=cat"), payload("search", "text=cat", "perPage=" + MISSING_HEADER));
    }

    @Test
    public void searchTagsMatchesAllOrAnyOfTheTags() throws Exception
    {
        String all = (String) payload("searchTags", "tags=cat,dog", "tagMode=all");
        assertTrue(all, all.contains("total=\"1\"") && all.contains("<photo id=\"5202\""));
        String any = (String) payload("searchTags", "tags=cat,dog", "tagMode=any");
        assertTrue(any, any.contains("total=\"4\"") && any.contains("<photo id=\"5205\""));
        // The stub treats any tag_mode other than "all" as "any", so a null tagMode must give the
        // same answer as "any".
        assertEquals(any, payload("searchTags", "tags=cat,dog", "tagMode=" + MISSING_HEADER));
    }

    @Test
    public void getPhotoURLGivesTheAddressOnThePhotoHost() throws Exception
    {
        assertEquals(host + "/4012/5201_a1b2c3d4e5.jpg", payload("getPhotoURL", "server=4012", "id=5201", "secret=a1b2c3d4e5"));
        assertEquals(payload("getPhotoURL", "server=4012", "id=5201"), payload("getPhotoURL", "server=4012", "id=5201", "secret=" + MISSING_HEADER));
    }

    @Test
    public void getPhotoGivesTheImageOfTheStoredSize() throws Exception
    {
        // The stub serves a blank JPEG of the size stored for this photo, here 500 by 375.
        BufferedImage image = (BufferedImage) payload("getPhoto", "photoUrl=" + host + "/4013/5204_9f8e7d6c5b.jpg");
        assertEquals(500, image.getWidth());
        assertEquals(375, image.getHeight());
        try
        {
            // With no address, the processor's failure must reach the caller as a
            // MessagingException.
            payload("getPhoto", "photoUrl=" + MISSING_HEADER);
            fail("no address to read");
        }
        catch (MessagingException expected)
        {
        }
    }

    @Test
    public void aWholeExpressionKeepsItsTypeAndAnEmbeddedOneGivesAString() throws Exception
    {
        SearchMessageProcessor processor = new SearchMessageProcessor();
        processor.setMuleContext(context);
        processor.initialise();
        DefaultMuleMessage message = new DefaultMuleMessage("", context);
        // A whole expression keeps its Integer result, 5, while text around an embedded expression
        // turns the result into the String "page 5".
        assertEquals(5, processor.evaluateExpressionCandidate("#[2+3]", message));
        assertEquals("page 5", processor.evaluateExpressionCandidate("page #[2+3]", message));
    }

    @Test
    public void theBeanIsTheOneSetOrTheOnlyOneInTheRegistry() throws Exception
    {
        // A second FlickrIBean makes the registry lookup ambiguous, so initialising the processor
        // must fail.
        context.getRegistry().registerObject("other", flickr("http://photos.example"));
        try
        {
            payload("getPhotoURL");
            fail("two FlickrIBeans in the registry");
        }
        catch (InitialisationException expected)
        {
        }

        GetPhotoURLMessageProcessor processor = new GetPhotoURLMessageProcessor();
        // A bean set directly is used even while two beans are registered; the photos.example host
        // in the result proves that this bean, not a registered one, was used.
        processor.setObject(flickr("http://photos.example"));
        processor.setServer("4012");
        processor.setId("5201");
        processor.setSecret("a1b2c3d4e5");
        processor.setMuleContext(context);
        processor.initialise();
        MuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage("", context), MessageExchangePattern.REQUEST_RESPONSE, new Flow("flickr", context));
        assertEquals("http://photos.example/4012/5201_a1b2c3d4e5.jpg", processor.process(event).getMessage().getPayload());

        // With both beans gone, the lookup finds none and initialisation must fail again.
        context.getRegistry().unregisterObject("flickr");
        context.getRegistry().unregisterObject("other");
        try
        {
            payload("getPhotoURL");
            fail("no FlickrIBean in the registry");
        }
        catch (InitialisationException expected)
        {
        }
    }

    @Test(expected = MessagingException.class)
    public void aFailedCallComesOutAsMessagingException() throws Exception
    {
        // The wrong secret matches no stored photo, so the stub answers 404 and the IOException
        // from reading the image comes out as a MessagingException.
        payload("getPhoto", "photoUrl=" + host + "/4012/5201_wrong.jpg");
    }

    @Test
    public void aNullResultGivesANullPayload() throws Exception
    {
        // The REST path with no query returns the stub's error XML rather than an image, so
        // ImageIO.read gives null, and that null must become NullPayload.
        assertEquals(NullPayload.getInstance(), payload("getPhoto", "photoUrl=" + host + "/services/rest/"));
    }
}
