// Stand-in for the admin-org module's structure project constants (kd.hr.haos), written for this build.
package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;

public interface StructProjectConstants {
    /** The admin org structure project. */
    long ADMIN_ORG_STRUCT_PROJECT_ID = 1010L;

    /** Admin org structure rows (haos_adminorgstruct) of the admin org structure project. */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", ADMIN_ORG_STRUCT_PROJECT_ID);

    /** Org team structure rows (haos_adminorgstructure) of the admin org structure project. */
    Supplier<QFilter> ORG_STRUCTURE_FILTER = () -> new QFilter("structproject", "=", ADMIN_ORG_STRUCT_PROJECT_ID);
}
