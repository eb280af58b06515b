/*
 * Calls itself once with inner true, so the callable runs two frames deep under this class's name
 * and method token.
 */
import java.util.concurrent.Callable;

/**
 * Test helper: RiskSdkImplTest defines a copy of it whose name ends in '=' instead of 'X', the
 * token of the proxy class, so that a real stack frame has the proxy frames' class and method.
 */
public class amF2YS5sYW5nLnJlZmxlY3QuUHJveHkX {
    public static Object aW52b2tl(Callable<Object> call, boolean inner) throws Exception {
        return inner ? call.call() : aW52b2tl(call, true);
    }
}
