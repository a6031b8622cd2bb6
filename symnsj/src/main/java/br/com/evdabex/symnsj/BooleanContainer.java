/*
 * Wraps one mutable boolean, so code holding the same instance sees each setValue through
 * getValue.
 */
package br.com.evdabex.symnsj;

/**
 * Valor booleano alterável dentro de lambdas.
 */
class BooleanContainer {
    private boolean value;

    public BooleanContainer(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
