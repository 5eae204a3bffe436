package app.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array: a list of values.
 */
public class JsonArray extends ArrayList<Object> implements JsonSerializable {

    public static String toJson(List<Object> list) {
        StringBuffer sb = new StringBuffer("[");
        Iterator<Object> it = list.iterator();
        while (it.hasNext()) {
            sb.append(Json.toJson(it.next()));
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append(']').toString();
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
