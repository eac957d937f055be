package valrebex;

/**
 * Reads and writes Boolean as a JSON string. Reading gives true only for "true" in any case, and
 * any other text gives false.
 */
public final class BooleanAdapter extends TypeAdapter<Boolean>
{
    @Override
    public Boolean read(final JsonReader jsonReader) {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        return Boolean.valueOf(jsonReader.nextString());
    }
    
    @Override
    public void write(final JsonWriter jsonWriter, final Boolean b) {
        String string;
        // A null Boolean is written as the string "null", not JSON null, and reading it back gives
        // false.
        if (b == null) {
            string = "null";
        }
        else {
            string = b.toString();
        }
        jsonWriter.value(string);
    }
}
