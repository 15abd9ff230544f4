/* Stand-in for the HR base platform: constants of the message center's plug-ins. */
package kd.hr.hbp.common.constants;

public interface HRMsgBaseConstants {
}
