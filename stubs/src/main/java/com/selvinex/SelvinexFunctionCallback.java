// Stand-in for the Selvinex runtime's extension API: the script host is not part of this project.
package com.selvinex;

/** Gets what a script function returned. */
public interface SelvinexFunctionCallback {
    void callback(Object result);
}
