package com.evdenix.chronos;

import com.evdenix.chronos.jaxrs.RestService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * The rest service of the TestApp application that {@code Main} deploys
 * (see apps/TestApp/WEB-INF/web.xml): squares whole numbers at square/{number}.
 */
public class TestApp extends RestService {

	/**
	 * Registers the square resource and its bad number mapper.
	 */
	public TestApp() {
		// Both are needed: without BadNumber a non-numeric path would not come back as the 400
		// answer the tests expect.
		addRestResource(Square.class);
		addProvider(BadNumber.class);
	}

	/**
	 * Answers the square of the number in the path.
	 */
	@Path("square/{number}")
	public static class Square {

		/**
		 * @param number a whole number
		 * @return its square
		 */
		@GET
		@Produces("text/plain")
		public String square(@PathParam("number") String number) {
			// Throws NumberFormatException for text such as "twelve" or a number past the long
			// range; BadNumber answers that with 400.
			final long value = Long.parseLong(number);
			return String.valueOf(value * value);
		}
	}

	/**
	 * Turns a bad number into a 400 answer with a message.
	 */
	@Provider
	public static class BadNumber implements ExceptionMapper<NumberFormatException> {

		/**
		 * @param exception the bad number failure
		 * @return a 400 answer with the failure's message
		 */
		public Response toResponse(NumberFormatException exception) {
			// The body ends in a newline, which the test trims before comparing.
			return Response.status(Response.Status.BAD_REQUEST).type("text/plain")
					.entity("Not a whole number: " + exception.getMessage() + "\n").build();
		}
	}
}
