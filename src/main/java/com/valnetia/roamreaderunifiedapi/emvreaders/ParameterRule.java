/*
 * Pairs a parameter with a flag saying whether a command needs it. CommandParameterRules groups
 * these per command, and findMissingParameter checks only the required ones.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

class ParameterRule {

    private Parameter parameter;
    private boolean required;

    public ParameterRule(final Parameter parameter, boolean required) {
        this.parameter = parameter;
        this.required = required;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public boolean getRequired() {
        return required;
    }
}
