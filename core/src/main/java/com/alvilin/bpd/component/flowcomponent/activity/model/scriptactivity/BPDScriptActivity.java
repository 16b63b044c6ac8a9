/*
 * Holds a script activity's code, read once from the element's "code" attribute; the code is null
 * if that attribute is absent.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.scriptactivity;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;

import org.jdom.Element;

public class BPDScriptActivity implements BPDActivityImplementation {
    private final String script;

    public BPDScriptActivity(Element script) {
        this.script = script.getAttributeValue("code");
    }

    public String getScript() {
        return script;
    }
}
