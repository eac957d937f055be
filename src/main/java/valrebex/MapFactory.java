package valrebex;

public class MapFactory implements ObjectConstructor{
	  public final ConstructorConstructor provider;

	  public MapFactory(ConstructorConstructor provider) {
	    this.provider = provider;
	  }
	  /**
	   * Every call returns a new empty OrderedMap; provider is not used.
	   */
	  public Object construct() {
	    return new OrderedMap();
	  }
	}
