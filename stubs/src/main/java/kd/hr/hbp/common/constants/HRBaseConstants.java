// Stand-in for the HR base platform's common constants (kd.hr.hbp), written for this build.
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
