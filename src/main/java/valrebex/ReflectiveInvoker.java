package valrebex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvoker extends ObjectAllocator {
  public final Method method;
  public final int index;

  public ReflectiveInvoker(Method method, int index) {
    this.method = method;
    this.index = index;
  }

  @Override
  public <T> T invoke(Class<T> type) throws IllegalAccessException, InvocationTargetException {
    // Calls a static method (null receiver) with the requested type and the stored index as its
    // two arguments.
    return (T) method.invoke(null, new Object[]{type, index});
  }
}
