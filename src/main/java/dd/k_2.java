package dd;

/**
 * Implementations expose a key and accept either a value with a target or a block.
 */
public interface k_2 {
    void a(Object value, xc.a_2 target);

    Object b(oe.l_2 block);

    ld.a_2 getKey();
}
