// Stand-in for the HR base platform's data access factory (kd.hr.hbp), over the in-memory store; written for this build.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {
    public static IHRBaseDao getInstance(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return new IHRBaseDao() {
            @Override
            public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
                return helper.queryOriginalCollection(selectFields, filters, orderBy);
            }

            @Override
            public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
                return helper.queryOriginalOne(selectFields, filters);
            }

            @Override
            public DynamicObject queryOne(QFilter[] filters, String orderBy) {
                return helper.queryOne(null, filters, orderBy);
            }
        };
    }
}
