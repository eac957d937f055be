package valrebex;

/**
 * Maps a StringBuffer to a JSON string and back. JSON null maps to Java null both ways.
 */
public final class StringBufferAdapter extends TypeAdapter<StringBuffer> {
    @Override
    public StringBuffer read(JsonReader reader) {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return new StringBuffer(reader.nextString());
    }

    @Override
    public void write(JsonWriter writer, StringBuffer value) {
        String str = value == null ? null : value.toString();
        writer.value(str);
    }
}
