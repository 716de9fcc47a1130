// Stand-in for the HR base platform's string utilities, written for this build.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.StringUtils;

/** The same checks as the host's string utilities. */
public class HRStringUtils extends StringUtils {
}
