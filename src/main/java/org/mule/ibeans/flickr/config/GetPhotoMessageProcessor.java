/*
 * Wraps a single getPhoto call on a FlickrIBean as a Mule message processor. The context must be
 * injected first; initialise then resolves the bean, taking it from the registry when none was
 * set, and caches the expression manager. Each call to process evaluates the configured photoUrl
 * against the current message, coerces the outcome to a String, passes it to getPhoto and turns
 * the return value into the outgoing event. Expressions are resolved by
 * evaluateExpressionCandidate, and transformArgument converts the resolved value with a registry
 * transformer only when its type does not already fit.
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

public class GetPhotoMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware
{
    /**
     * logger used by this class
     */
    protected final transient Log logger = LogFactory.getLog(getClass());
    
    /**
     * Bean whose getPhoto is invoked; either set directly or filled in by initialise from the
     * registry.
     */
    protected FlickrIBean object;

    /**
     * Raw photoUrl setting, kept unevaluated so that any expression in it is resolved again for
     * every event; null means getPhoto receives null.
     */
    protected Object photoUrl;
    
    /**
     * The pattern info of the Template Parser to be used to parse configuration and transformer information. 
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    
    /**
     * Obtained in initialise, so expression evaluation fails if process runs before
     * initialisation.
     */
    protected ExpressionManager expressionManager;
    
    protected MuleContext muleContext;
    
    /**
     * {@inheritDoc}
     */    public void initialise() throws InitialisationException
    {
        // A bean given through setObject takes precedence; the registry is consulted only when
        // none was set.
        if (object==null ){
            lookupObjectInstance();
        }
        // Dereferences muleContext, so setMuleContext must have been called before initialise.
        expressionManager  = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance() throws InitialisationException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("No object instance specified.  Looking up single instance of type %s in mule registry", FlickrIBean.class)); 
        }
        try
        {
            // A RegistrationException from this lookup is reported as several candidate beans, and
            // a null result is reported as no bean; both abort initialisation.
            object = muleContext.getRegistry().lookupObject(FlickrIBean.class);
        }
        catch (RegistrationException e)
        {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FlickrIBean.class)), this);
        }
        if (object == null)
        {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("No instance of '%s' was found in the registry", FlickrIBean.class)), this);
        }
    }    
    
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        MuleMessage message = event.getMessage();
        
        String photoUrl = null;

        try
        {
            // Evaluation happens per event, e.g. an expression string yields whatever the current
            // message supplies, which is then converted to String; a null setting skips both
            // steps.
            if (this.photoUrl != null) photoUrl = transformArgument(evaluateExpressionCandidate(this.photoUrl, message), String.class);
        }
        catch (TransformerException e)
        {
            // Evaluation and conversion failures are all rethrown as a MessagingException that
            // carries the current event.
            throw new MessagingException(event, e);
        }
        catch (IllegalAccessException e)
        {
            throw new MessagingException(event, e);
        }
        catch (InstantiationException e)
        {
            throw new MessagingException(event, e);
        }
        
        Object result;
        try
        {
            // Any exception from getPhoto or from building the result event is wrapped with a
            // failed-to-invoke message that uses this processor's bean's toString.
            result = object.getPhoto(photoUrl);
            return createResultEvent(event,result);
        }
        catch (Exception e)
        {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }  
    }
    
    /**
     * Same evaluate-then-convert pipeline as process uses for photoUrl, for an arbitrary template
     * and target type, with failures wrapped against the given event.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type) throws MessagingException
    {
        MuleMessage message = event.getMessage();
        try
        {
            return transformArgument(evaluateExpressionCandidate(template, message), type);
        }
        catch (TransformerException e)
        {
            throw new MessagingException(event, e);
        }
        catch (IllegalAccessException e)
        {
            throw new MessagingException(event, e);
        }
        catch (InstantiationException e)
        {
            throw new MessagingException(event, e);
        }
    }

    /**
     * Recursively runs through an object and evaluates any expressions
     * embedded in it.
     * 
     * @param expressionCandidate the object that may contain expressions
     * @param message The message to be used to evaluate expressions
     * @return the object with its expressions evaluated
     * @throws TransformerException
     */
    protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message) throws TransformerException
    {
        // The candidate must be non-null, since getClass is called on it. This branch catches
        // every reference-type array, String[] included, and always returns a plain Object[], e.g.
        // a String[] of two expressions comes back as an Object[] of two results.
        if (expressionCandidate.getClass().isArray())
        {
            Object[] collectionTemplate = (Object[])expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i=0; i<collectionTemplate.length;i++)
            {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message)); 
            }
            return (T)newCollection.toArray();
        }
        else if (expressionCandidate instanceof Collection)
        {
            Collection<Object> collectionTemplate = (Collection<Object>)expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (Object object : collectionTemplate)
            {
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return (T)newCollection; 
        }
        else if (expressionCandidate instanceof Map)
        {
            // The copy is a HashMap, so source order is not kept, and if two keys evaluate to the
            // same value only one entry survives.
            Map<Object,Object> mapTemplate = (Map<Object,Object>)expressionCandidate;
            Map<Object,Object> newMap = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> entry: mapTemplate.entrySet())
            {
                newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
            }
            return (T)newMap;
        }
        else if (expressionCandidate instanceof String[])
        {
            String[] stringArrayTemplate = (String[])expressionCandidate;
            Object[] newArray = new String[stringArrayTemplate.length];
            for (int j=0;j<stringArrayTemplate.length;j++)
            {
                newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
            }
            return (T)newArray;
        }
        else if (expressionCandidate instanceof String)
        {
            String expression = (String)expressionCandidate;

            T arg;
            // Only a string that both starts with the parser prefix and ends with its suffix is
            // evaluated as a typed value; text around an expression makes parse substitute results
            // into a string.
            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix()))
            {
                // If the entire string is an embedded expression then we maintain type information. 
                arg = (T) expressionManager.evaluate(expression, message);
            } else {
                // If the expression is not the whole string then we convert to a string i.e. embedded in text.
                arg = (T) expressionManager.parse(expression, message);
            }
            // An expression that yields a whole message is reduced to its payload so callers
            // always get plain data.
            if (arg instanceof MuleMessage)
            {
                arg = (T)((MuleMessage)arg).getPayload();
            }
            return arg;
        }
        else
        {
            // Values of any other type, such as numbers, are used as they are, without evaluation.
            return expressionCandidate;
        }
    }
    
    @SuppressWarnings({ "unchecked" })
    private <U,V> V transformArgument(U arg, Class<V> type) throws TransformerException, IllegalAccessException, InstantiationException
    {
        // A null value stays null. An array is converted element by element only when type is an
        // array class too; otherwise it goes to a transformer like any other value.
        if (arg == null)
        {
            return null;
        }
        else if (arg.getClass().isArray() && type.isArray())
        {
            Object[] collection = (Object[])arg;
            
            // The cast above requires an array of reference type; each element is converted to the
            // target component type, e.g. an Object[] holding "a" and "b" becomes a String[] of
            // length 2.
            Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
            for (int i=0; i<collection.length; i++)
            {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return (V)newCollection;
        }
        else if (!type.isAssignableFrom(arg.getClass()))
        {
            // Source and target data types are built from the runtime class and the requested
            // class, and the registry picks the transformer, e.g. an Integer 42 requested as
            // String goes through whatever Integer-to-String transformer is registered.
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<?> target = DataTypeFactory.create(type);
            Transformer transformer = muleContext.getRegistry().lookupTransformer(source, target); 
            return (V)transformer.transform(arg);
        }
        else
        {
            // Already assignable, e.g. a String requested as String or as Object, so no
            // transformer is needed.
            return (V)arg;
        }
    }
    
    /**
     * Converts each list element with transformArgument into a new ArrayList, keeping order; the
     * argument must be a List.
     */
    @SuppressWarnings({ "unchecked" })
    private <U,V> List<V> transformList(U arg, Class<V> generic) throws TransformerException, InstantiationException, IllegalAccessException
    {
        List<?> collection = (List<?>)arg;
        List<V> newCollection = new ArrayList<V>();
        for (Object object : collection)
        {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;
    }

    /**
     * Converts every key and value with transformArgument into a new HashMap; keys that convert to
     * equal values collapse into one entry.
     */
    @SuppressWarnings({ "unchecked" })
    private <U,K,V> Map<K,V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj) throws TransformerException, InstantiationException, IllegalAccessException
    {
        Map<?,?> collection = (Map<?,?>)arg;
        Map<K,V> newCollection = new HashMap<K, V>();
        for (Object key : collection.keySet())
        {
            Object object = collection.get(key);
            newCollection.put(transformArgument(key, genericKey), transformArgument(object, genericObj));
        }
        return newCollection;
    }

    /**
     * Creates the response mule event from the return result of the service method invocation
     * 
     * @param event                 the current event
     * @param result                the result - in a correct Mule application this could either be a 
     *                              MuleMessage already or a payload that should to through the return message
     *                              transformers
     * @return the new response message
     * @throws MuleException if a failure occurs
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result) throws MuleException
    {
        // A returned message replaces the current one in a new event built from the incoming
        // event.
        if (result instanceof MuleMessage)
        {
            return new DefaultMuleEvent((MuleMessage)result, event);
        }
        else if (result != null)
        {
            // Any other non-null result overwrites the payload of the current message in place,
            // and the same event is returned.
            event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
            return event;
        }
        else
        {
            // A null result becomes a new message whose payload is NullPayload, so the next
            // processor still receives a message.
            return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
        }
    }

    @Override
    public String toString() 
    {
        return String.format("GetPhotoMessageProcessor [object=%s, methodName=getPhoto]", object);
    }

    public void setMuleContext(MuleContext context) 
    {
        this.muleContext = context;
    }
    
    public void setPhotoUrl(Object value) 
    {
        this.photoUrl = value;
    }

    public void setObject(FlickrIBean object) 
    {
        this.object = object;
    }
    
}
