/*
 * Holds the URL, target id and source node group id of one environment and compares instances by
 * all three fields. hashCode is built from the same fields, so equal instances hash alike.
 */
package br.com.evdabex.symnsj;

import java.util.Objects;

public class SymEnvironment {
    private String url;
    private String targetID;
    private String sourceNodeGroupId;


    public SymEnvironment(String url, String targetId, String sourceNodeGroupId) {
        this.url = url;
        this.targetID = targetId;
        this.sourceNodeGroupId = sourceNodeGroupId;
    }


    public String getUrl() {
        return this.url;
    }

    public String getTargetID() {
        return this.targetID;
    }

    public String getSourceNodeGroupId() {
        return this.sourceNodeGroupId;
    }

    /**
     * An overload, not an override: it is chosen when the argument's static type is
     * SymEnvironment, and equals(Object) below routes through it.
     */
    public Boolean equals(SymEnvironment s) {
        return (this.url.equals(s.getUrl())
                && this.targetID.equals(s.getTargetID())
                && this.sourceNodeGroupId.equals(s.getSourceNodeGroupId()));
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so a null argument returns false without reaching the
        // overload.
        return o instanceof SymEnvironment && equals((SymEnvironment) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.url, this.targetID, this.sourceNodeGroupId);
    }

}
