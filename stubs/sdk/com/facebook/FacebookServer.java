// Stand-in for the device's Facebook app (its logged-in user) and Facebook's Graph service,
// which can't be had here. Starts empty; runs and tests set it up through the static methods.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookServer {
    private static final String LIKES = "me/likes/";
    private static final Map<String, String> LINKS = new HashMap<String, String>();
    private static final Set<String> LIKED = new HashSet<String>();
    private static final List<Bundle> POSTS = new ArrayList<Bundle>();
    private static final List<List<Object>> EVENTS = new ArrayList<List<Object>>();
    private static String userId;
    private static String userToken;

    private FacebookServer() {
    }

    /** Back to empty, as in a fresh device and process: no user, no session. */
    public static synchronized void reset() {
        userId = userToken = null;
        LINKS.clear();
        LIKED.clear();
        POSTS.clear();
        EVENTS.clear();
        Session.setActiveSession(null);
    }

    /** The user logged in to the device's Facebook app. */
    public static synchronized void logIn(String id, String accessToken) {
        userId = id;
        userToken = accessToken;
    }

    /** A link whose Graph object has that id. */
    public static synchronized void registerLink(String link, String objectId) {
        LINKS.put(link, objectId);
    }

    /** The user likes that page. */
    public static synchronized void like(String objectId) {
        LIKED.add(objectId);
    }

    /** The posts made to the user's feed: their parameters and id. */
    public static synchronized List<Bundle> posts() {
        return new ArrayList<Bundle>(POSTS);
    }

    /** What AppEventsLogger was given, one list per call. */
    public static synchronized List<List<Object>> events() {
        return new ArrayList<List<Object>>(EVENTS);
    }

    static synchronized String loggedInToken() {
        return userToken;
    }

    static synchronized void record(Object... event) {
        EVENTS.add(Arrays.asList(event));
    }

    static synchronized Response answer(Request request) {
        Session session = request.session;
        if (session == null || !session.isOpened() || !session.getAccessToken().equals(userToken)) {
            return new Response(null, new FacebookRequestError("An active access token must be used"));
        }
        String path = request.graphPath.startsWith("/") ? request.graphPath.substring(1) : request.graphPath;
        if (request.httpMethod == HttpMethod.POST && path.equals("me/feed")) {
            Bundle post = new Bundle(request.parameters);
            post.putString("id", userId + "_" + (POSTS.size() + 1));
            POSTS.add(post);
            return found(post.getString("id"));
        }
        if (path.equals("me")) {
            return found(userId);
        }
        if (path.startsWith(LIKES)) {
            String pageId = path.substring(LIKES.length());
            JSONArray data = new JSONArray();
            if (LIKED.contains(pageId)) {
                data.put(new JSONObject(Collections.singletonMap("id", pageId)));
            }
            return new Response(new JSONObject(Collections.singletonMap("data", data)), null);
        }
        String objectId = LINKS.get(path);
        return objectId == null ? new Response(null, new FacebookRequestError("Unsupported get request"))
                : found(objectId);
    }

    private static Response found(String id) {
        return new Response(new JSONObject(Collections.singletonMap("id", id)), null);
    }
}
