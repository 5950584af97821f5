// Stand-in for the Selvinex runtime's extension API: the script host is not part of this project.
package com.selvinex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the methods of an extension that script may call. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SelvinexExtensionMethod {
}
