/*
 * Calls FlickrIBean.searchTags once per Mule event, passing tags and a tag mode that are resolved
 * as Strings from configured templates. The container calls setMuleContext and then initialise,
 * which takes the expression manager from the context and looks up the bean in the registry if
 * setObject gave none. For each event, process evaluates every non-null template against the
 * message, converts the result to String through registry transformers where needed, invokes the
 * bean, and wraps the returned value as the next event.
 */
package org.mule.ibeans.flickr.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.ibeans.flickr.FlickrIBean;
import org.mule.transformer.TransformerTemplate;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.TemplateParser;

/**
 * Message processor invoking {@link FlickrIBean#searchTags(String, String) FlickrIBean#searchTags}.
 */
public class SearchTagsMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware
{


    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Target of every searchTags call; null until set or until it is found during initialise.
     */
    protected FlickrIBean object;

    /**
     * Tags template, which may be a literal, a Mule expression string, or a nested array,
     * collection or map of these; it is resolved per event.
     */
    protected Object tags;

    /**
     * Tag-mode template, resolved per event and converted to String; if it is left null,
     * searchTags receives null.
     */
    protected Object tagMode;

    /**
     * Mule-style expression delimiters; a string that both starts and ends with them counts as one
     * whole expression.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();

    /**
     * Assigned in initialise; evaluateExpressionCandidate uses it for every string template.
     */
    protected ExpressionManager expressionManager;

    protected MuleContext muleContext;

    /**
     * A bean set through setObject wins; the registry is searched only when none was set.
     */
    public void initialise() throws InitialisationException {
        if (object == null) {
            lookupObjectInstance();
        }
        expressionManager = muleContext.getExpressionManager();
    }

