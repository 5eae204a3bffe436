package app.json;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * Provide static APIs for parsing/writing objects in JSON artifact representation.
 */
public final class Json {

    private static Object parseReader(Reader reader) {
        Object root = null;
        try {
            JSONParser parser = new JSONParser();
            root = parser.parse(reader);
        } catch (Exception ignored) {
        }
        return root;
    }

    /**
     * Parse the given json artifact string.
     *
     * @param json The json artifact string
     * @return The result object, or null if parsing fails.
     */
    public static Object parse(String json) {
        return parseReader(new StringReader(json));
    }

    /**
     * Convert the provided object to json artifact string.
     *
     * @param object Object
     * @return JSON representation of given object.
     */
    @SuppressWarnings("unchecked")
    public static String toJson(Object object) {
        if (object == null) {
            return "null";
        } else if (object instanceof String) {
            String string = (String) object;
            String escaped;
            if (string == null) {
                escaped = null;
            } else {
                StringBuffer sb = new StringBuffer();
                escapeInto(string, sb);
                escaped = sb.toString();
            }
            return "\"" + escaped + "\"";
        } else if (object instanceof Double) {
            if (((Double) object).isInfinite()) {
                return "null";
            } else if (((Double) object).isNaN()) {
                return "null";
            } else {
                return object.toString();
            }
        } else if (object instanceof Float) {
            if (((Float) object).isInfinite()) {
                return "null";
            } else if (((Float) object).isNaN()) {
                return "null";
            } else {
                return object.toString();
            }
        } else if (object instanceof Number) {
            return object.toString();
        } else if (object instanceof Boolean) {
            return object.toString();
        } else if (object instanceof JSONAware) {
            return ((JSONAware) object).toJSONString();
        } else if (object instanceof Map) {
            return JSONObject.toJSONString((Map<Object, Object>) object);
        } else if (object instanceof List) {
            return JSONArray.toJSONString((List<Object>) object);
        } else {
            return object.toString();
        }
    }

    static void escapeInto(String string, StringBuffer sb) {
        int i = 0;
        int k;
        for (int len = string.length(); i < len; i += 1) {
            char c = string.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c >= '\u0000' && c <= '\u001f' || c >= '\u007f' && c <= '\u009f' || c >= '\u2000' && c <= '\u20ff') {
                        String str = Integer.toHexString(c);
                        sb.append("\\u");
                        for (k = 0; k < 4 - str.length(); k += 1) {
                            sb.append('0');
                        }
                        sb.append(str.toUpperCase());
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
    }
}
