package valrebex;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds adapters that read and write an object's fields by reflection.
 */
public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory {
    public final InstanceCreators constructorConstructor;
    public final FieldNamingStrategy fieldNamingPolicy;
    public final Excluder excluder;

    public ReflectiveTypeAdapterFactory(final InstanceCreators constructorConstructor, final FieldNamingStrategy fieldNamingPolicy, final Excluder excluder) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
    }
    
    /**
     * A field is kept for a direction only if neither its type nor the field itself is excluded
     * for that direction.
     */
    public boolean includeField(final Field field, final boolean serialize) {
        return !this.excluder.excludeClass(field.getType(), serialize) && !this.excluder.excludeField(field, serialize);
    }
    
    public <T> TypeAdapter<T> create(final ConstructorConstructor constructorConstructor, final TypeToken<T> typeToken) {
        final Class<?> rawType = typeToken.getRawType();
        // Object.class.isAssignableFrom is false only for primitive classes, so those get null
        // here.
        if (!Object.class.isAssignableFrom(rawType)) {
            return null;
        }
        return (TypeAdapter<T>)new ObjectAdapter(this.constructorConstructor.get(typeToken), this.getBoundFields(constructorConstructor, typeToken, rawType));
    }
    
    public final String getFieldName(final Field field) {
        final SerializedName serializedName = field.getAnnotation(SerializedName.class);
        // @SerializedName overrides the naming policy.
        return (serializedName == null) ? this.fieldNamingPolicy.translateName(field) : serializedName.value();
    }
    
    public final BoundField createBoundField(final ConstructorConstructor constructorConstructor, final Field field, final String name, final TypeToken<?> typeToken, final boolean serialize, final boolean deserialize) {
        final boolean primitive = Primitives.isPrimitive((Type)typeToken.getRawType());
        return (BoundField)new ReflectiveBoundField(this, name, serialize, deserialize, constructorConstructor, (TypeToken)typeToken, field, primitive);
    }
    
    /**
     * Walks from clazz up to, but not including, Object. Subclass fields come first in the map,
     * and writing follows that order. An interface yields an empty map.
     */
    public final Map<String, BoundField> getBoundFields(final ConstructorConstructor constructorConstructor, TypeToken<?> typeToken, final Class<?> clazz) {
        final LinkedHashMap linkedHashMap = new LinkedHashMap();
        if (clazz.isInterface()) {
            return linkedHashMap;
        }
        final Type type = typeToken.getType();
        for (Class<?> clazz2 = clazz; clazz2 != Object.class; clazz2 = typeToken.getRawType()) {
            Field[] declaredFields;
            for (int length = (declaredFields = clazz2.getDeclaredFields()).length, i = 0; i < length; ++i) {
                final Field field = declaredFields[i];
                final boolean serialize = this.includeField(field, true);
                final boolean deserialize = this.includeField(field, false);
                if (serialize || deserialize) {
                    // Needed so private fields can be read and written.
                    field.setAccessible(true);
                    // Resolves type variables against the actual type. For example, a field of
                    // type T seen through Box<String> becomes String.
                    final Type fieldType = GsonTypes.resolve(typeToken.getType(), clazz2, field.getGenericType());
                    final BoundField boundField = this.createBoundField(constructorConstructor, field, this.getFieldName(field), (TypeToken<?>)TypeToken.get(fieldType), serialize, deserialize);
                    // Two fields with the same JSON name throw. This includes a superclass field
                    // and a subclass field of the same name.
                    final BoundField boundField2 = (BoundField)linkedHashMap.put(boundField.name, boundField);
                    if (boundField2 != null) {
                        throw new IllegalArgumentException(type + " declares multiple JSON fields named " + boundField2.name);
                    }
                }
            }
            // Moves to the resolved generic superclass, so its fields see the right type
            // arguments. The loop header then takes its raw type.
            typeToken = TypeToken.get(GsonTypes.resolve(typeToken.getType(), clazz2, clazz2.getGenericSuperclass()));
        }
        return linkedHashMap;
    }
    
    public static final class ObjectAdapter<T> extends TypeAdapter<T>
    {
        public final ObjectConstructor<T> constructor;
        public final Map<String, BoundField> boundFields;
        
        public ObjectAdapter(final ObjectConstructor<T> constructor, final Map<String, BoundField> boundFields) {
            this.constructor = constructor;
            this.boundFields = boundFields;
        }
        
        @Override
        public T read(final JsonReader jsonReader) {
            // JSON null yields null without constructing an instance.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            final T instance = this.constructor.construct();
            try {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    final String name = jsonReader.nextName();
                    final BoundField boundField = this.boundFields.get(name);
                    // Unknown names and fields not meant to be read are skipped, so extra JSON
                    // keys do not fail.
                    if (boundField == null || !boundField.deserialized) {
                        jsonReader.skipValue();
                    }
                    else {
                        boundField.read(jsonReader, instance);
                    }
                }
            }
            catch (IllegalStateException ex) {
                // A malformed value's IllegalStateException is reported as JsonParseException.
                throw new JsonParseException(ex);
            }
            catch (IllegalAccessException ex2) {
                throw new AssertionError((Object)ex2);
            }
            // endObject is outside the try, so its exceptions propagate unwrapped.
            jsonReader.endObject();
            return instance;
        }
        
        @Override
        public void write(final JsonWriter jsonWriter, final T t) {
            if (t == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            try {
                for (final BoundField boundField : this.boundFields.values()) {
                    if (boundField.serialized) {
                        jsonWriter.name(boundField.name);
                        boundField.write(jsonWriter, t);
                    }
                }
            }
            catch (IllegalAccessException ex) {
                throw new AssertionError();
            }
            jsonWriter.endObject();
        }
    }
    
    public static abstract class BoundField
    {
        public final String name;
        public final boolean serialized;
        public final boolean deserialized;
        
        public BoundField(final String name, final boolean serialized, final boolean deserialized) {
            this.name = name;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }
        
        public abstract void write(final JsonWriter writer, final Object value) throws IllegalAccessException;
        
        public abstract void read(final JsonReader reader, final Object value) throws IllegalAccessException;
    }
}
