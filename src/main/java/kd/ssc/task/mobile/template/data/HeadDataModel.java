/*
 * Holds the head figures as six independent text fields that carry no logic; a pair left unset
 * stays null, so whoever fills the head sets both halves of each pair.
 */
package kd.ssc.task.mobile.template.data;

/**
 * Head of the analysis page: three caption/value pairs, values already formatted as text.
 */
public class HeadDataModel extends DataModel {

    /**
     * name captions value, name1 captions value1 and name2 captions value2; only the suffix ties a
     * caption to its value.
     */
    private String name;

    private String value;

    private String name1;

    private String value1;

    private String name2;

    private String value2;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }
}
