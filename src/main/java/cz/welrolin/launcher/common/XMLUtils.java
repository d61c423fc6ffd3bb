/*
 * Hands out JAXB marshallers and unmarshallers for a class from one shared context per class,
 * built lazily. Unmarshallers get a listener that forwards the before and after callbacks to
 * Marshallable targets, and marshallers produce indented output.
 */
package cz.welrolin.launcher.common;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * XML Utils class to provide centralized static cache of JAXBContext object and attach listener to Unmarshaller 
 * which will call {@link Marshallable#beforeUnmarshal} and {@link Marshallable#afterUnmarshal} methods 
 * in beans implementing Marshallable interface.
 */
public class XMLUtils {

    
    
    public static interface Marshallable {
        
        void beforeUnmarshal(Object parent);
        
        void afterUnmarshal(Object parent);
    }
    
    
    
    /**
     * Guarded by synchronizing on the map itself; entries are never removed, so each class's
     * context lives for the rest of the JVM.
     */
    private static Map<Class<?>,JAXBContext> jaxbContexts = new HashMap<>();
    
    
    public static Unmarshaller createUnmarshaller(final Class<?> type) throws JAXBException {
        final Unmarshaller unmarshaller = getJAXBContext(type).createUnmarshaller();
        unmarshaller.setListener(new Unmarshaller.Listener() {
            @Override
            public void beforeUnmarshal(Object target, Object parent) {
                // Objects that do not implement Marshallable are left untouched, so plain beans
                // such as Main's Launcher work as well.
                if (target instanceof Marshallable) {
                    ((Marshallable)target).beforeUnmarshal(parent);
                }
            }

            @Override
            public void afterUnmarshal(Object target, Object parent) {
                if (target instanceof Marshallable) {
                    ((Marshallable)target).afterUnmarshal(parent);
                }
            }
        });
        return unmarshaller;
    }
    
    public static Marshaller createMarshaller(Class<?> type) throws JAXBException {
        Marshaller marshaller = getJAXBContext(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); // indent; LFs
        return marshaller;
    }

    private static JAXBContext getJAXBContext(Class<?> type) throws JAXBException {
        synchronized (jaxbContexts) {
            JAXBContext jaxbContext = jaxbContexts.get(type);
            if (jaxbContext == null) {
                // The context is built inside the lock, so two threads asking for the same class
                // never create two contexts; a failing newInstance throws and leaves no entry.
                jaxbContexts.put(type, jaxbContext = JAXBContext.newInstance(type));
            }
            return jaxbContext;
        }
    }


    
}
