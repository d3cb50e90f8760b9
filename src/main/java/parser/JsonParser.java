/*
 * Makes json-simple's parser build json.JsonObject and json.JsonArray in place of its default maps
 * and lists: parse(String) passes a shared factory, so callers can cast nested objects and arrays
 * to the json types.
 */
package parser;

import json.JsonArray;
import json.JsonObject;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.List;
import java.util.Map;

/** json-simple's parser, building json.JsonObject and json.JsonArray. */
public class JsonParser extends JSONParser {
    /**
     * Holds no state, so one instance serves every parse.
     */
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new JsonObject();
        }

        @Override
        public List creatArrayContainer() {
            return new JsonArray();
        }
    };

    @Override
    public Object parse(String s) throws ParseException {
        return parse(s, CONTAINERS);
    }
}
