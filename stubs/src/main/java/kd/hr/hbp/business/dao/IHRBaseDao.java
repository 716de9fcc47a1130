// Stand-in for the HR base platform's entity data access (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    /** Flat rows named by the selected fields. */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);

    DynamicObject queryOriginalOne(String selectFields, QFilter[] filters);

    /** The first whole record that meets the filters, or null. */
    DynamicObject queryOne(QFilter[] filters, String orderBy);
}
