/**
 * Stores integer attribute values in parallel arrays indexed by each ActorType's code. Any type
 * with no stored value falls back to the Evaluator context. ActorType.forCode maps an int
 * attribute to its type. When the attribute's low 16 bits are all ones, it addresses the whole
 * value; otherwise get and set use the type's getField and setField to read or change part of it.
 * A partial set on an unset type starts from the context's value. The arrays grow only when a put
 * goes past their end.
 */
public final class AttributeMap {
    private ActorType[] keys = {};

    private int[] values = {};

    private void put(ActorType key, int value) {
        int i = key.getCode();
        // Growth makes room for code i plus one spare slot, so code 5 on empty arrays gives length
        // 7. New slots keep a null key, which contains reads as absent.
        if (i >= keys.length) {
            ActorType[] keys_;
            int[] values_;
            System.arraycopy(keys, 0, keys_ = new ActorType[i + 2], 0,
			     keys.length);
            System.arraycopy(values, 0, values_ = new int[keys_.length], 0,
			     values.length);
            for (int j = keys.length; j < keys_.length; j++) {
                keys_[j] = null;
            }
            keys = keys_;
            values = values_;
        }
        keys[i] = key;
        values[i] = value;
    }

    public final boolean has(int attr) {
        return contains(ActorType.forCode(attr));
    }

    private boolean contains(ActorType type) {
        int j = type.getCode();
        return j >= keys.length ? false : keys[j] != null;
    }

    public final int get(int attr) {
        ActorType type = ActorType.forCode(attr);
        ActorType key = contains(type) ? keys[type.getCode()] : type;
        if ((attr & 65535) == 65535) {
            return getValue(key);
        }
        return key.getField(attr, getValue(key));
    }

    public final int getValue(ActorType key) {
        int i = contains(key) ? key.getCode() : -1;
        return i == -1 ? context.evaluate(key) : values[i];
    }

    public final AttributeMap setAll(int[] attrs)
	throws RuntimeException {
        // Attributes come as attr, value pairs, and an odd length is rejected before any pair is
        // applied.
        if ((attrs.length & 1) == 1) {
            throw new RuntimeException("Attribute list has odd length");
        }
        for (int i = 0; i < attrs.length; i += 2) {
            set(attrs[i], attrs[i + 1]);
        }
        return this;
    }

    public final AttributeMap set(int attr, int value) {
        ActorType type = ActorType.forCode(attr);
        ActorType key = contains(type) ? keys[type.getCode()] : type;
        if ((attr & 65535) == 65535) {
            return putValue(key, value);
        }
        int i = contains(key) ? key.getCode() : -1;
        if (i == -1) {
            put(key,
                key.setField(attr, context.evaluate(key), value));
        } else {
            values[i] = key.setField(attr, values[i], value);
        }
        return this;
    }

    private AttributeMap putValue(ActorType key, int value) {
        int i = contains(key) ? key.getCode() : -1;
        if (i == -1) {
            put(key, value);
        } else {
            values[i] = value;
        }
        return this;
    }

    public AttributeMap(Evaluator ctx)
	throws NullPointerException {
        if (ctx == null) {
            throw new NullPointerException
		  ("Attribute Context cannot be null");
        }
        context = ctx;
    }

    public final Evaluator context;




}
