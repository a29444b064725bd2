/**
 * Represents segments at position x from low to high, chained through next into lists that merge
 * keeps sorted by x and then by low. create, free and popNode only keep running counts of
 * allocated, freed and peak live nodes. free counts every node from the given one to the end of
 * its chain without unlinking any. coalesce joins touching neighbours.
 */
public final class Segment {
    private static int allocated = 0;
    private static int freed     = 0;
    private static int peakLive  = 0;
    public int x;
    public int low;
    public int high;
    public Segment next = null;

    private Segment(int pos, int a, int b) {
        this.x = pos;
        // Endpoints are stored in ascending order, so (4, 9, 2) gives x 4, low 2, high 9.
        if (a > b) {
            this.low = b;
            this.high = a;
        } else {
            this.low = a;
            this.high = b;
        }
    }

    public final void coalesce() {
        Segment cur = this;
        while (cur.next != null) {
            // On the same x, 0..4 followed by 4..9 becomes 0..9 and the second node is popped. cur
            // is not advanced, so a further touching node is joined as well.
            if (cur.x == cur.next.x) {
                if (cur.low == cur.next.high) {
                    cur.low = cur.next.low;
                    cur.next = popNode(cur.next);
                } else if (cur.high == cur.next.low) {
                    cur.high = cur.next.high;
                    cur.next = popNode(cur.next);
                } else {
                    cur = cur.next;
                }
            } else {
                cur = cur.next;
            }
        }
    }

    public static final Segment create(int pos, int a, int b) {
        allocated++;
        if (allocated - freed > peakLive) {
            peakLive = allocated - freed;
        }
        return new Segment(pos, a, b);
    }

    private static Segment popNode(Segment head) {
        if (head == null) {
            return null;
        }
        Segment next = head.next;
        // Detaching first keeps free from counting the rest of the chain.
        head.next = null;
        free(head);
        return next;
    }

    public static final void free(Segment head) {
        if (head == null) {
            return;
        }
        int count = 0;
        for (Segment s = head; s != null; s = s.next) {
            count++;
        }
        freed += count;
    }

    public final String toString() {
        return new StringBuffer().append(x).append(":").append(low)
            .append(">").append(high).toString();
    }

    public final boolean equals(Object obj) {
        Segment other = (Segment) obj;
        return other.x == this.x
            && other.low == this.low
            && other.high == this.high;
    }

    public static Segment copy(Segment list) {
        if (list == null) {
            return null;
        }
        Segment result = create(list.x, list.low, list.high);
        Segment s = list;
        while ((s = s.next) != null) {
            result = merge(result, create(s.x, s.low, s.high));
        }
        return result;
    }

    public static Segment merge(Segment list, Segment item) {
        if (item == null) {
            return list;
        }
        // A zero-length item is dropped and counted as freed, and any tail on item is cut off
        // before insertion.
        if (item.low == item.high) {
            free(item);
            return list;
        }
        if (list == null) {
            return item;
        }
        if (item.next != null) {
            free(item.next);
            item.next = null;
        }
        Segment cur = list;
        Segment prev = null;
        while (cur != null) {
            // Inserts before the first node with a larger x, or the same x and a larger low, so
            // ties go after existing nodes. An item that sorts first becomes the head, so callers
            // must keep the returned list.
            if (item.x < cur.x || (item.x == cur.x && item.low < cur.low)) {
                item.next = cur;
                if (prev == null) {
                    list = item;
                } else {
                    prev.next = item;
                }
                return list;
            }
            if (cur.next == null) {
                cur.next = item;
                return list;
            }
            prev = cur;
            cur = cur.next;
        }
        return list;
    }
}
