/**
 * Describes a rule node that is either a leaf with an int value or a container of child rules,
 * each built by a factory with a fixed type code. Each rule owns an AttributeMap whose context is
 * the rule itself, so unset attributes fall back to evaluate.
 */
public final class Rule implements Evaluator {
    public final int type;
    public final Resource owner;
    public final AttributeMap attributes;
    public final int value;
    public final Rule[] children;

    private Rule(int type, int value, Resource owner) {
        this.type = type;
        this.owner = owner;
        this.attributes = new AttributeMap(this);
        this.value = value;
        children = null;
    }

    private Rule(int type, Rule[] children, Resource owner) {
        this.type = type;
        this.owner = owner;
        this.attributes = new AttributeMap(this);
        this.value = 0;
        this.children = children;
    }

    public final int evaluate(ActorType key) {
        // WORD gives 0xff000000 only for type 1 rules, the type withIndex creates; FLAG gives 4
        // for every rule, and anything else gives 0.
        if (key == ActorType.WORD && type == 1) {
            return 0xff000000;
        }
        if (key == ActorType.FLAG) {
            return 4;
        }
        return 0;
    }





    public static Rule empty() {
        return new Rule(0, 0, null);
    }
    public static Rule owned(Resource owner) {
        return new Rule(0, 0, owner);
    }
    public static Rule withValue(int value, Resource owner) {
        return new Rule(2, value, owner);
    }
    public static Rule withIndex(int index, Resource owner) {
        return new Rule(1, index, owner);
    }
    public static Rule group(Rule[] children, Resource owner) {
        return new Rule(17, children, owner);
    }
    public static Rule sequence(Rule[] children, Resource owner) {
        return new Rule(19, children, owner);
    }
}
