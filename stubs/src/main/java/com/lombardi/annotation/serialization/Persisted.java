// Stand-in for the maker's serialization annotations: marks a class whose instances are persisted.
package com.lombardi.annotation.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persisted {
}
