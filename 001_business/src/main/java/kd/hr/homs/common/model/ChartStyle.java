/*
 * Serializable bean for a chart style: its id, name, number, the ids and objects of its card
 * styles, a map from card dimension id to card style, and the org ids it is matched to. Members
 * are plain get/set pairs.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A chart style: its card styles (one per card dimension) and the orgs it is matched to. */
public class ChartStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String number;
    /**
     * Ids of the card styles in this chart style, held apart from the objects in cardStyles.
     */
    private List<String> cardStyleIds;
    private List<CardStyle> cardStyles;
    /**
     * Lookup from card dimension id to its card style. It is set independently and is not built
     * from cardStyles.
     */
    private Map<String, CardStyle> carddimensionIdCardStyleMap;
    /**
     * Org ids this style applies to; null until set.
     */
    private List<Long> matchOrgIds;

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

    public List<String> getCardStyleIds() {
        return cardStyleIds;
    }

    public void setCardStyleIds(List<String> cardStyleIds) {
        this.cardStyleIds = cardStyleIds;
    }

    public List<CardStyle> getCardStyles() {
        return cardStyles;
    }

    public void setCardStyles(List<CardStyle> cardStyles) {
        this.cardStyles = cardStyles;
    }

    public Map<String, CardStyle> getCarddimensionIdCardStyleMap() {
        return carddimensionIdCardStyleMap;
    }

    public void setCarddimensionIdCardStyleMap(Map<String, CardStyle> carddimensionIdCardStyleMap) {
        this.carddimensionIdCardStyleMap = carddimensionIdCardStyleMap;
    }

    public List<Long> getMatchOrgIds() {
        return matchOrgIds;
    }

    public void setMatchOrgIds(List<Long> matchOrgIds) {
        this.matchOrgIds = matchOrgIds;
    }
}
