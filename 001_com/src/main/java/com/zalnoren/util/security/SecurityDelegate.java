package com.zalnoren.util.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlContext;
import java.security.AccessController;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Security utility class to wrap arbitrary instances in secured Dynamic Proxy
 * where the invoked methods will be called in the java security context where
 * the proxy is constructed. This is necessary as the proxy is constructed using
 * the BundleClassLoader of a specific Bundle, but the code to be executed after
 * proxy method call is usually from different bundle, which may differ even on
 * each proxy method invocation.
 */
public class SecurityDelegate {

    /**
     * Created lazily on first use without synchronization; concurrent first calls may each build a
     * dispatcher, which is harmless since it holds no state.
     */
    private static PrivilegedDispatcher mainPrivilegedDispatcher;

    /**
     * Wraps given delegate into a secured SecurityWrapper proxy.
     * 
     * @param proxyClass classname of the interface of the proxy to wrap on
     * @param delegate the object being wrapped
     * @param accessControlContext java access control context of the code, that
     *        wants to invoke methods on the delegate. If null is provided,
     *        current java context is used.
     * @param context bundle context of the bundle, whose classloader is used to
     *        process the dynamic proxy
     * @return instance of the wrapped object
     */
    public static final <T> T wrap(Class<T> proxyClass, 
                                   T delegate,
                                   Object accessControlContext, 
                                   BundleContext context) {
        // no security manager: no reason to wrap:
        if (null == System.getSecurityManager()) {
            return delegate;
        }

        // use whatever object is provided as ACC:
        if (!(accessControlContext instanceof AccessControlContext)) {
            // Anything that is not an AccessControlContext, including null, falls back to the
            // caller's current context, so the proxy runs delegate calls with the permissions of
            // whoever called wrap.
            accessControlContext = AccessController.getContext();
        }

        // Throws IllegalArgumentException when the bundle has no wiring, for example if it is
        // uninstalled or a fragment, so no proxy is built in that case.
        final ClassLoader bundleClassLoader = getClassLoaderByBundleContext(context);
        SecurityWrapper wrapper = new SecurityWrapper(
                (AccessControlContext) accessControlContext, delegate);
        // The proxy interface must be visible from the bundle's class loader, or newProxyInstance
        // throws IllegalArgumentException.
        Object proxy = Proxy.newProxyInstance(bundleClassLoader,
                new Class[] {proxyClass}, wrapper);
        return (T) proxy;
    }
    
    /**
     * Check if an object is assignable from given class,
     * either directly, or if it is inside SecurityWrapper Dynamic Proxy
     * @param proxyObject
     * @param assignableClass
     * @return <code>true</code> if this <code>Class</code> object represents the same class or interface as, 
     *         or is a superclass or superinterface of, the wrapped object, represented by the specified <code>Class</code> parameter. 
     */
    public static boolean isAssignableFrom(Object proxyObject, Class assignableClass) {
        // Check if the proxy represents an interface and if this object represents a class which
        // implements the proxy interface:
        if (assignableClass.isInterface() && assignableClass.isAssignableFrom(proxyObject.getClass())) {
            // A proxy built over this interface is caught here without unwrapping the delegate.
            return true;
        }
        // Note: Also if we have a real instance and assignableClass represents a superclass or superinterface
        // delegating to Class.isAssignableFrom will also return the expected result:
        if (assignableClass.isInstance(proxyObject)) {
            return true;
        }
        // Past this point the object is not an instance of assignableClass, so only a
        // SecurityWrapper proxy can still match, through its delegate.
        if (!(proxyObject instanceof Proxy)) {
            return false;
        }
        Proxy proxyObjectCasted = (Proxy) proxyObject;
        InvocationHandler invocHandler = Proxy.getInvocationHandler(proxyObjectCasted);
        if (!(invocHandler instanceof SecurityWrapper)) {
            return false;
        }
        SecurityWrapper castedInvocHandler = (SecurityWrapper) invocHandler;
        Object toCheck = castedInvocHandler.delegate;
        
        if (assignableClass.isInterface()) {
            // A null delegate would throw NullPointerException here.
            return assignableClass.isAssignableFrom(toCheck.getClass());
        }
        // toCheck object will be of class (the delegate does not implement the needed interface),
        // so we can delegate the computation to that instance:
        return assignableClass.isInstance(toCheck);
    }
    
