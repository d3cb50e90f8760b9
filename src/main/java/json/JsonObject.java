package json;

import org.json.simple.JSONObject;

/** A JSON object as parser.JsonParser gives it: json-simple's JSONObject. */
public class JsonObject extends JSONObject {
    public String toJsonString() {
        return toJSONString();
    }
}
