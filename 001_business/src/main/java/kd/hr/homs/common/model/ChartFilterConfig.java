/*
 * Serializable bean for a search filter configured for a card dimension of the chart. It holds
 * number, name, type, metadata number, identifier, a must-input flag and a map of enum keys. A
 * shared static list names the filters every chart always has; filters outside it come from
 * configuration.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A search filter configured for a card dimension of the new chart. */
public class ChartFilterConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String type;
    private String metaDataNumber;
    private String identifier;
    /**
     * Must-input is stored as a string, not a boolean.
     */
    private String mustInput;
    /**
     * Starts as an empty map, so the getter returns null only if null is passed to the setter.
     */
    private Map<String, String> enumKey = new HashMap<>();
    /** Filters every chart has as standard search fields; the others come from the filter config. */
    public static final List<String> DEFAULT_FILTER_NUMBERS = Arrays.asList("org", "datefield", "adminorgtype", "cooprelation", "showlevel", "orgchartdirection", "chartstyle");

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMetaDataNumber() {
        return metaDataNumber;
    }

    public void setMetaDataNumber(String metaDataNumber) {
        this.metaDataNumber = metaDataNumber;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMustInput() {
        return mustInput;
    }

    public void setMustInput(String mustInput) {
        this.mustInput = mustInput;
    }

    public Map<String, String> getEnumKey() {
        return enumKey;
    }

    public void setEnumKey(Map<String, String> enumKey) {
        this.enumKey = enumKey;
    }
}
