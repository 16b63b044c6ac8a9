// Stand-in for the maker's template library (com.lombardi.langutil): a function of one argument that may throw E.
package com.lombardi.langutil.templates;

public interface UnaryFunction<A, B, E extends Throwable> {
    B execute(A argument) throws E;
}
