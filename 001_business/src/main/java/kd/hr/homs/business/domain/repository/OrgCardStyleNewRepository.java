/*
 * Gives access to the homs_cardstyle_new entity through one lazily created instance returned by
 * getInstance; the class declares no queries of its own, so every query is inherited from
 * HAOSBaseRepository bound to that entity name.
 */
package kd.hr.homs.business.domain.repository;

import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

public class OrgCardStyleNewRepository extends HAOSBaseRepository {

    public OrgCardStyleNewRepository() {
        super("homs_cardstyle_new");
    }

    /*
     * 静态内部类持有OrgCardStyleNewRepository实例，在第一次加载类时，类会初始化，由于类加载机制的特性，所以能够保证线程安全；
     * 同时不拖累OrgCardStyleNewRepository类的初始化加载速度；
     * */
    private static class Instance {
        private static OrgCardStyleNewRepository INSTANCE = new OrgCardStyleNewRepository();
    }

    //获取OrgCardStyleNewRepository的实例
    public static OrgCardStyleNewRepository getInstance() {
        return Instance.INSTANCE;
    }
}
