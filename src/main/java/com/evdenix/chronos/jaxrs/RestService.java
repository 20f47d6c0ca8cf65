package com.evdenix.chronos.jaxrs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;

/**
 *  RestService represents the mount of endpoint resource and providers end-points
 *  in a Restful platform.  
 */
public abstract class RestService extends Application{

	//allow injection of the underlying web app
	@Context private ServletContext webapp;
	
	/**
	 * Copy-on-write sets let adds run alongside getClasses without locking, and a class added
	 * twice is kept once.
	 */
	private final Set<Class<?>> resourceClasses = new CopyOnWriteArraySet<Class<?>>();
	private final Set<Class<?>> providerClasses = new CopyOnWriteArraySet<Class<?>>();

	/**
	 * Get a set of root resource and provider classes. The default life-cycle
	 * for resource class instances is per-request. The default life-cycle for
	 * providers (registered directly or via a feature) is singleton.
	 * <p/>
	 * Implementations should warn about and ignore classes that do not conform
	 * to the requirements of root resource or provider classes. Implementations
	 * should warn about and ignore classes for which {@link #getSingletons}
	 * returns an instance. Implementations MUST NOT modify the returned set.
	 * </p>
	 * 
	 * @return a set of root resource and provider classes. Returning
	 *         {@code null} is equivalent to returning an empty set.
	 */
	public Set<Class<?>> getClasses() {
		// A fresh merged copy is built on every call and returned read-only, so callers never see
		// or change the live sets. A class registered as both resource and provider appears once.
		final Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.addAll(resourceClasses);
		classes.addAll(providerClasses);
		return Collections.unmodifiableSet(classes);
	}

	/**
	 * Add a request resource class in the rest service
	 */
	public void addRestResource(Class<?> resourceClass) {
		// A null class is ignored rather than stored.
		if(resourceClass == null) return;
		resourceClasses.add(resourceClass); 
	}
	
	/**
	 * Add a provider class in the rest service
	 */
	public void addProvider(Class<?> providerClass) {
		if(providerClass == null) return;
		providerClasses.add(providerClass); 
	}
}
