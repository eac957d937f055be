package valrebex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Built-in adapters and their factories, each created once in the static block.
 */
public final class TypeAdapters
{
    public static final TypeAdapter<Class> CLASS;
    public static final TypeAdapterFactory CLASS_FACTORY;
    public static final TypeAdapter<BitSet> BIT_SET;
    public static final TypeAdapterFactory BIT_SET_FACTORY;
    public static final TypeAdapter<Boolean> BOOLEAN;
    public static final TypeAdapter<Boolean> BOOLEAN_AS_STRING;
    public static final TypeAdapterFactory BOOLEAN_FACTORY;
    public static final TypeAdapter<Number> BYTE;
    public static final TypeAdapterFactory BYTE_FACTORY;
    public static final TypeAdapter<Number> SHORT;
    public static final TypeAdapterFactory SHORT_FACTORY;
    public static final TypeAdapter<Number> INTEGER;
    public static final TypeAdapterFactory INTEGER_FACTORY;
    public static final TypeAdapter<Number> FLOAT;
    public static final TypeAdapter<Number> DOUBLE;
    public static final TypeAdapter<Number> LONG;
    public static final TypeAdapter<Number> NUMBER;
    public static final TypeAdapterFactory NUMBER_FACTORY;
    public static final TypeAdapter<Character> CHARACTER;
    public static final TypeAdapterFactory CHARACTER_FACTORY;
    public static final TypeAdapter<String> STRING;
    public static final TypeAdapter<BigDecimal> BIG_DECIMAL;
    public static final TypeAdapter<BigInteger> BIG_INTEGER;
    public static final TypeAdapterFactory STRING_FACTORY;
    public static final TypeAdapter<StringBuilder> STRING_BUILDER;
    public static final TypeAdapterFactory STRING_BUILDER_FACTORY;
    public static final TypeAdapter<StringBuffer> STRING_BUFFER;
    public static final TypeAdapterFactory STRING_BUFFER_FACTORY;
    public static final TypeAdapter<URL> URL_ADAPTER;
    public static final TypeAdapterFactory URL_ADAPTER_FACTORY;
    public static final TypeAdapter<URI> URI_ADAPTER;
    public static final TypeAdapterFactory URI_ADAPTER_FACTORY;
    public static final TypeAdapter<InetAddress> INET_ADDRESS;
    public static final TypeAdapterFactory INET_ADDRESS_FACTORY;
    public static final TypeAdapter<UUID> UUID_ADAPTER;
    public static final TypeAdapterFactory UUID_ADAPTER_FACTORY;
    public static final TypeAdapterFactory CURRENCY_FACTORY;
    public static final TypeAdapter<Calendar> CALENDAR;
    public static final TypeAdapterFactory CALENDAR_FACTORY;
    public static final TypeAdapter<Locale> LOCALE;
    public static final TypeAdapterFactory LOCALE_FACTORY;
    public static final TypeAdapter<JsonElement> JSON_ELEMENT;
    public static final TypeAdapterFactory JSON_ELEMENT_FACTORY;
    public static final TypeAdapterFactory NULL_FACTORY;
    public static final class EnumAdapter<T extends Enum<T>> extends TypeAdapter<T>
    {
        public final Map<String, T> nameToConstant;
        public final Map<T, String> constantToName;
        
        public EnumAdapter(final Class<T> clazz) {
            this.nameToConstant = new HashMap<>();
            this.constantToName = new HashMap<>();
            try {
                for (final T t : clazz.getEnumConstants()) {
                    final String name = t.name();
                    // Every enum constant is a public field of that name, so getField cannot fail
                    // for a real constant. That is why NoSuchFieldException ends as
                    // AssertionError.
                    final SerializedName serializedName = clazz.getField(name).getAnnotation(SerializedName.class);
                    String value = name;
                    if (serializedName != null) {
                        value = serializedName.value();
                    }
                    // If two constants share a serialized name, the later one wins in
                    // nameToConstant.
                    this.nameToConstant.put(value, t);
                    this.constantToName.put(t, value);
                }
            }
            catch (NoSuchFieldException ex) {
                throw new AssertionError();
            }
        }
        
        @Override
        public T read(final JsonReader jsonReader) {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            // An unknown string reads as null rather than failing.
            return this.nameToConstant.get(jsonReader.nextString());
        }
        
        @Override
        public void write(final JsonWriter jsonWriter, final T t) {
            String s;
            if (t == null) {
                s = null;
            }
            else {
                s = this.constantToName.get(t);
            }
            jsonWriter.value(s);
        }
    }
    
