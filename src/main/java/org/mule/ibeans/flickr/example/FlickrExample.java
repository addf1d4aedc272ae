package org.mule.ibeans.flickr.example;

import java.util.Arrays;

import org.apache.commons.beanutils.BeanUtils;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.ibeans.flickr.FlickrIBean;

/**
 * Does Mule's part for one job: starts a Mule context, registers a FlickrIBean, configures the
 * job's message processor and sends one message through it, printing the result's payload.
 * <p>
 * Usage: FlickrExample JOB [NAME=VALUE]... where JOB is search, searchTags, getPhotoURL or
 * getPhoto, and each NAME=VALUE sets a property of that job's processor; a value may be a Mule
 * expression such as #[2+3]. The system properties flickr.apiKey, flickr.restUrl and
 * flickr.photoUrl configure the bean; one that is unset keeps the bean's default.
 */
public class FlickrExample
{
    public static void main(String[] args) throws Exception
    {
        MuleContext context = new DefaultMuleContextFactory().createMuleContext();
        context.start();
        try
        {
            FlickrIBean bean = new FlickrIBean();
            for (String name : new String[] {"apiKey", "restUrl", "photoUrl"})
            {
                String value = System.getProperty("flickr." + name);
                if (value != null)
                {
                    BeanUtils.setProperty(bean, name, value);
                }
            }
            // Registered before run, because the processor looks for its FlickrIBean in the
            // registry when it is initialised.
            context.getRegistry().registerObject("flickr", bean);
            // args[0] names the job and the remaining arguments are NAME=VALUE pairs; with no
            // arguments this throws before any job runs.
            System.out.println(run(context, args[0], Arrays.copyOfRange(args, 1, args.length)).getMessage().getPayload());
        }
        finally
        {
            // Disposed in finally so the context stops even when the job throws.
            context.dispose();
        }
    }

    /**
     * Creates the job's processor, sets each NAME=VALUE through its setter as Mule's XML
     * configuration would, lets it find its FlickrIBean in the context's registry and sends one
     * message through it, the way a flow runs one processor.
     */
    public static MuleEvent run(MuleContext context, String job, String... properties) throws Exception
    {
        // searchTags gives org.mule.ibeans.flickr.config.SearchTagsMessageProcessor. An empty job
        // name throws at charAt(0).
        String className = "org.mule.ibeans.flickr.config." + Character.toUpperCase(job.charAt(0)) + job.substring(1) + "MessageProcessor";
        MessageProcessor processor = (MessageProcessor) Class.forName(className).newInstance();
        for (String property : properties)
        {
            String[] nameValue = property.split("=", 2);
            BeanUtils.setProperty(processor, nameValue[0], nameValue[1]);
        }
        ((MuleContextAware) processor).setMuleContext(context);
        ((Initialisable) processor).initialise();
        return processor.process(new DefaultMuleEvent(new DefaultMuleMessage("", context), MessageExchangePattern.REQUEST_RESPONSE, new Flow("flickr", context)));
    }
}
