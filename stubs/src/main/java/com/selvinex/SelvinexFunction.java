// Stand-in for the Selvinex runtime's extension API: the script host is not part of this project.
package com.selvinex;

/** A script function passed to an extension method as an argument. */
public interface SelvinexFunction {
    void invokeAsync(Object[] args, SelvinexFunctionCallback callback);
}
