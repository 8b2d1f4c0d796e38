package kd.ssc.task.mobile.enums;

/**
 * Card as exchanged with the card-management control; id is the form id.
 */
public class Card implements ICard {

    private String id;

    private String caption;

    public Card() {
        super();
    }

    public Card(String formId, String caption) {
        this.id = formId;
        this.caption = caption;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getFormId() {
        return id;
    }

    @Override
    public String getCaption() {
        return caption;
    }
}
