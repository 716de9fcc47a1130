/*
 * Serializable bean for one card style of a card dimension: its id, name, number, the dimension it
 * belongs to, three colours, and the fields placed on its cards. All properties are plain get/set
 * pairs with no checks or defaults. Every reference field stays null until set, including both
 * lists. The field names and the field objects are held in two separate lists that the class never
 * keeps in step.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

/** A card style of one card dimension and the fields shown on its cards. */
public class CardStyle implements Serializable {
    /**
     * Fixed serialization version; changing the fields without changing this value can break
     * reading previously serialized instances.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String number;
    /**
     * Id and display name of the card dimension this style belongs to, both kept as strings.
     */
    private String carddimensionId;
    private String carddimensionName;
    /**
     * Background, border and top-border colours are stored as strings exactly as given; no format
     * is checked here.
     */
    private String backgroundcolor;
    private String bordercolor;
    private String topbordercolor;
    /**
     * Names of the shown fields, kept apart from cardStyleFields below. Setting one list does not
     * update the other, so callers fill both.
     */
    private List<String> cardStyleFieldNames;
    private List<CardStyleField> cardStyleFields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCarddimensionId() {
        return carddimensionId;
    }

    public void setCarddimensionId(String carddimensionId) {
        this.carddimensionId = carddimensionId;
    }

    public String getCarddimensionName() {
        return carddimensionName;
    }

    public void setCarddimensionName(String carddimensionName) {
        this.carddimensionName = carddimensionName;
    }

    public String getBackgroundcolor() {
        return backgroundcolor;
    }

    public void setBackgroundcolor(String backgroundcolor) {
        this.backgroundcolor = backgroundcolor;
    }

    public String getBordercolor() {
        return bordercolor;
    }

    public void setBordercolor(String bordercolor) {
        this.bordercolor = bordercolor;
    }

    public String getTopbordercolor() {
        return topbordercolor;
    }

    public void setTopbordercolor(String topbordercolor) {
        this.topbordercolor = topbordercolor;
    }

    public List<String> getCardStyleFieldNames() {
        return cardStyleFieldNames;
    }

    public void setCardStyleFieldNames(List<String> cardStyleFieldNames) {
        this.cardStyleFieldNames = cardStyleFieldNames;
    }

    public List<CardStyleField> getCardStyleFields() {
        return cardStyleFields;
    }

    public void setCardStyleFields(List<CardStyleField> cardStyleFields) {
        this.cardStyleFields = cardStyleFields;
    }
}
