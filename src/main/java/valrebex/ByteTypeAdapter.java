package valrebex;

import java.io.IOException;

public final class ByteTypeAdapter extends TypeAdapter<Number> {

    @Override
    public Number read(JsonReader in) throws IOException {
      if (in.f() == JsonToken.NULL) {
        in.j();
        return null;
      }
      try {
        int intValue = in.m();
        // The cast keeps the low 8 bits: 300 reads as 44, 200 as -56. Non-numeric text is wrapped
        // in ReaderException.
        return (byte) intValue;
      } catch (NumberFormatException e) {
        throw new ReaderException(e);
      }
    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
      out.value(value);
    }
}
