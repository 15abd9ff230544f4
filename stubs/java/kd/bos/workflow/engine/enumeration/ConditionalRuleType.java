/* Stand-in for the workflow platform: the kinds of condition rule a workflow expression serves. */
package kd.bos.workflow.engine.enumeration;

public enum ConditionalRuleType {
    skip, sequenceFlow
}
