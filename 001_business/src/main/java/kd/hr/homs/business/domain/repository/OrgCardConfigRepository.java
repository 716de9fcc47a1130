/*
 * Reads the org card configuration entity homs_cardconfig through one lazily created shared
 * instance that callers get from getInstance. One query fetches every row with chosen fields, and
 * the other fetches a filtered set of dimension rows ordered by index.
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;

public class OrgCardConfigRepository extends HAOSBaseRepository {

    public OrgCardConfigRepository() {
        super("homs_cardconfig");
    }

    /*
     * 静态内部类持有OrgCardConfigRepository实例，在第一次加载类时，类会初始化，由于类加载机制的特性，所以能够保证线程安全；
     * 同时不拖累OrgCardConfigRepository类的初始化加载速度；
     * */
    private static class Instance {
        private static OrgCardConfigRepository INSTANCE = new OrgCardConfigRepository();
    }

    //获取OrgCardConfigRepository的实例
    public static OrgCardConfigRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * The 1=1 filter matches every row, so all rows come back holding only the comma-separated
     * fields in selectFields.
     */
    public DynamicObject[] queryOriginalArrAll(String selectFields) {
        return getServiceHelper().queryOriginalArray(selectFields, new QFilter[]{QFilterHelper.create1Equals1Filter()});
    }

    /**
     * Keeps enabled rows whose fieldtype is not 2 and whose carddimension equals
     * OrgChartConstants.ORG_CARDDISSION, returning three identifier fields sorted by index.
     */
    public DynamicObject[] queryColorSchemaDimensions() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("fieldtype", "!=", "2"));
        filter.and("carddimension", "=", OrgChartConstants.ORG_CARDDISSION);
        return serviceHelper.query(String.join(",", "fielddatatype", "entityidentifier", "fieldidentifier"), filter.toArray(),
                "index");
    }
}
