/*
 * Keeps one Rhino scope per process run and evaluates scripts against it, so variables set by one
 * call are seen by the next. Rhino contexts belong to a thread, so each entry point enters one and
 * exits it in finally. The scope outlives those contexts and is what this object keeps. The
 * constructor builds tw.local, fills in defaults and then applies inputs. evaluate and
 * evaluateEmbedded read values, assign writes through a temporary global, and toXML dumps
 * tw.local.
 */
package com.alvilin.core.script;

import com.alvilin.client.persistence.BpdParameterPO;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.XMLUtilities;
import com.alvilin.core.script.js.objects.TWDateSCR;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * The JavaScript of a process (Rhino): its variables are tw.local.&lt;name&gt;, and new TWDate() makes a date.
 * Results come back as Java values: strings, numbers, booleans, null, the undefined value, a TWDateSCR, a
 * JavaScript object, or the Java object a script made.
 */
public class JavaScriptContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String ASSIGNED = "__twAssignedValue";
    /**
     * Lazy and DOTALL: "<#= a #> and <#= b #>" yields two matches, and an expression may span
     * lines.
     */
    private static final Pattern EMBEDDED = Pattern.compile("<#=(.*?)#>", Pattern.DOTALL);

    private final ScriptableObject scope;
    private final Scriptable local;

    /**
     * The variables get their default values, then the assignments (target "tw.local.&lt;name&gt;", value) are made.
     */
    public JavaScriptContext(List<BpdParameterPO> variables, Map<String, ?> assignments) throws TeamWorksException {
        // The scope is built in its own enter/exit pair before run is first called, because run
        // enters and exits on its own.
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            // Registers TWDateSCR so that scripts can construct it. Reflection failures become the
            // core's checked exception.
            ScriptableObject.defineClass(scope, TWDateSCR.class);
            Scriptable tw = cx.newObject(scope);
            local = cx.newObject(scope);
            tw.put("local", tw, local);
            scope.put("tw", scope, tw);
        } catch (ReflectiveOperationException e) {
            throw TeamWorksException.asTeamWorksException(e);
        } finally {
            Context.exit();
        }
        for (BpdParameterPO variable : variables) {
            String value = variable.getDefaultValue();
            // Defaults are scripts run in list order, so a later default can read an earlier
            // variable. A null default stores null rather than leaving the variable undefined.
            local.put(variable.getName(), local, value == null ? null : run(value, "Default of " + variable.getName()));
        }
        for (Map.Entry<String, ?> assignment : assignments.entrySet()) {
            assign(assignment.getKey(), assignment.getValue(), "Input " + assignment.getKey());
        }
    }

    public Object evaluate(String script, String location) throws TeamWorksException {
        Object value = run(script, location);
        // Java objects wrapped by Rhino are unwrapped, and any CharSequence result becomes a
        // java.lang.String. Anything else comes back as Rhino gave it.
        return value instanceof Wrapper ? ((Wrapper) value).unwrap() : value instanceof CharSequence ? value.toString() : value;
    }

    /** Assigns the value to the target, any assignable expression such as tw.local.order.amount. */
    public void assign(String target, Object value, String location) throws TeamWorksException {
        enter();
        try {
            // The value goes through a scratch global instead of being spliced into the source, so
            // any Java value, such as a string with quotes, is assigned as it is. The finally
            // removes the global even when the assignment fails.
            scope.put(ASSIGNED, scope, Context.javaToJS(value, scope));
            run(target + " = " + ASSIGNED, location);
        } finally {
            scope.delete(ASSIGNED);
            Context.exit();
        }
    }

    /** The text with each &lt;#= expression #&gt; replaced by the expression's value; null for none. */
    public String evaluateEmbedded(String text, String location) throws TeamWorksException {
        if (text == null) {
            return null;
        }
        Matcher matcher = EMBEDDED.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps $ and backslash in values literal. An undefined result
            // becomes the text "undefined" through Rhino's toString.
            matcher.appendReplacement(result, Matcher.quoteReplacement(toString(evaluate(matcher.group(1), location))));
        }
        return matcher.appendTail(result).toString();
    }

    /** The variables and their values. */
    public Element toXML() {
        Element variables = new Element("variables");
        // getIds lists tw.local's enumerable properties. Each value is written in its Rhino string
        // form, so an object becomes [object Object].
        for (Object name : local.getIds()) {
            variables.addContent(XMLUtilities.createElementWithText("variable", toString(local.get(name.toString(), local)))
                    .setAttribute("name", name.toString()));
        }
        return variables;
    }

    private Object run(String script, String location) throws TeamWorksException {
        Context cx = enter();
        try {
            // Line numbers in error messages start at 1. The location names the source, such as
            // "Default of amount".
            return cx.evaluateString(scope, script, location, 1, null);
        } catch (RhinoException e) {
            // Only Rhino errors get the location prefix; other runtime exceptions pass through
            // unchanged.
            throw new TeamWorksException(location + ": " + e.getMessage(), e);
        } finally {
            Context.exit();
        }
    }

    /**
     * The language level and interpreted mode (-1) are set on every entry. Context.enter nests, so
     * a call made while already inside, as when assign calls run, reuses the thread's context.
     */
    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }

    public static String toString(Object value) {
        enter();
        try {
            return Context.toString(value);
        } finally {
            Context.exit();
        }
    }

    public static double toNumber(Object value) {
        enter();
        try {
            return Context.toNumber(value);
        } finally {
            Context.exit();
        }
    }

    public static Object getUndefinedValue() {
        return Context.getUndefinedValue();
    }
}
