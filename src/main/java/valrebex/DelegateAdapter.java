package valrebex;

/**
 * Holds a u3 so it can be passed where a ReaderMarker2 is expected.
 */
public class DelegateAdapter implements ReaderMarker2{

			public final u3 delegate;

		    public DelegateAdapter(u3 delegate) {
		        this.delegate = delegate;
		    }
}
