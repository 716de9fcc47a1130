/*
 * Serializable bean for one field on a card. It records the card content and the entity and field
 * identifiers where its value comes from. It also holds text placed before and after the value,
 * plus layout values: rows, word size, bold, coordinates, width, height, justification and content
 * adaptation. All members are plain get/set pairs with no validation. The int properties default
 * to 0 and the object properties to null until set.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/** One field placed on a card: where the value comes from and how it is laid out. */
public class CardStyleField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    /**
     * Identifiers of the card content, field and entity this placement reads from; all are kept as
     * strings.
     */
    private String cardcontentid;
    private String fieldidentifier;
    private String entityidentifier;
    /**
     * Text shown before and after the field value on the card.
     */
    private String beforecontent;
    private String aftercontent;
    /**
     * Rows and word size are strings, unlike the other layout values, which are ints.
     */
    private String rows;
    private String wordsize;
    /**
     * Bold is an int flag rather than a boolean; it is 0 unless set.
     */
    private int bold;
    /**
     * Position and size of the field on the card as ints, all 0 until set.
     */
    private int xcoordinate;
    private int ycoordinate;
    private int wide;
    private int high;
    private String fontjustification;
    /**
     * Content adaptation is an int flag like bold and defaults to 0.
     */
    private int contentadaptation;
    private String name;
    /**
     * A single sample value and an array of sample values are held separately; neither is derived
     * from the other.
     */
    private String sampledate;
    private String[] sampledates;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardcontentid() {
        return cardcontentid;
    }

    public void setCardcontentid(String cardcontentid) {
        this.cardcontentid = cardcontentid;
    }

    public String getFieldidentifier() {
        return fieldidentifier;
    }

    public void setFieldidentifier(String fieldidentifier) {
        this.fieldidentifier = fieldidentifier;
    }

    public String getEntityidentifier() {
        return entityidentifier;
    }

    public void setEntityidentifier(String entityidentifier) {
        this.entityidentifier = entityidentifier;
    }

    public String getBeforecontent() {
        return beforecontent;
    }

    public void setBeforecontent(String beforecontent) {
        this.beforecontent = beforecontent;
    }

    public String getAftercontent() {
        return aftercontent;
    }

    public void setAftercontent(String aftercontent) {
        this.aftercontent = aftercontent;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getWordsize() {
        return wordsize;
    }

    public void setWordsize(String wordsize) {
        this.wordsize = wordsize;
    }

    public int getBold() {
        return bold;
    }

    public void setBold(int bold) {
        this.bold = bold;
    }

    public int getXcoordinate() {
        return xcoordinate;
    }

    public void setXcoordinate(int xcoordinate) {
        this.xcoordinate = xcoordinate;
    }

    public int getYcoordinate() {
        return ycoordinate;
    }

    public void setYcoordinate(int ycoordinate) {
        this.ycoordinate = ycoordinate;
    }

    public int getWide() {
        return wide;
    }

    public void setWide(int wide) {
        this.wide = wide;
    }

    public int getHigh() {
        return high;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public String getFontjustification() {
        return fontjustification;
    }

    public void setFontjustification(String fontjustification) {
        this.fontjustification = fontjustification;
    }

    public int getContentadaptation() {
        return contentadaptation;
    }

    public void setContentadaptation(int contentadaptation) {
        this.contentadaptation = contentadaptation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSampledate() {
        return sampledate;
    }

    public void setSampledate(String sampledate) {
        this.sampledate = sampledate;
    }

    public String[] getSampledates() {
        return sampledates;
    }

    public void setSampledates(String[] sampledates) {
        this.sampledates = sampledates;
    }
}
