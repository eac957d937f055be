package valrebex;

/**
 * Serves one shared adapter for either of two raw types.
 */
public final class SingleTypeAdapterFactory implements TypeAdapterFactory {
    public final TypeAdapter<?> typeAdapter;
    public final Class<?> firstType;
    public final Class<?> secondType;

    public SingleTypeAdapterFactory(Class<?> cls, Class<?> cls2, TypeAdapter<?> typeAdapter) {
        this.firstType = cls;
        this.secondType = cls2;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Class<? super T> rawType = typeToken.getRawType();
        // Raw types are compared by identity, so subclasses do not match. Any other type returns
        // null, which lets Gson try the next factory.
        if (rawType == this.firstType || rawType == this.secondType) {
            return (TypeAdapter<T>) this.typeAdapter;
        }
        return null;
    }

    @Override
    public String toString() {
        return "Factory[type=" + this.firstType.getName() + '+' + this.secondType.getName() + ",adapter=" + this.typeAdapter + "]";
    }
}
