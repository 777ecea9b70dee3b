package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the parsed JSON body of a Graph request, its
 * error (an HTTP error status, an "error" object in the body or a failed connection) and the
 * request for its next page.
 */
public class GraphResponse {
    public enum PagingDirection {
        /**
         * Only NEXT exists here, while the SDK also has PREVIOUS.
         */
        NEXT
    }

    private final GraphRequest request;
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject json, FacebookRequestError error) {
        this.request = request;
        this.json = json;
        this.error = error;
    }

    static GraphResponse create(GraphRequest request, int code, String body) {
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // not a JSON object: no body
        }
        String message = null;
        JSONObject errorObject = json == null ? null : json.optJSONObject("error");
        if (errorObject != null) {
            message = errorObject.optString("message", errorObject.toString());
        }
        if (code >= 400 && message == null) {
            message = "HTTP " + code + (body.length() > 0 ? ": " + body : "");
        }
        // The JSON body is kept even with an error, whereas the SDK gives a null object then.
        FacebookRequestError error = message == null ? null
                : new FacebookRequestError(new FacebookException(message));
        return new GraphResponse(request, json, error);
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = json == null ? null : json.optJSONObject("paging");
        String next = paging == null ? "" : paging.optString("next");
        if (next.length() == 0) {
            return null;
        }
        // An absolute address is used as is (GraphRequest sends it unchanged); a relative one is
        // joined to the Graph address there.
        return new GraphRequest(request.getAccessToken(), next, null, HttpMethod.GET, request.getCallback());
    }
}
