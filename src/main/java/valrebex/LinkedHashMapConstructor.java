package valrebex;

import java.util.LinkedHashMap;

/**
 * Builds an empty LinkedHashMap, so deserialized maps keep the JSON key order.
 */
public class LinkedHashMapConstructor implements ObjectConstructor{

    public final ConstructorConstructor constructorConstructor;

    public LinkedHashMapConstructor(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    @Override
    public Object construct() {
        return new LinkedHashMap();
    }
}
