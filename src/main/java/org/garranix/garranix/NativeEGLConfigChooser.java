/*
 * Holds six package-private string constants, each a short text fragment, with no methods, state
 * or logic of its own.
 */
package org.garranix.garranix;

public class NativeEGLConfigChooser
{
    static final String AllConfigs = "com";
    static final String ExceptionErrors = "pat";
    static final String RenderingOptions = "dev";
    static final String ColorsManager = "ices";
    static final String ValidEGL = ".js";
    static final String ArraySize = "on";
}
