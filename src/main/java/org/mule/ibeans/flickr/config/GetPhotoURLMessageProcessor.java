/*
 * Exposes FlickrIBean.getPhotoURL as a Mule message processor that takes three arguments, server,
 * id and secret. After the Mule context is injected, initialise binds the bean, looking it up in
 * the registry if none was configured, and keeps the expression manager. For each event, process
 * resolves every configured argument against the message in a fixed order, converts each to
 * String, calls getPhotoURL and builds the response event from its result. The recursive
 * expression walk and the type conversion through registry transformers are shared by all three
 * arguments.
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

public class GetPhotoURLMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware
{
    /**
     * logger used by this class
     */
    protected final transient Log logger = LogFactory.getLog(getClass());
    
    /**
     * Target bean of the getPhotoURL call; null until setObject is called or initialise looks one
     * up.
     */
    protected FlickrIBean object;

    /**
     * Unevaluated server setting, resolved again for every event; may be a literal or an
     * expression string.
     */
    protected Object server;
    
    /**
     * Unevaluated id setting, resolved per event in the same way as server.
     */
    protected Object id;
    
    /**
     * Unevaluated secret setting, resolved per event in the same way as server.
     */
    protected Object secret;
    
    /**
     * The pattern info of the Template Parser to be used to parse configuration and transformer information. 
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    
    /**
     * Assigned during initialise; process relies on it whenever a string setting has to be
     * evaluated.
     */
    protected ExpressionManager expressionManager;
    
    protected MuleContext muleContext;
    
    /**
     * {@inheritDoc}
     */    public void initialise() throws InitialisationException
    {
        // An explicitly configured bean wins; otherwise exactly one FlickrIBean must be
        // registered.
        if (object==null ){
            lookupObjectInstance();
        }
        // Requires setMuleContext to have run first, because muleContext is dereferenced here.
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
            // A RegistrationException is read as more than one candidate bean, and a null result
            // as none; either stops initialisation with a message naming the type.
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
        
        String server = null;
        String id = null;
        String secret = null;

        try
        {
            // Arguments are resolved in the order server, id, secret; the first failure stops the
            // rest, and an unset argument stays null when passed to getPhotoURL.
            if (this.server != null) server = transformArgument(evaluateExpressionCandidate(this.server, message), String.class);
            if (this.id != null) id = transformArgument(evaluateExpressionCandidate(this.id, message), String.class);
            if (this.secret != null) secret = transformArgument(evaluateExpressionCandidate(this.secret, message), String.class);
        }
        catch (TransformerException e)
        {
            // Each checked failure from evaluation or conversion becomes a MessagingException tied
            // to this event.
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
            // The three String arguments go to the bean in this order, and any exception from the
            // call or from building the response is reported as a failed invocation of the bean.
            result = object.getPhotoURL(server,id,secret);
            return createResultEvent(event,result);
        }
        catch (Exception e)
        {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }  
    }
    
    /**
     * Resolves and converts one template to the requested type for the given event, mapping
     * checked conversion failures to MessagingException.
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
        // A null candidate fails at getClass, so callers check for null first. All object arrays,
        // String[] among them, are matched here and rebuilt as Object[], e.g. a String[] of three
        // entries returns an Object[] of three evaluated values.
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
            // Keys and values are evaluated independently into a HashMap, so entry order is lost
            // and colliding evaluated keys keep only one value.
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
            // For example, a setting made of one complete expression keeps the evaluated type,
            // while literal text with an expression inside is returned as the substituted string.
            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix()))
            {
                // If the entire string is an embedded expression then we maintain type information. 
                arg = (T) expressionManager.evaluate(expression, message);
            } else {
                // If the expression is not the whole string then we convert to a string i.e. embedded in text.
                arg = (T) expressionManager.parse(expression, message);
            }
            // When an expression yields a message, its payload is used in its place.
            if (arg instanceof MuleMessage)
            {
                arg = (T)((MuleMessage)arg).getPayload();
            }
            return arg;
        }
        else
        {
            // Non-string scalars pass through untouched.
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
            // Applies only when both the value and the target are arrays, and the value must have
            // a reference component type; the result array has the target's component type and the
            // same length.
            Object[] collection = (Object[])arg;
            
            Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
            for (int i=0; i<collection.length; i++)
            {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return (V)newCollection;
        }
        else if (!type.isAssignableFrom(arg.getClass()))
        {
            // The registry chooses a transformer by source and target data type, e.g. a Long
            // argument requested as String is converted by the registered transformer for that
            // pair.
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<?> target = DataTypeFactory.create(type);
            Transformer transformer = muleContext.getRegistry().lookupTransformer(source, target); 
            return (V)transformer.transform(arg);
        }
        else
        {
            // No conversion is done when the value's class already fits the target, such as a
            // String passed where String is required.
            return (V)arg;
        }
    }
    
    /**
     * Builds a new ArrayList by converting each element in order; the input must be a List.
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
     * Converts each key and its value into a new HashMap; keys that convert to equal values leave
     * a single entry.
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
        // A message returned by the bean becomes the message of a new event derived from the
        // incoming one.
        if (result instanceof MuleMessage)
        {
            return new DefaultMuleEvent((MuleMessage)result, event);
        }
        else if (result != null)
        {
            // A non-null plain result replaces the payload of the existing message, and the
            // incoming event itself is returned.
            event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
            return event;
        }
        else
        {
            // A null result yields a fresh message carrying NullPayload.
            return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
        }
    }

    @Override
    public String toString() 
    {
        // This text appears in the failed-to-invoke message built in process.
        return String.format("GetPhotoURLMessageProcessor [object=%s, methodName=getPhotoURL]", object);
    }

    public void setMuleContext(MuleContext context) 
    {
        this.muleContext = context;
    }
    
    public void setServer(Object value) 
    {
        this.server = value;
    }

    public void setId(Object value) 
    {
        this.id = value;
    }

    public void setSecret(Object value) 
    {
        this.secret = value;
    }

    public void setObject(FlickrIBean object) 
    {
        this.object = object;
    }
    
}
