package app.json.core.parser;

import app.json.JsonArray;
import app.json.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads JSON text into JsonObject, JsonArray, String, Long, Double, Boolean and null,
 * handing the parsing on to json-simple.
 */
public class JsonParser {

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

    public Object parse(Reader reader) throws IOException, ParseException {
        return new JSONParser().parse(reader, CONTAINERS);
    }
}
