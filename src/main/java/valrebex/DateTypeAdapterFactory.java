package valrebex;

import java.util.Date;

/**
 * Creates a new DateTypeAdapter only for exactly java.util.Date. Subclasses and other types get
 * null.
 */
public final class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        DateTypeAdapter dateTypeAdapter = null;
        if (typeToken.getRawType() == Date.class) {
            dateTypeAdapter = new DateTypeAdapter();
        }
        return (TypeAdapter<T>) dateTypeAdapter;
    }
}
