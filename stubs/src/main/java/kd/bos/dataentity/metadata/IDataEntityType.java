// Stand-in for the host platform's data entity type (kd.bos), written for this build.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getAlias();

    String getDBRouteKey();
}
