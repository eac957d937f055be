package valrebex;

/**
 * Holds the Gson instance it was given. It declares no other members.
 */
public class JsonContext implements GsonContext {

    public final Gson gson;

    public JsonContext(Gson gson) {
        this.gson = gson;
    }
}