    static {
        // Order matters: each factory captures the adapter field assigned just before it. Moving a
        // factory above its adapter would capture null.
        CLASS = (TypeAdapter)new ClassAdapter();
        CLASS_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(Class.class, TypeAdapters.CLASS);
        BIT_SET = (TypeAdapter)new BitSetAdapter();
        BIT_SET_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(BitSet.class, TypeAdapters.BIT_SET);
        BOOLEAN = (TypeAdapter)new BooleanAdapter2();
        BOOLEAN_AS_STRING = (TypeAdapter)new BooleanAdapter();
        // A boxed factory serves both the primitive and its wrapper. For example, boolean and
        // Boolean share BOOLEAN.
        BOOLEAN_FACTORY = (TypeAdapterFactory)TypeAdapters.newBoxedAdapterFactory(Boolean.TYPE, Boolean.class, TypeAdapters.BOOLEAN);
        BYTE = (TypeAdapter)new ByteTypeAdapter();
        BYTE_FACTORY = (TypeAdapterFactory)TypeAdapters.newBoxedAdapterFactory(Byte.TYPE, Byte.class, TypeAdapters.BYTE);
        SHORT = (TypeAdapter)new ShortTypeAdapter();
        SHORT_FACTORY = (TypeAdapterFactory)TypeAdapters.newBoxedAdapterFactory(Short.TYPE, Short.class, TypeAdapters.SHORT);
        INTEGER = (TypeAdapter)new IntegerTypeAdapter();
        INTEGER_FACTORY = (TypeAdapterFactory)TypeAdapters.newBoxedAdapterFactory(Integer.TYPE, Integer.class, TypeAdapters.INTEGER);
        // FLOAT, DOUBLE, LONG, BIG_DECIMAL, BIG_INTEGER and BOOLEAN_AS_STRING get no factory here,
        // so they are reached only by direct reference.
        FLOAT = (TypeAdapter)new FloatAdapter();
        DOUBLE = (TypeAdapter)new DoubleAdapter();
        LONG = (TypeAdapter)new LongAdapter();
        NUMBER = (TypeAdapter)new NumberTypeAdapter();
        NUMBER_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(Number.class, TypeAdapters.NUMBER);
        CHARACTER = (TypeAdapter)new CharacterAdapter();
        CHARACTER_FACTORY = (TypeAdapterFactory)TypeAdapters.newBoxedAdapterFactory(Character.TYPE, Character.class, TypeAdapters.CHARACTER);
        STRING = (TypeAdapter)new StringAdapter();
        BIG_DECIMAL = (TypeAdapter)new BigDecimalAdapter();
        BIG_INTEGER = (TypeAdapter)new BigIntegerAdapter();
        STRING_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(String.class, TypeAdapters.STRING);
        STRING_BUILDER = (TypeAdapter)new StringBuilderAdapter();
        STRING_BUILDER_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(StringBuilder.class, TypeAdapters.STRING_BUILDER);
        STRING_BUFFER = (TypeAdapter)new StringBufferAdapter();
        STRING_BUFFER_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(StringBuffer.class, TypeAdapters.STRING_BUFFER);
        URL_ADAPTER = (TypeAdapter)new UrlAdapter();
        URL_ADAPTER_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(URL.class, TypeAdapters.URL_ADAPTER);
        URI_ADAPTER = (TypeAdapter)new UriTypeAdapter();
        URI_ADAPTER_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(URI.class, TypeAdapters.URI_ADAPTER);
        INET_ADDRESS = (TypeAdapter)new InetAddressAdapter();
        INET_ADDRESS_FACTORY = (TypeAdapterFactory)TypeAdapters.newExactAdapterFactory(InetAddress.class, TypeAdapters.INET_ADDRESS);
        UUID_ADAPTER = (TypeAdapter)new UuidAdapter();
        UUID_ADAPTER_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(UUID.class, TypeAdapters.UUID_ADAPTER);
        CURRENCY_FACTORY = (TypeAdapterFactory)new CurrencyFactory();
        CALENDAR = (TypeAdapter)new CalendarAdapter();
        CALENDAR_FACTORY = (TypeAdapterFactory)TypeAdapters.newSubtypeAdapterFactory(Calendar.class, GregorianCalendar.class, TypeAdapters.CALENDAR);
        LOCALE = (TypeAdapter)new LocaleAdapter();
        LOCALE_FACTORY = (TypeAdapterFactory)TypeAdapters.newClassAdapterFactory(Locale.class, TypeAdapters.LOCALE);
        JSON_ELEMENT = (TypeAdapter)new JsonElementAdapter();
        JSON_ELEMENT_FACTORY = (TypeAdapterFactory)TypeAdapters.newExactAdapterFactory(JsonElement.class, TypeAdapters.JSON_ELEMENT);
        NULL_FACTORY = TypeAdapters.nullAdapterFactory();
    }
    
    public static TypeAdapterFactory nullAdapterFactory() {
        return (TypeAdapterFactory)new NullAdapterFactory();
    }
    
    public static <TT> TypeAdapterFactory newClassAdapterFactory(final Class<TT> clazz, final TypeAdapter<TT> typeAdapter) {
        return (TypeAdapterFactory)new ClassTypeAdapterFactory((Class)clazz, (TypeAdapter)typeAdapter);
    }
    
    public static <TT> TypeAdapterFactory newBoxedAdapterFactory(final Class<TT> clazz, final Class<TT> clazz2, final TypeAdapter<? super TT> typeAdapter) {
        return (TypeAdapterFactory)new BoxedTypeAdapterFactory((Class)clazz, (Class)clazz2, (TypeAdapter)typeAdapter);
    }
    
    public static <TT> TypeAdapterFactory newSubtypeAdapterFactory(final Class<TT> clazz, final Class<? extends TT> clazz2, final TypeAdapter<? super TT> typeAdapter) {
        return (TypeAdapterFactory)new SubtypeTypeAdapterFactory((Class)clazz, (Class)clazz2, (TypeAdapter)typeAdapter);
    }
    
    public static <TT> TypeAdapterFactory newExactAdapterFactory(final Class<TT> clazz, final TypeAdapter<TT> typeAdapter) {
        return (TypeAdapterFactory)new ExactTypeAdapterFactory((Class)clazz, (TypeAdapter)typeAdapter);
    }
}
