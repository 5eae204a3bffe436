package app.json;

/**
 * An object that writes itself as JSON.
 */
public interface JsonSerializable {

    String toJson();
}
