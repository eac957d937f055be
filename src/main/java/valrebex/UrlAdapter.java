package valrebex;

import java.net.URL;

/**
 * Maps a URL to and from its JSON string. Both JSON null and the literal string "null" read as
 * null.
 */
public final class UrlAdapter extends TypeAdapter<URL>
{
    @Override
    public URL read(final JsonReader jsonReader) {
        try {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            final String value = jsonReader.nextString();
            if (!"null".equals(value)) {
                return new URL(value);
            }
            return null;
        }
        catch (Throwable thrown) {
            // Rethrows checked failures such as MalformedURLException unchanged, though read
            // declares none.
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public void write(final JsonWriter jsonWriter, final URL url) {
        String externalForm;
        if (url == null) {
            externalForm = null;
        }
        else {
            externalForm = url.toExternalForm();
        }
        // A null URL is passed on to the writer as a null string.
        jsonWriter.value(externalForm);
    }

    // rethrows a checked exception without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