    /**
     * A RegistrationException from the lookup is reported as several registered instances, and a
     * null result as none; either way initialisation fails, so a running processor always has a
     * bean.
     */
    protected void lookupObjectInstance() throws InitialisationException {
        if(logger.isDebugEnabled())
        {
            logger.debug(String.format("No object instance specified.  Looking up single instance of type %s in mule registry", FlickrIBean.class));
        }
        try {
            object = muleContext.getRegistry().lookupObject(FlickrIBean.class);
        } catch (RegistrationException e) {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FlickrIBean.class)),this );
        }

        if (object == null) {
            throw new InitialisationException(CoreMessages.initialisationFailure( String.format("No instance of '%s' was found in the registry", FlickrIBean.class)),this );
        }
    }


    /**
     * Both arguments are resolved first, and resolution failures become MessagingException before
     * searchTags runs. Any exception from the call or from building the result is wrapped with a
     * failedToInvoke message that carries the bean's toString.
     */
    public MuleEvent process(MuleEvent event) throws MuleException
    {

        MuleMessage message = event.getMessage();
        MuleEvent resultEvent = event;

        // These locals shadow the template fields, so this.tags is the template and tags is its
        // resolved value.
        String tags = null;
        String tagMode = null;


        try
        {
                        if(this.tags!=null) {
                    // For example, with the Mule-style pattern, "#[payload]" is evaluated as one
                    // expression, while "cats #[payload]" is parsed as text with the expression's
                    // value substituted in.
                    tags = transformArgument(evaluateExpressionCandidate(this.tags, message), String.class);
                }
                            if(this.tagMode!=null) {
                    tagMode = transformArgument(evaluateExpressionCandidate(this.tagMode, message), String.class);
                }


        } catch (TransformerException e) {
            throw new MessagingException(event, e);
        }  catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }

        try
        {
                        // Null arguments are passed through unchanged when their templates were
                        // unset or resolved to null.
                        Object result = object.searchTags(tags, tagMode);
                        resultEvent = createResultEvent(event, result);

                } catch (Exception e)
        {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }


        return resultEvent;
    }

    /**
     * Runs one caller-supplied template through evaluation and conversion to the given type,
     * wrapping checked failures with the event.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type) throws MessagingException
        {
        MuleMessage message = event.getMessage();
        try
        {
            return transformArgument(evaluateExpressionCandidate(template, message), type);
        } catch (TransformerException e)
        {
            throw new MessagingException(event, e);
        }  catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
    }


    /**
     * Resolves a template recursively without changing it: arrays become Object arrays,
     * collections become ArrayLists and maps become HashMaps of resolved entries. A string is
     * evaluated or parsed against the message, and anything else is returned unchanged. The
     * template must be non-null, since its class is read first.
     */
    @SuppressWarnings("unchecked")
    protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message) throws TransformerException
        {

        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate = (Object[]) expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; i < collectionTemplate.length; i++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            // The rebuilt array is always Object[] whatever the template's component type;
            // transformArgument restores a typed array when the target type is an array.
            return (T) newCollection.toArray();
        }
        if (expressionCandidate instanceof Collection ) {
            Collection<Object> collectionTemplate = (Collection<Object>) expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (Object object : collectionTemplate) {
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return (T) newCollection;
        }
        if (expressionCandidate instanceof Map) {
            Map<Object, Object> mapTemplate = (Map<Object, Object>) expressionCandidate;
            Map<Object, Object> newMap = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> entry : mapTemplate.entrySet()) {
                // Both keys and values are resolved, so distinct template keys that resolve to
                // equal values end up as a single entry.
                newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(),  message));
            }
            return (T) newMap;
        }

        if (expressionCandidate instanceof String[]) {
            String[] stringArrayTemplate = (String[]) expressionCandidate;
            Object[] newArray = new String[stringArrayTemplate.length];
            for (int i = 0; i < stringArrayTemplate.length; i++) {
                newArray[i] = evaluateExpressionCandidate(stringArrayTemplate[i], message);
            }
            return (T) newArray;
        }

        if (expressionCandidate instanceof String) {
            T arg;
            String expression = (String) expressionCandidate;
            // A whole-string expression is evaluated; otherwise embedded expressions are parsed into the text
            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix())) {
                arg = (T) expressionManager.evaluate(expression, message);
            } else {
                arg = (T) expressionManager.parse(expression, message);
            }
            // A MuleMessage produced by an expression is replaced by its payload before it is
            // converted.
            if (arg instanceof MuleMessage) {
                arg = (T) ((MuleMessage) arg).getPayload();
            }
            return arg;
        } else {
            return expressionCandidate;
        }

    }

    /**
     * Converts a resolved value to the parameter type, using a registry transformer when the
     * runtime class is not assignable. A null value stays null.
     */
    @SuppressWarnings("unchecked")
    private <U, V> V transformArgument(U arg, Class<V> type) throws TransformerException, IllegalAccessException, InstantiationException {
        if (arg == null) {
            return null;
        }
        if (arg.getClass().isArray() && type.isArray()) {
            U[] collection = (U[]) arg;
            // Array elements are converted one by one into a new array of the target's component
            // type; an array for a type that is no array goes to a transformer like any value.
            U newCollection = (U) Array.newInstance(type.getComponentType(), collection.length);
            for (int i = 0; i < collection.length; i++) {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return (V) newCollection;
        }
        // For example, a List resolved for a String parameter is not assignable, so the registry
        // is asked for a List-to-String transformer and its output is returned.
        if (!type.isAssignableFrom(arg.getClass())) {
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<V> target = DataTypeFactory.create(type);
            Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
            return (V) t.transform(arg);
        }

        return (V) arg;

    }

    /**
     * Returns a new ArrayList holding each list element converted by transformArgument, in the
     * original order.
     */
    @SuppressWarnings("unchecked")
    private <U, V> List<V> transformList(U arg, Class<V> generic) throws TransformerException, InstantiationException, IllegalAccessException {

        List<U> collection = (List<U>) arg;
        List<V> newCollection = new ArrayList<V>();
        for (U object : collection) {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;

    }

    /**
     * Returns a new HashMap in which each key and value has been converted by transformArgument to
     * the given classes.
     */
    @SuppressWarnings("unchecked")
    private <U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj) throws TransformerException, InstantiationException, IllegalAccessException {

        Map<U, V> collection = (Map<U, V>) arg;
        Map<K, V> newCollection = new HashMap<K, V>();
        for (U key : collection.keySet()) {

            Object object = collection.get(key);

            newCollection.put(transformArgument(key, genericKey), transformArgument(object, genericObj));
        }
        return newCollection;

    }



    /**
     * Three cases: a MuleMessage result is wrapped in a new event, another non-null result
     * overwrites the payload of the current message and that event is returned, and null produces
     * a new event carrying NullPayload.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result) throws MuleException
    {
        if(result instanceof MuleMessage)
        {
            return new DefaultMuleEvent((MuleMessage) result, event);
        }
        else if (result != null)
        {
            // The payload is overwritten in place on the incoming message through a one-element
            // transformer list.
            event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
            return event;
        }
        else
        {
            //No result
            return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
        }
    }

    @Override
    public String toString()
    {
        return String.format("SearchTagsMessageProcessor [object=%s, methodName=searchTags]", object);
    }

    /**
     * Has to run before initialise, since initialise reads the registry and the expression manager
     * from this context.
     */
    public void setMuleContext(MuleContext context) {
        muleContext = context;
    }


    /**
     * Stored unresolved; evaluation happens on each call to process.
     */
    public void setTags(Object value)
    {
        this.tags = value;
    }


    public void setTagMode(Object value)
    {
        this.tagMode = value;
    }


    /**
     * A bean set here stops initialise from consulting the registry.
     */
    public void setObject(FlickrIBean object)
    {
        this.object = object;
    }

}
