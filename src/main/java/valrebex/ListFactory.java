package valrebex;

import java.util.ArrayList;

public class ListFactory implements ObjectConstructor {
	  public final ConstructorConstructor provider;

	  public ListFactory(ConstructorConstructor provider) {
	    this.provider = provider;
	  }
	  /**
	   * Every call returns a new empty ArrayList; provider is not used.
	   */
	  public Object construct() {
	    return new ArrayList();
	  }
	}
