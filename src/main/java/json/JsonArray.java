package json;

import org.json.simple.JSONArray;

/** A JSON array as parser.JsonParser gives it: json-simple's JSONArray. */
public class JsonArray extends JSONArray {
}
