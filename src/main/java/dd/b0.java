package dd;

/**
 * One-method contract taking an input and a continuation, returning an untyped result.
 */
public interface b0 {
    Object a(fd.c_2 input, fe.f_2 continuation);
}
