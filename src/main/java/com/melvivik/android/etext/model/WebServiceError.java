/*
 * Maps an error element's optional code and reason attributes into public fields, both null when
 * absent.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The error element of a failed reply.
 */
@Root(name = "error")
public class WebServiceError extends XmlDerivedObject {

    @Attribute(name = "code", required = false)
    public String code;

    @Attribute(name = "reason", required = false)
    public String reason;
}
