package valrebex;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriTypeAdapter extends TypeAdapter<URI> {
    @Override
    public URI read(JsonReader in) throws IOException {
      // A NULL token gives null.
      if (in.f() == JsonToken.NULL) {
        in.j();
        return null;
      }
      try {
        String nextString = in.h();
        // The literal text "null" also reads as null. Malformed text is wrapped in
        // ReaderSyntaxException.
        if ("null".equals(nextString)) {
          return null;
        } else {
          return new URI(nextString);
        }
      } catch (URISyntaxException exception) {
            throw new ReaderSyntaxException(exception);
      }
    }

    @Override
    public void write(JsonWriter out, URI value) throws IOException {
      // Null is written as null. Other values use ASCII form, which escapes non-ASCII characters.
      out.b(value == null ? null : value.toASCIIString());
    }
}
