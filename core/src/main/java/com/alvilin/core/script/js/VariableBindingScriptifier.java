package com.alvilin.core.script.js;

import com.alvilin.core.TeamWorksException;

import java.util.regex.Pattern;

/**
 * Turns a variable binding into the JavaScript that reads it: "tw.local.reviewers" stays, "local.reviewers" and
 * "reviewers" get the missing "tw." or "tw.local."; each part a JavaScript name, maybe indexed ("list[0]").
 */
public class VariableBindingScriptifier {
    /**
     * One name followed by any number of numeric indexes, for example "items[0][2]".
     */
    private static final String PART = "[A-Za-z_$][\\w$]*(\\[\\d+\\])*";
    private static final Pattern BINDING = Pattern.compile(PART + "(\\." + PART + ")*");

    public String scriptify(String variableBinding) throws TeamWorksException {
        String binding = variableBinding.trim();
        if (!BINDING.matcher(binding).matches()) {
            throw new TeamWorksException("Not a variable binding: " + variableBinding);
        }
        // The prefixes include the dot: "twig" becomes "tw.local.twig", "local.x" becomes
        // "tw.local.x", and "tw.x" stays as it is.
        return binding.startsWith("tw.") ? binding
                : binding.startsWith("local.") ? "tw." + binding : "tw.local." + binding;
    }
}
