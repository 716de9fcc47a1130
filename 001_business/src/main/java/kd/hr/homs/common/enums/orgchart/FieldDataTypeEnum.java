package kd.hr.homs.common.enums.orgchart;

/** Data type of a card config field (homs_cardconfig.fielddatatype). */
public enum FieldDataTypeEnum {
    STRING("1"), NUMBER("2"), DATE("3"), ENUM("4"), DYNAMIC_OBJECT("5");

    private final String code;

    FieldDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
