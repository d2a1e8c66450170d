/*
 * Serves two GETs: one answers at once from injected request details, while the other hands the
 * suspended request to a new thread that completes it.
 */
package example;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriInfo;

/**
 * A JAX-RS resource on /api/items: a sync GET and, on /api/items/later, an async GET resumed from
 * another thread.
 */
@Path("items")
public class ItemsResource
{
    @GET
    public String list(@Context HttpHeaders headers, @Context UriInfo uriInfo) {
        // Only the path of the absolute URI is used, so a query string is dropped; without an
        // Accept header the text reads "accept null".
        return "items at " + uriInfo.getAbsolutePath().getPath() + ", accept " + headers.getHeaderString("Accept") + "\n";
    }

    @GET
    @Path("later")
    public void later(@Suspended AsyncResponse response) {
        // The method returns while the request stays suspended until this thread resumes it, about
        // 300 ms later.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the response is still resumed, just sooner.
                Thread.currentThread().interrupt();
            }
            response.resume("items, later\n");
        }).start();
    }
}
