package app.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object: a map from names to values.
 */
public class JsonObject extends HashMap<Object, Object> implements JsonSerializable {

    public static String toJson(Map<Object, Object> map) {
        StringBuffer sb = new StringBuffer("{");
        Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            sb.append('"');
            Json.escapeInto(String.valueOf(entry.getKey()), sb);
            sb.append("\":").append(Json.toJson(entry.getValue()));
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append('}').toString();
    }

    @Override
    public String toJson() {
        return toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
