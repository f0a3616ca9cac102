/* Stand-in for the Facebook SDK: the answer to a Graph request. */
package com.facebook;

public class GraphResponse {
    private final String text;

    GraphResponse(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + text + "}";
    }
}