    /**
     * See
     * {@link #wrap(Class, Object, Object, org.osgi.framework.BundleContext)}.
     * Creates proxy implementing all Class interfaces provided.
     */
    public static final <T> T wrap(Class<?>[] proxyClasses, 
                                   T delegate, 
                                   Object accessControlContext,
                                   BundleContext context) {
        // no security manager: no reason to wrap:
        if (null == System.getSecurityManager()) {
            return delegate;
        }

        // use whatever object is provided as ACC:
        if (!(accessControlContext instanceof AccessControlContext)) {
            accessControlContext = AccessController.getContext();
        }
        
        final ClassLoader bundleClassLoader = getClassLoaderByBundleContext(context);
        SecurityWrapper wrapper = new SecurityWrapper((AccessControlContext) accessControlContext,
                                                      delegate);
        Object proxy = Proxy.newProxyInstance(bundleClassLoader, proxyClasses, wrapper);
        return (T) proxy;
    }

    private static ClassLoader getClassLoaderByBundleContext(BundleContext context) {
        ClassLoader bundleClassLoader = null;
        Exception prEx = null;
        try {
            // Reading the class loader through the bundle wiring needs permission, so it runs
            // privileged with a null context and no ACC restriction.
            bundleClassLoader = (ClassLoader) PrivilegedRunner
                    .doPrivileged(null, getPrivilegedDispatcher(),
                                  -1, context);
        } catch (Exception e) {
            prEx = e;
        } 
        // A failing privileged call and a missing wiring both end here; the cause, if any, is
        // chained.
        if (bundleClassLoader == null) {
            throw new IllegalArgumentException(
                    "The provided Bundle context is associated with uninstalled or fragment bundle"
                            , prEx);
        }
        return bundleClassLoader;
    }

    private static PrivilegedDispatcher getPrivilegedDispatcher() {
        if (mainPrivilegedDispatcher == null) {
            mainPrivilegedDispatcher = new PrivilegedDispatcher() {
                public Object dispatchPrivileged(int type, Object arg1, Object arg2,
                                                 Object arg3, Object arg4) throws Exception {
                    Object result = null;
                    // adapt returns null when the bundle has no current wiring, which leaves the
                    // result null.
                    BundleWiring bw = ((BundleContext) arg1).getBundle().adapt(BundleWiring.class);
                    if (bw != null) {
                        result = bw.getClassLoader();
                    }
                    return result;
                }
            
            };
        }
        return mainPrivilegedDispatcher;
    }

    /**
     * Proxy for service method invocation in exactly specified AccessControlContext.
     */
    static class SecurityWrapper implements InvocationHandler, PrivilegedDispatcher {
        private final AccessControlContext context;
        private final Object delegate;

        SecurityWrapper(final AccessControlContext accessControlContext, final Object delegate) {
            context = accessControlContext;
            this.delegate = delegate;
        }

        public final Object invoke(Object proxy, final Method method, final Object[] args) throws
                                                                                          Throwable {
            try {
                // Every proxied call, including equals, hashCode and toString, runs on the
                // delegate within the context captured at wrap time.
                return PrivilegedRunner.doPrivileged(context, this, INVOKE, method, args, null, null);
            } catch (InvocationTargetException ite) {
                // Unwraps the reflective wrapper so callers see the delegate's own exception, as
                // with a direct call.
                throw ite.getCause();
            }
        }
        
        ClassLoader getClassLoader(Class<?> clazz) {
            try {
                return (ClassLoader) PrivilegedRunner.doPrivileged(null, this, GET_CLASS_LOADER, clazz);
            } catch (Exception e) {
                // Any failure is reported as a null class loader, which is indistinguishable from
                // the bootstrap loader.
                return null;
            }
        }
        
        private static final int GET_CLASS_LOADER = 1;
        private static final int INVOKE = 2;
        
        public final Object dispatchPrivileged(int type, Object arg1, Object arg2,
                                               Object arg3, Object arg4) throws Exception {
            switch (type) {
            case GET_CLASS_LOADER:
                Class<?> clazz = (Class) arg1;
                return clazz.getClassLoader();
            case INVOKE:
                Method method = (Method) arg1;
                Object[] args = (Object[]) arg2;
                return method.invoke(delegate, args);
            }
            // Unknown dispatch types yield null.
            return null;
        }
    }
}
