// Stand-in for the maker's lock library: hands on to java.util.concurrent's read/write lock.
package com.lombardi.java.util.concurrent.locks;

public class ReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock {
    private static final long serialVersionUID = 1L;

    public ReentrantReadWriteLock(boolean fair) {
        super(fair);
    }
}
