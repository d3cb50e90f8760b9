/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The method is looked up once, the first time suppress touches the nested holder
 * class. If no matching method exists, suppress does nothing.
 */
package app.suppress;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;

public class ThrowableSuppressor {

    public void suppress(Throwable cause, Throwable exception) {
        try {
            Method addSuppressedMethod = SuppressedMethodHolder.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                // Any failure of the call, including an exception thrown inside addSuppressed and
                // wrapped by reflection, is rethrown as it stands without being declared.
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class SuppressedMethodHolder {
        public static final Method addSuppressedMethod;

        static {
            new SuppressedMethodHolder();
            // Picks the first public method named addSuppressed whose parameter list is exactly
            // one Throwable. singleOrNull gives null for zero or several parameters, so those
            // never match.
            Method[] methods = Throwable.class.getMethods();
            int methodCount = methods.length;
            int methodIndex = 0;
            Method found = null;
            while (methodIndex < methodCount) {
                Method candidate = methods[methodIndex];
                boolean matches = candidate.getName().equals("addSuppressed");
                if (matches) {
                    Class[] params = candidate.getParameterTypes();
                    matches = Throwable.class.equals(ArraysKt.singleOrNull(params));
                }
                if (matches) {
                    found = candidate;
                    break;
                }
                methodIndex++;
            }

            addSuppressedMethod = found;

            // getSuppressed is looked up as well, but the result is not kept
            int passIndex = methods.length;
            int offset;

            for (offset = 0; offset < passIndex; offset++) {
                String methodName = methods[offset].getName();
                boolean isGetSuppressed = methodName.equals("getSuppressed");
                if (isGetSuppressed) break;
            }
        }
    }
}
