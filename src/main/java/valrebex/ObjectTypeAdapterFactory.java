package valrebex;

/**
 * Handles only the declared type Object. Returning null lets Gson try the next factory.
 */
public final class ObjectTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        if (typeToken.getRawType() == Object.class) {
            return (TypeAdapter<T>) new ObjectTypeAdapter(gson, null);
        }
        return null;
    }
}
