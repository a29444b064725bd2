/**
 * Keeps objects in a growable array whose first size slots are in use. Objects are appended with
 * add and read or replaced by index. ensureCapacity runs before each append, grows the array by
 * half plus one when it is full, and increments modCount on every call. equals and hashCode depend
 * only on the elements in order, compared with equals and with null matching only null, so lists
 * with equal contents give equal hash codes.
 */
public final class ObjectList {
    public ObjectList(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal Capacity: " + 
					       initialCapacity);
        this.elements = new Object[initialCapacity];
    }

    public final boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ObjectList))
            return false;

        final ObjectList bs = (ObjectList)o;
        final Object[] elements = bs.toArray();
        // If lists differ in length, return false.
        if (size != elements.length)
            return false;

        // Test for equality.
        for (int i = 0; i < size; i++) {
            if (this.elements[i] == null ? elements[i] != null
				: !this.elements[i].equals(elements[i]))
                return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = 1;
        for (int i = 0; i < size; i++) {
            Object obj = elements[i];
            hashCode = 31*hashCode + (obj==null ? 0 : obj.hashCode());
        }
        return hashCode;
    }

    public ObjectList() {
        this(10);
    }

    public int size;

    private transient Object[] elements;

    private void ensureCapacity(int capacity) {
        modCount++;
        int oldCapacity = elements.length;
        if (capacity > oldCapacity) {
            Object[] oldData = elements;
            // Growth example: capacity 10 becomes 10 * 3 / 2 + 1 = 16, and a request larger than
            // that is used as is.
            int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < capacity)
                newCapacity = capacity;
            elements = new Object[newCapacity];
            System.arraycopy(oldData, 0, elements, 0, size);
        }
    }

    public final Object[] toArray() {
        final Object[] result = new Object[size];
        System.arraycopy(elements, 0, result, 0, size);
        return result;
    }

    public final Object[] toArrayInto(Object[] a) {
        final Object[] result = a.length < size
	    ? new Object[size] : a;
        System.arraycopy(elements, 0, result, 0, size);
        // When the caller's array is larger, the slot just after the copied elements is set to
        // null to mark the end.
        if (result.length > size)
            result[size] = null;
        return result;
    }

    public final Object get(int index) {
        checkIndex(index);
        return elements[index];
    }

    public final Object set(int index, Object element) {
        checkIndex(index);

        final Object oldValue = elements[index];
        elements[index] = element;
        return oldValue;
    }

    public final boolean add(Object o) {
        ensureCapacity(size + 1);
        elements[size++] = o;
        return true;
    }

    private void checkIndex(int index) {
        // Only index >= size is rejected here, so slots past size but inside the array stay out of
        // reach. A negative index reaches the array access and throws there.
        if (index >= size)
            throw new IndexOutOfBoundsException("Index: "+index+
						", Size: "+size);
    }

    public transient int modCount = 0;




}
