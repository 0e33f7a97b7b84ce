// Stand-in for the Facebook SDK's GraphObject: the JSON a Graph request answered.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
