package TordeRex;

/**
 * Holds four string slots, each kept in a ValueHolder. clone() is shallow: the copy shares the same ValueHolder
 * objects, so setting a slot on either object changes both.
 */
public class QuadStringHolder implements Cloneable {
    private ValueHolder first = new ValueHolder();
    private ValueHolder second = new ValueHolder();
    private ValueHolder third = new ValueHolder();
    private ValueHolder fourth = new ValueHolder();

    public String getFirst() {
        return (String) first.get();
    }

    public void setFirst(String first) {
        this.first.set(first);
    }

    public String getSecond() {
        return (String) second.get();
    }

    public void setSecond(String second) {
        this.second.set(second);
    }

    public String getThird() {
        return (String) third.get();
    }

    public void setThird(String third) {
        this.third.set(third);
    }

    public String getFourth() {
        return (String) fourth.get();
    }

    public void setFourth(String fourth) {
        this.fourth.set(fourth);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
