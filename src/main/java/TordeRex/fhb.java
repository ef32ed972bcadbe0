package TordeRex;

/**
 * A computed column of a metadata result: its value for a result row and its own type description.
 */
abstract class fhb {
    public abstract Object a(ghb metadata, dib results) throws Exception;

    public abstract njb a(ghb metadata) throws Exception;
}
