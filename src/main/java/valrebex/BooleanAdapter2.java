package valrebex;

public final class BooleanAdapter2 extends TypeAdapter<Boolean> {
    @Override
    public Boolean read(JsonReader reader) {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        // Quoted values are accepted too. Boolean.parseBoolean makes every string except "true",
        // in any case, false.
        if (reader.peek() == JsonToken.STRING) {
            return Boolean.parseBoolean(reader.nextString());
        }
        return reader.nextBoolean();
    }

    @Override
    public void write(JsonWriter writer, Boolean value) {
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value.booleanValue());
        }
    }
}
