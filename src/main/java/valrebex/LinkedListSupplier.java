package valrebex;

import java.util.LinkedList;

public class LinkedListSupplier implements ObjectConstructor {
    public final ConstructorConstructor registry;

    public LinkedListSupplier(ConstructorConstructor registry) {
        this.registry = registry;
    }

    /**
     * Each call returns a new, empty LinkedList.
     */
    public Object create() {
        return new LinkedList<>();
    }
}
