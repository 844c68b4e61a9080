package co.garlador.garlador;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed number of frame slots written round-robin: once full, each new frame replaces the oldest.
 */
class RingBuffer {
    final int capacity;
    /** The slot the next frame goes into. */
    int head;
    /** Slots holding a frame, at most capacity. */
    int size;

    RingBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * The slot to write next. It becomes part of the ring only through {@link #commit()}, so a
     * failed write leaves the ring as it was and the slot is offered again.
     */
    int next() {
        return head;
    }

    /** Counts the slot returned by {@link #next()} as written and moves on. */
    void commit() {
        head = (head + 1) % capacity;
        if (size < capacity) {
            size++;
        }
    }

    /** The written slots, oldest first. */
    List<Integer> slotsInOrder() {
        List<Integer> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            slots.add(((head - size + i) % capacity + capacity) % capacity);
        }
        return slots;
    }

    void clear() {
        head = 0;
        size = 0;
    }
}
