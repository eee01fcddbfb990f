/* Stand-in for the desugaring runtime that Android's build injects. */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
