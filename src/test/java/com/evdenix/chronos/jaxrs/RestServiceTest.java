/*
 * Checks that a RestService collects the resource and provider classes it is given, skips null
 * ones, and hands back a set that refuses changes.
 */
package com.evdenix.chronos.jaxrs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RestServiceTest {

	@Test(expected = UnsupportedOperationException.class)
	public void getClassesHoldsResourcesAndProvidersButNullAndCannotBeModified() {
		final RestService service = new RestService() {};
		service.addRestResource(String.class);
		service.addRestResource(null);
		service.addProvider(Integer.class);
		service.addProvider(null);
		final Set<Class<?>> classes = service.getClasses();
		assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(String.class, Integer.class)), classes);
		// The expected UnsupportedOperationException must come from this add, so a modifiable set
		// from getClasses fails the test.
		classes.add(Long.class);
	}
}
