package unnamed;

/**
 * The pager a FragmentHost hands out.
 */
public abstract class Pager {
}
