package TordeRex;

/**
 * Holds four string slots, each kept in an nca. clone() is shallow: the copy shares the same nca
 * objects, so setting a slot on either object changes both.
 */
public class QuadStringHolder implements Cloneable {
    private nca first = new nca();
    private nca second = new nca();
    private nca third = new nca();
    private nca fourth = new nca();

    public String getFirst() {
        return (String) first.a();
    }

    public void setFirst(String first) {
        this.first.b(first);
    }

    public String getSecond() {
        return (String) second.a();
    }

    public void setSecond(String second) {
        this.second.b(second);
    }

    public String getThird() {
        return (String) third.a();
    }

    public void setThird(String third) {
        this.third.b(third);
    }

    public String getFourth() {
        return (String) fourth.a();
    }

    public void setFourth(String fourth) {
        this.fourth.b(fourth);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
