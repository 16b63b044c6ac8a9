package com.alvilin.core.script.js.objects;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The scripts' date type: new TWDate() is now, new TWDate(t) the time t (milliseconds or a date); as a number
 * it is its milliseconds.
 */
public class TWDateSCR extends ScriptableObject {
    private static final long serialVersionUID = 1L;

    /**
     * Set to now, which new TWDate() keeps when it is called with no argument.
     */
    private Date date = new Date();

    public void jsConstructor(Object time) {
        // Undefined means no argument was passed.
        if (time != Undefined.instance) {
            // A TWDate argument converts to its milliseconds. The cast drops fractions (1.9
            // becomes 1), and NaN becomes 0.
            date = new Date((long) Context.toNumber(time));
        }
    }

    @Override
    public String getClassName() {
        return "TWDate";
    }

    public Date getDate() {
        return date;
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        // A number hint gives the milliseconds, so dates compare and subtract as numbers. Any
        // other hint gives Date.toString().
        return hint == ScriptRuntime.NumberClass ? (Object) (double) date.getTime() : date.toString();
    }
}
