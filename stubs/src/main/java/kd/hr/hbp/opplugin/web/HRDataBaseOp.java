// Stand-in for the HR base module's base-data operation plug-in base (kd.hr.hbp), written for this build.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
