/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the answer to a graph request.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
