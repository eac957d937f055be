package valrebex;

import java.lang.reflect.Type;

/**
 * Turns a value of T into a JsonElement. type is the declared type being serialized.
 */
public interface JsonSerializer<T>
{
    JsonElement serialize(final T source, final Type type, final JsonSerializationContext context);
}
