package valrebex;

public final class HierarchyAdapterFactory implements TypeAdapterFactory {
  public final Class baseType;
  public final TypeAdapter adapter;

  public HierarchyAdapterFactory(Class baseType, TypeAdapter adapter) {
    this.baseType = baseType;
    this.adapter = adapter;
  }

  /**
   * Matches baseType and every subtype of it. A null return means this factory does not handle the
   * type.
   */
  public <T> TypeAdapter<T> create(JsonMapper mapper, TypeToken<T> javaClass) {
    if (baseType.isAssignableFrom(javaClass.getRawType()))
      return adapter;
    else
      return null;
  }

  @Override
  public String toString() {
    return "Factory[typeHierarchy=" + baseType.getName() + ",adapter=" + adapter + "]";
  }
}
