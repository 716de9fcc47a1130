// Stand-in for the host platform's data entity property (kd.bos), written for this build.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
